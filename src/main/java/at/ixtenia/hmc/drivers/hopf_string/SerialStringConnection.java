package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_PortInUse;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

/**
 * This class is  responsible for  data transfer  between the Hopf
 * clock  and   the  PC,  over a serial port or a netcat TCP
 * connection.  Received  strings  are collected as answers.
 * Sending  data just  passes a byte  array to the
 * outgoing  stream.
 * 
 */
public class SerialStringConnection extends StringConnection implements StringConnection.StringProcessor {
  
    // +++ fields

  private         final     String                          m_connectionID;
  /**
   * True for netcat IDs. It picks the socket path in the constructor and in dispose, and leaves
   * m_serialPort and port_name null.
   */
  private         final     boolean                         m_tcpip;
  public                    String                          port_name;
  /**
   * Also read by requestImpl, which stretches timeouts when this is below 9600. setBaudrate
   * changes the open port but not this field.
   */
  public                    int                             baudrate;
  /**
   * databits, parity and stopbits hold javax.comm SerialPort constants rather than raw counts,
   * because they are passed straight to setSerialPortParams.
   */
  public                    int                             databits;
  public                    int                             parity;
  public                    int                             stopbits;
  /**
   * Output of stty -g, taken before the port is switched to raw. It is written back after a failed
   * open and in dispose, and stays empty on systems other than Linux, where both stty helpers do
   * nothing.
   */
  private                   String                          m_oldMode;
  /**
   * When set, read_data accepts an ETX without the preceding CR LF pair and extends each extracted
   * payload by one byte. It also lets answers beginning with 'S', 0x06 or 0x11 through.
   */
  private                   boolean                         m_skipLRCF;
  private                   SerialPort                      m_serialPort;
  private                   InputStream                     m_inputStream;
  private                   OutputStream                    m_outputStream;
  private                   PortListener                    m_portListener;
  private                   Socket                          m_socket;
  private                   String                          m_hostname; //only relevant for tcpip-connection
  private                   int                             m_port; //only relevant for tcpip-connection
  private                   Timer                           m_timer; //only relevant for tcpip-connection
  /**
   * dispose sets the stop flag, and the timer task sets the stopped flag once it has cancelled the
   * timer. Both are volatile because the timer thread and the disposing thread share them.
   */
  private volatile          boolean                         m_stop_timer = false;
  private volatile          boolean                         m_timer_stopped = false;
  private                   long                            m_updateThreadId;
  
  /**
   * A nonzero thread ID turns on the lenient parsing of m_skipLRCF and zero turns it off; the ID
   * is stored either way.
   */
  public void setUpdateMode(long i_threadId) {
	  if (i_threadId != 0) {
		  m_skipLRCF = true;
		  m_updateThreadId = i_threadId;
	  } else {
		  m_skipLRCF = false;
		  m_updateThreadId = i_threadId;
	  }
  }
  

  /**
   * Deliver the connection ID for this serial/tcp/ip connection
   * 
   * @return a string describing connection
   */
  public String getConnectionID() {
	  return m_connectionID;
  }
  
  /**
   * the pattern of a tcpip-connection for netcat
   */
  static final         Pattern patternNetcat = Pattern.compile("netcat\\://([\\w-]+(\\.[\\w-]+)*)\\:(\\d{1,5})");
  
  /**
   * Opens the serial port with the port parameters given in the connection ID,
   * or a TCP connection for netcat:// IDs. After construction, no data was transferred yet.
   */
  public SerialStringConnection(String i_connectionID) throws HMCException_PortInUse, HMCException_ConnectionFailure {

	  if (i_connectionID.startsWith("netcat://")) {
		  
		  try {
			// Pauses half a second before the socket is opened. An interrupt is only logged, and
			// the connection attempt goes on.
			Thread.sleep(500);
		} catch (InterruptedException exc) {
			exc.printStackTrace();
		}
		  
		  m_tcpip = true;
		  m_connectionID = i_connectionID;
		  // Fixed 9600 8N1 values, so the fields read elsewhere are defined. At 9600 requestImpl
		  // applies no timeout scaling.
		  this.baudrate = 9600;
		  this.databits = SerialPort.DATABITS_8;
		  this.parity   = SerialPort.PARITY_NONE;
		  this.stopbits = SerialPort.STOPBITS_1;
		  
		  Matcher matcher = patternNetcat.matcher(i_connectionID);  
		  // matches() requires the whole ID to fit the pattern, so any text after the port makes
		  // the connection fail with the ID as its message.
		  if (!matcher.matches()) {
			  throw new HMCException_ConnectionFailure(i_connectionID);
		  }
		  // The same as matcher.group(1) and group(3). The port text has at most five digits, so
		  // parseInt cannot overflow.
		  this.m_hostname = i_connectionID.substring(matcher.start(1), matcher.end(1));
		  this.m_port = Integer.parseInt(i_connectionID.substring(matcher.start(3), matcher.end(3)));
		  
		  
		  try {
			m_socket = new Socket(m_hostname, this.m_port);
			m_inputStream = m_socket.getInputStream();
			m_outputStream = m_socket.getOutputStream();
			// polls the socket for incoming data every 100 ms
			m_timer = new Timer();
			// The task first runs after 100 ms, then every 100 ms, on the timer's own thread.
			m_timer.schedule( new TimerTask() {
				@Override
				public void run() {
					// The flag is checked before the monitor is taken, so the task can stop while
					// dispose holds the lock in its wait loop. Cancelling here ends all later
					// runs.
					if (m_stop_timer) {
						m_timer.cancel();
						m_timer_stopped = true;
						return;
					}
					synchronized (SerialStringConnection.this) {
						try {
							// Checking available() first keeps an idle poll out of read_data.
							if (m_inputStream.available() > 0) {
								read_data();
							}
						} catch (IOException exc) {
							exc.printStackTrace();
						}
					}
					
				}
			}, 100, 100);
		} catch (IOException exc) {
			exc.printStackTrace();
			// A failure to create the socket or get its streams surfaces as a connection failure.
			// The timer is created only once both streams exist.
			throw new HMCException_ConnectionFailure(exc.toString());
		}
		  
		  
	  } else {
		  // Serial path. Parameters that fail to parse here throw NumberFormatException or
		  // IllegalArgumentException directly, since this parsing comes before the try that wraps
		  // errors.
		  m_portListener = new SerialStringConnection.PortListener();
		  m_tcpip = false;
		  m_connectionID = i_connectionID;
		  
		  // The format is port:baud-data-parity-stop. For example, /dev/ttyS0:19200-7-E-2 gives
		  // baudrate 19200, DATABITS_7, PARITY_EVEN and STOPBITS_2. A port name that contains its
		  // own colon splits into more than two parts.
		  if (i_connectionID.contains(":")) {
			  String[] split = i_connectionID.split(":");
			  Errors._assert(split.length == 2);
			  this.port_name = split[0];
			  String port_params = split[1];
			  split = port_params.split("-");
			  Errors._assert(split.length == 4);
			  this.baudrate = Integer.parseInt(split[0]);
			  
			  int n = Integer.parseInt(split[1]);
			  switch (n) {
			  case 7 :
				  this.databits = SerialPort.DATABITS_7;
				  break;
			  case 8 :
				  this.databits = SerialPort.DATABITS_8;
				  break;
			  default :
				  throw new IllegalArgumentException("illegal #databits: " + n);
			  }
			  
			  // Parity is a single letter, N, E or O, matched case-sensitively.
			  Errors._assert(split[2].length() == 1);
			  char c = split[2].charAt(0);
			  switch (c) {
			  case 'N' :
				  this.parity = SerialPort.PARITY_NONE;
				  break;
			  case 'E' :
				  this.parity = SerialPort.PARITY_EVEN;
				  break;
			  case 'O' :
				  this.parity = SerialPort.PARITY_ODD;
				  break;
			  default :
				  throw new IllegalArgumentException("illegal parity mode char: " + c );
			  }
			  
			  n = Integer.parseInt(split[3]);
			  switch (n) {
			  case 1 :
				  this.stopbits = SerialPort.STOPBITS_1;
				  break;
			  case 2 :
				  this.stopbits = SerialPort.STOPBITS_2;
				  break;
			  default :
				  throw new IllegalArgumentException("illegal #stopbits: " + n);
			  }
		  }

		  else {
			  // With no colon, the whole ID is the port name and 9600 8N1 is used.
			  this.port_name = i_connectionID;
			  this.baudrate = 9600;
			  this.databits = SerialPort.DATABITS_8;
			  this.parity   = SerialPort.PARITY_NONE;
			  this.stopbits = SerialPort.STOPBITS_1;
		  }

		  try {
			  // Looks for an exact name match among all ports. The failure thrown when none
			  // matches is caught by the handlers below and rewrapped, so its text ends up inside
			  // the new message.
			  CommPortIdentifier portID = get_portIndentifier(port_name);
			  if (portID == null) {
				  Enumeration portlist = CommPortIdentifier.getPortIdentifiers();
				  while (portlist.hasMoreElements()) {
					  CommPortIdentifier pid = (CommPortIdentifier) portlist.nextElement();
				  }
				  throw new HMCException_ConnectionFailure("Port not found: " + port_name);
			  }
			  
			  // The current settings must be captured before setRawMode overwrites them, or
			  // dispose would restore raw mode.
			  m_oldMode = getSerialMode(port_name);
			  setRawMode(port_name);
			  
			  try {
				  // The owner name is built from the port name, so /dev/ttyS0 becomes
				  // hmc_rs232__dev_ttyS0, and open waits up to 500 ms. If open fails, the stty
				  // settings are restored before the exception moves on; a PortInUseException
				  // becomes HMCException_PortInUse below.
				  m_serialPort = (SerialPort)portID.open("hmc_rs232_"+to_id(port_name), 500);
			  } catch (Exception exc) {
				  setSerialMode(port_name, m_oldMode);
				  throw exc;
			  }

			  boolean success = false;

			  try {
				  m_inputStream = m_serialPort.getInputStream();
				  m_outputStream = m_serialPort.getOutputStream();
				  // The listener is registered before the port parameters are set, so data events
				  // may already call read_data during the retry loop.
				  m_serialPort.addEventListener(m_portListener);
				  m_serialPort.notifyOnDataAvailable(true);

				  Exception exceptionFromSetSerialPortParams = null;
				  // Makes up to seven attempts, each after a 100 ms pause. The first success ends
				  // the loop; otherwise the last exception is rethrown. If every attempt fails,
				  // about 800 ms are spent sleeping.
				  final int N = 7;
				  for (int i=1; i<=N; i++) {
					  Helper.sleep(100);
					  try {
						  m_serialPort.setSerialPortParams(this.baudrate, this.databits,
																								  this.stopbits, this.parity);
						  success = true;
						  break;
					  } catch (Exception exc) {
						  exceptionFromSetSerialPortParams = exc;
						  System.out.println("Ignoring exception - count " + i + " / " + N);
						  exc.printStackTrace(System.out);
					  }
				  }
				  Helper.sleep(100);
				  if (!success)
					  throw exceptionFromSetSerialPortParams;
			  } finally {
				  // If failed, it is important that we close 
				  // the serial port and restore mode.
				  if (!success) {
					  // Runs on any failure in the block, including stream access and listener
					  // registration, so a half-opened port is closed and raw mode is undone.
					  m_serialPort.close();
					  setSerialMode(port_name, m_oldMode);
				  }
			  }

		  } catch (PortInUseException exc) {
			  exc.printStackTrace();
			  throw new HMCException_PortInUse(this.port_name);
		  } catch (RuntimeException exc) {
			  exc.printStackTrace();
			  // Uses the cause's text when there is one, so a wrapped exception reports the
			  // underlying reason.
			  if (exc.getCause() != null)
				  throw new HMCException_ConnectionFailure(exc.getCause().toString());
			  else
				  throw new HMCException_ConnectionFailure(exc.toString());
		  } catch (Exception exc) {
			  exc.printStackTrace();
			  throw new HMCException_ConnectionFailure(exc.toString());
		  }
	  }
  }

  /**
   * Returns only ports of type PORT_SERIAL, in the order the driver lists them, or an empty array
   * when there are none.
   */
  public static String[] getComports() {
	  Enumeration portlist = CommPortIdentifier.getPortIdentifiers();
	  ArrayList<String> comports = new ArrayList<String>();
	  while (portlist.hasMoreElements()) {
		  CommPortIdentifier pid = (CommPortIdentifier) portlist.nextElement();
		  if (pid.getPortType() == CommPortIdentifier.PORT_SERIAL)
			  comports.add(pid.getName());
	  }
	  String[] list = new String[comports.size()];
	  for (int i=0; i<list.length; i++)
		  list[i] = (String) comports.get(i);
	  return list;
  }

  /**
   * Returns the first port of any type whose name equals portName exactly, or null.
   */
  private CommPortIdentifier get_portIndentifier(String portName) {

	  Enumeration portlist = CommPortIdentifier.getPortIdentifiers();

	  while (portlist.hasMoreElements()) {

		  CommPortIdentifier pid = (CommPortIdentifier) portlist.nextElement();

		  if (pid.getName().equals(portName)) {
			  return pid;
		  }
	  }
	  return null;
  }

  /**
   * Runs on the javax.comm event thread. The thread name is printed only for the first event, and
   * only DATA_AVAILABLE is acted on. Runtime errors from parsing are printed, so the event thread
   * keeps running.
   */
  private final class PortListener implements SerialPortEventListener {
	  
	  boolean done = false;
	  
	  public void serialEvent(SerialPortEvent evt) {
		  if (!done) {
			  System.err.println("RS232 Event Thread name: " + Thread.currentThread().getName());
			  done = true;
		  }
		  switch (evt.getEventType()) {

		  case SerialPortEvent.DATA_AVAILABLE :
			  try {
				  synchronized(SerialStringConnection.this) {
					  read_data();
				  }
			  } catch (RuntimeException exc) {
				  exc.printStackTrace();
			  }
			  break;
		  default :
			  break;
		  }
	  }
  }
  
  /**
   * read_buffer keeps unparsed bytes between calls, with nbytes valid bytes starting at index 0.
   * An incomplete frame stays there until more data arrive.
   */
  int CAPACITY = 200;
  byte[] read_buffer = new byte[CAPACITY];
  int nbytes = 0;

  private final static int FORMAT_UNKNOWN = 0;
  private final static int FORMAT_HOPF6875 = 1;
  private final static int FORMAT_HOPF6870 = 2;
  
  /**
   * Fills read_buffer, then scans for frames that begin with STX. The state counts CR/LF bytes
   * after the STX (0, 1, 2). It becomes 3 on an ETX after two of them, 4 on an STX after two of
   * them or on a lenient ETX, and -1 on an STX that comes earlier. Complete frames are cut out and
   * the buffer is shifted left. Both callers hold the connection's monitor.
   */
  private void read_data() {
	  int state = 0;
	  // Taken before reading, so the answer's timestamp marks when this batch was handled, not
	  // when the frame ended.
	  long lastTimestamp = System.currentTimeMillis();
	  // In stream mode bytes are not framed: read_stream fills stream_buffer and refillFromStream
	  // hands it out.
	  if (m_blocked == StringConnection.BLOCK_STREAM) {
		  // refill happens outside!
		  read_stream();
		  return;
	  }
	  String lastAnswer = null;
	  byte[] lastData = null;
	  try {
		  // Stops once fewer than ten free bytes remain.
		  while ((nbytes < CAPACITY-10) && (m_inputStream.available() >= 1)) {
			  int bytes_available = m_inputStream.read(read_buffer, nbytes, CAPACITY - nbytes);
			  nbytes += bytes_available;
			  if (bytes_available <= 0)
				  break;
		  }
		  
		  for (int i=0; i<nbytes; i++) {

			  if (read_buffer[i] == '\002') {
				  state = 0;
				  int j = i+1;
				 /**
				  * Idee:
				  * if (startstring sonderzeichen && stream || setparam)
				  *  nicht aufgrund der gesetzten m_skipLRCF durch updater reparieren
				  * else 
				  *  wie bisher behandeln
				  * 
				  * 
				  */
				  //TODO Es sind nach einem Stream startenden 0x03 nicht in ordnung, ebenso nach
				  //irgendwie kaputten Daten
				  for (;j<nbytes; j++) {
					  // A third CR or LF before the ETX counts as corruption, and the whole buffer
					  // is dropped, partial frames included.
					  if (read_buffer[j] == '\r' || read_buffer[j] == '\n') {
						  if (state == 0)
							  state = 1;
						  else if (state == 1)
							  state = 2;
						  else {
							  new RuntimeException("corrupt string buffer at pos "+j+": "+read_buffer[j]+" from "+beautify(new String(read_buffer, 0, nbytes))+" state: "+state).printStackTrace();
							  nbytes = 0;
							  return;
						  }
					  } else if (read_buffer[j] == '\003') {
						  // In strict mode an ETX must follow exactly two CR/LF bytes, or the
						  // buffer is dropped. In lenient mode the frame is taken as state 4.
						  if (state != 2) {
							   //eventuell kaputt
							   if (!m_skipLRCF) {
								   new RuntimeException("corrupt string buffer at pos "+j+": "+read_buffer[j]+" from "+beautify(new String(read_buffer, 0, nbytes))+" state: "+state).printStackTrace();
								   nbytes = 0;
								   return;
							   }
							   else { 
								   //spezialreaktion, wenn updategeschichte - könnte sein,
								   //dass kein lrc geschickt wurde mangels bedarf => prüfe ob nicht inhalt wörtlich übernehmen
								   state = 4;
								   j++;
							   }
						   } else { 
							   state++;
							   j++;
						   }
						   break;
					  } else if (read_buffer[j] == '\002') {
						  // An STX after two CR/LF bytes ends the previous frame without an ETX
						  // (state 4), while an earlier STX marks the previous fragment as broken
						  // (-1). Either way j stays on the new STX, so it becomes the next
						  // frame's start.
						  if (state == 2)
							  state = 4;
						  else
							  state = -1;
						  break;
					  }
				  }
				  if (state == 3 || state == 4) {

					  // Take the frame STX A B C CR LF ETX with the STX at 0 and the ETX at 6, so
					  // j ends at 7. State 3 gives 7-0-4 = 3, which is "ABC". State 4, reached by
					  // an STX at 6, gives 6-0-4+1 = 3. The lenient frame STX A B C ETX leaves j
					  // at 5, giving 5-0-4+1+1 = 3. Lenient mode on a normal frame gives 4, so the
					  // CR is kept.
					  int len = j-i-4;
					  if (state == 4)
						  len += 1;
					  if (m_skipLRCF) 
						  len +=1;
					  String s = new String(read_buffer, i+1, len);
					  // Frames are accepted as answers when their text starts with ':' or '@', has
					  // ':' at index 3, or arrives in stream mode. Other frames are cut out of the
					  // buffer but not stored.
					  if (s.length() > 0 && (s.charAt(0) == ':' || s.charAt(0) =='@' || (s.length() > 3 && s.charAt(3) == ':') 
							  || m_blocked == StringConnection.BLOCK_STREAM)) { // stream commands

						  if (lastAnswer == null) {
							  lastAnswer = s;
							  // Only the first frame accepted in a call is kept, and later ones in
							  // the same batch are consumed unstored. lastData copies the first
							  // len+4 bytes of read_buffer, counted from index 0.
							  lastData = Arrays.copyOf(read_buffer, len+4);
						  }
					  } else if (m_skipLRCF && s.length() > 0 && (s.charAt(0) == 'S' || s.charAt(0) == 0x06 || s.charAt(0) == 0x11)) {
						  if (lastAnswer == null) {
							  lastAnswer = s;
							  lastData = Arrays.copyOf(read_buffer, len+4);
						  }
					  }
				  }
				  // An incomplete frame is moved to the buffer start and parsing stops until more
				  // data arrive, which discards the bytes before its STX. If the frame already
				  // starts at index 0, nothing moves, and the outer scan finds no later STX
				  // because the inner loop would have stopped at one.
				  if (state >= 0 && state <= 2) {
					  if (i > 0) {
						  for (int k=0, m=nbytes-i; k<m; k++) {
							  read_buffer[k] = read_buffer[k+i];
						  }
						  nbytes -= i;
						  return;
					  }
				  }
				  else if (state == 3 || state == 4 ||state == -1) {
					  // After a complete or broken frame, everything before j is dropped and i =
					  // -1 restarts the scan at index 0 of the shifted buffer.
					  if (j > 0) {
						  for (int k=0, m=nbytes-j; k<m; k++) {
							  read_buffer[k] = read_buffer[k+j];
						  }
						  nbytes -= j;

					  }
					  i = -1;
				  }
			  }
		  }
	  } catch (IOException exc) {
		  // A read failure discards all buffered bytes.
		  nbytes = 0;
		  exc.printStackTrace();
	  } finally {
		  // The finally block also runs after the corruption returns, so an answer accepted
		  // earlier in the same call is still delivered.
		  if (lastAnswer != null) {
			  synchronized(m_answerStrings) {
				  // The queue is capped at 1000 answers; past that, new answers are printed and
				  // dropped. A custom processor that returns true consumes the answer instead of
				  // queuing it.
				  if (m_answerStrings.size() < 1000) {
					  if (m_customStringProcessor != null && m_customStringProcessor.processString(lastAnswer)) {
						  if (Errors.DEBUG_LEVEL < 60)
							  System.out.println("customStringProcessor has eaten lastAnswer: "+lastAnswer);
					  } else {
						m_answerStrings.add(new Answer(lastTimestamp, lastAnswer, lastData));
					  }
				  } else {
					  // TODO Make something at stx/etx-parsing at read_data() so only strings and not garbage is inserted in answerstring-vector.
					  System.err.println("Skipping string: "+lastAnswer+" because of size: "+m_answerStrings.size());
				  }
			  }
		  }
	  }	    
  }

  // +++ implementation of interface StringConnection

  @Override
  public void sendString(String s) throws HMCException_ConnectionFailure {
	  sendString(s, BLOCK_ANSWER);
  }

  /**
   * Only one send may be in flight. The unlocked check fails with a connection failure, and the
   * check under the monitor fails with a runtime error. m_blocked stays set after a successful
   * write; in the shown code only the IOException path and stopStream clear it. Earlier answers
   * are cleared so that getAnswer sees only replies to this request. A null string blocks and
   * clears without writing.
   */
  private void sendString(String s, int i_blockingMode) throws HMCException_ConnectionFailure {
	  if (i_blockingMode == BLOCK_OFF)
		  throw new RuntimeException("invalid blocking mode for sendstring: BLOCK_OFF");
	  try {
		  if (m_blocked != BLOCK_OFF) {
			  throw new HMCException_ConnectionFailure("SerialConnection blocked.");
		  }
		  synchronized (SerialStringConnection.this) {
			  if (m_blocked  != BLOCK_OFF)
				  throw new RuntimeException("Concurrent access on sendString!");
			  m_blocked = i_blockingMode;
			  synchronized(m_answerStrings) {
				  m_answerStrings.clear();
			  }

			  if ( s != null) {
				  if (Errors.DEBUG_LEVEL < 90 && s != null) {
					  long millis = System.currentTimeMillis();
					  System.out.println("sending: \"" + beautify(s) + 
							  "\" @timestamp: "+new java.util.Date(millis)+", "+
							  Helper.four_digits_dec(millis % 1000)+
							  "millis"
					  );
				  }
				  // Re-enters the same monitor, so the write happens while read_data cannot run.
				  synchronized (this) {
					  m_outputStream.write(s.getBytes());
					  m_outputStream.flush();
					  if (Errors.DEBUG_LEVEL < 90 && s != null) {
						  long millis = System.currentTimeMillis();
						  System.out.println("finished sending @timestamp: "+new java.util.Date(millis)+", "+
									 Helper.four_digits_dec(millis % 1000)+
									 "millis"
						  );
					  }
				  }
			  }
		  }
		  
	  } catch (IOException exc) {
		  exc.printStackTrace();
		  //Sleep a tinybit before release lock.
		  try {
			// After an I/O failure the parser buffer and block state are reset before the failure
			// is rethrown, so the next send is not refused as blocked.
			Thread.sleep(100);
		} catch (InterruptedException e) {
		}
		  nbytes = 0;
		  m_blocked = BLOCK_OFF;
		  
		  throw new HMCException_ConnectionFailure(exc.toString());
	  }
  }
 

  @Override
  public void dispose() {
	  // Takes the same monitor as read_data, so disposal does not overlap a parse in progress.
	  synchronized (SerialStringConnection.this) {
		  if (m_tcpip) {
			  try {
				// dispose waits until the timer task confirms it has stopped before closing the
				// socket. The lock is released while waiting, so a task already past the flag
				// check can still take it and finish.
				m_stop_timer = true;
				while (!m_timer_stopped) {
					try {
						SerialStringConnection.this.wait(10); //100 msecs is almost our rhythm-limit - we better dont wait too long
					} catch (InterruptedException exc) {
						exc.printStackTrace();
					}
				}
				// A failing close is rethrown unchecked.
				m_socket.close();
			  } catch (IOException exc) {
				throw new RuntimeException(exc);
			  }
		  }
		  else {
		  
			  // On the serial path the port is closed between two 100 ms pauses, then the saved
			  // stty settings are restored. Errors from restoring are shown in an error dialog
			  // instead of being thrown.
			  Helper.sleep(100);
			  m_serialPort.close();        
			  Helper.sleep(100);
			  
			  try {
				  setSerialMode(port_name, m_oldMode);	
			  } catch (Exception exc) {
				  exc.printStackTrace();
				  ErrorDialog.showUnexpectedError(exc);
			  }
		  }
	  }
  }

  /**
   * Send REQUEST and block until time string was received. Exception is
   * thrown on timeout.
   * The timestamp is part of the time string and not taken immediately
   * before/after the request&response - timeout-opportunity-time is 
   * Rs232-Timeout + Parsing-Timeout!
   * 
   * @param request is not decorated any more!
   * @return received string
   * @exception HMCException_ConnectionFailure thrown by port-interface.
   * @exception timeout after TIMEOUT millisecs.
   */
  public Answer requestTimeString(String request, int timeout)
  throws HMCException_ConnectionFailure, TimeoutException
  {
    // Passes block mode 2 straight to requestImpl and makes a single attempt with no retry, unlike
    // request.
    return requestImpl(request, timeout, 2);
  }

  public static String decorateString(String s) {
     // Frames s as STX, s, CR, LF, ETX, so "VER:" becomes eight characters.
     return (  ("" + (char) 2) + s +  new String(new char[] {(char) 13, (char) 10, (char) 3})   );
  }

  public static String decorateStringWithChecksum(String s) {
  	// The checksum starts at 2, the STX value, and XORs in the low byte of every character. For
  	// example, s = "A" gives 2 ^ 0x41 = 0x43, written with Helper.two_digits_hex before CR LF ETX.
  	int checksum = 2; 
  	for (int i=0; i<s.length(); i++)
  		checksum ^= 0xff & s.charAt(i);
  	return (  ("" + (char) 2) + s + Helper.two_digits_hex(checksum) +  new String(new char[] {(char) 13, (char) 10, (char) 3})   );	  	
  }

  public static String decorateStringWithChecksum(String s, String intermezzo) {
	  	// Builds the same frame and checksum, but inserts intermezzo between s and the checksum
	  	// without including it in the checksum.
	  	int checksum = 2; 
	  	for (int i=0; i<s.length(); i++)
	  		checksum ^= 0xff & s.charAt(i);
	  	return (  ("" + (char) 2) + s + intermezzo + Helper.two_digits_hex(checksum) +  new String(new char[] {(char) 13, (char) 10, (char) 3})   );	  	
	  }

  /**
   * Return the format used for the communication with a specified deviceType.
   */
  private static int getFormat(String deviceType) {
	  if (!deviceType.startsWith("hopf6875") &&
		  !deviceType.startsWith("hopf4475") &&
		  !deviceType.startsWith("hopf7001")) {
		  if (deviceType.startsWith("hopf6870") ||
				  deviceType.startsWith("hopf4465"))
			  return FORMAT_HOPF6870;
		  return FORMAT_UNKNOWN;
	  }
	  return FORMAT_HOPF6875;
  }

  
  @Override
  public StringConnection.HopfDevice probeHopfDeviceVersion(String deviceType)  throws HMCException_ConnectionFailure {
	  // Delegates to the static variant and passes this connection's ID for its log and error
	  // messages.
	  return probeHopfDeviceVersion(this, m_connectionID, deviceType);
  }

  /**
   * Probes the device behind conn; shared with TCPIPStringConnection.
   */
  static StringConnection.HopfDevice probeHopfDeviceVersion(StringConnection conn, String connectionID, String deviceType)  throws HMCException_ConnectionFailure {
	  
	  // Tries three query formats in turn. A timeout, or a runtime error such as a reply that is
	  // too short, moves on to the next format. An empty deviceType accepts any device ID.
	  if (deviceType == null)
		  deviceType = "";
	  try {
		  // Makes up to two attempts of 1200 ms each. The reply must start with :INFO:81;00001F;
		  // in any letter case. The version is characters 66 to 69, and the device ID is "hopf"
		  // plus characters 18 to 21.
		  String answer = conn.request(2, decorateStringWithChecksum(":INFO:81", "*"),1200).text;
		  String s = answer.substring(0,16);
		  Errors._assert(s.toUpperCase().equals(":INFO:81;00001F;"));
		  // The checksum loop reads the first 80 characters, so a shorter reply fails this
		  // attempt.
		  int checksum = 2; 
		  for (int i=0; i<80; i++)
			  checksum ^= answer.charAt(i);

		  if (Errors.DEBUG_LEVEL < 90)
			  System.out.println("receiving answer: "+answer);
		  String deviceVersion = answer.substring(66,66+4);
		  String deviceID = "hopf"+answer.substring(18,18+4);
		  System.out.println("deviceVersion: "+deviceVersion+", deviceType: "+deviceType+", deviceID: "+deviceID);

		  // The detected ID must start with the requested type; for example, type hopf6875 accepts
		  // ID hopf6875.
		  if (deviceType.length() != 0 && !deviceID.startsWith(deviceType)) {
			  throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongDeviceType")+deviceID);
		  }

		  return new StringConnection.HopfDevice(deviceID, deviceVersion);
	  } catch (TimeoutException exc) {
		  System.out.println("timeout on probe in format pcid - device " + deviceType+" / "+connectionID);
	  } catch (RuntimeException exc) {
		  System.out.println("exception on probe in format pcid / "+connectionID+":");
		  exc.printStackTrace(System.out);
	  }
	  System.out.println("");
	  System.out.println("Exception in first attempt! try another one!");
	  System.out.println("");
	  try {
		  // The last :VER in the reply anchors the parsing. If it is missing, lastIndexOf gives -1
		  // and substring throws, which moves on to the third format. The version is idx+6 to
		  // idx+9 and the ID is idx+16 to idx+19.
		  String answer = conn.request(2, decorateString(":VERFF"),600).text;
		  int idx = answer.lastIndexOf(":VER");
		  Errors._assert(answer.substring(idx,idx+4).equals(":VER"));
		  String deviceVersion = answer.substring(idx+6,idx+10);
		  String deviceID = "hopf"+answer.substring(idx+16,idx+20);
		  if (deviceType.length() != 0 && !deviceID.startsWith(deviceType)) {
			  throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongDeviceType")+deviceID);
		  }
		  return new StringConnection.HopfDevice(deviceID, deviceVersion);
	  } catch (TimeoutException exc) {
		  System.out.println("timeout on probe in format 6875 - device " + deviceType+" / "+connectionID);
	  } catch (RuntimeException exc) {
		  System.out.println("exception on probe in format 6875 / "+connectionID+":");
		  exc.printStackTrace(System.out);
	  }
	  try {
		  System.out.println("");
		  System.out.println("Exception in second attempt! try another one!");
		  System.out.println("");
		  String answer = conn.request(2, decorateString("VER:"),600).text;
		  int idx = answer.lastIndexOf("VER:");
		  Errors._assert(answer.substring(idx,idx+4).equals("VER:"));
		  // Joins two two-character pieces around the character at idx+6. For example, a reply
		  // starting VER:01.23 gives "0123".
		  String deviceVersion = answer.substring(idx+4,idx+6) + answer.substring(idx+7,idx+9);
		  String deviceID;
		  // A reply of at most 18 characters gives an empty device ID and skips the type check.
		  // Here the check runs the other way: the requested type must start with the detected ID.
		  if (answer.length() > 18) {
			  deviceID = "hopf"+answer.substring(idx+19,idx+23);
			  if (deviceType.length() > 0) {
				  if (!deviceType.startsWith(deviceID)) {
					  throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongDeviceType")+deviceID);
				  }
			  }
		  } else
			  deviceID = "";
		  return new StringConnection.HopfDevice(deviceID, deviceVersion);
	  } catch (TimeoutException exc) {
		  System.out.println("timeout on probe in format 6870 - device " + deviceType+" / "+connectionID);
	  } catch (RuntimeException exc) {
		  System.out.println("exception on probe in format 6870 / "+connectionID+":");
		  exc.printStackTrace(System.out);
	  }

	  System.out.flush();
	  System.err.println("Version Probe failed for deviceType " + deviceType);
	  // Reached only when all three formats have failed.
	  throw new HMCException_ConnectionFailure(Localizer.localize("@STR_Timeout")+" - "+connectionID);
  }

  /**
   * Build and initialize a serial connection with the specified 
   * parameters and use it to probe for the hardware version
   * and device type of the hopf-Device.
   *
   * @param connectionID        format [comport]:[baudrate]-[#data]-[ParityMode: N|E|O]-[#stopbits]
   *                            example: "/dev/ttyS0:9600-8-N-1"
   */
  public static HopfDevice probeHopfDeviceVersion(String connectionID,
												  String deviceType)
  throws HMCException_ConnectionFailure,
		 HMCException_PortInUse
  {
	  
	  if (deviceType == null)
		  deviceType = "";
	  // Opens a temporary connection, probes it and always disposes it. Exceptions from dispose
	  // propagate here, unlike in probeHopfDevice(String), which prints them.
	  SerialStringConnection serconn = new SerialStringConnection(connectionID);
	  try {
	    return serconn.probeHopfDeviceVersion(deviceType);
	  } finally {
		  serconn.dispose();
	  }
  }
  
  public HopfDevice probeHopfDevice()
  throws HMCException_ConnectionFailure
  {
    // An empty type accepts any device.
    return probeHopfDeviceVersion("");
  }
  
  public static StringConnection.HopfDevice probeHopfDevice(String connectionID) 
  throws HMCException_ConnectionFailure, HMCException_PortInUse {

	  // Works like the version probe without a type filter. A Throwable from dispose is printed
	  // and does not replace the result or an earlier exception.
	  SerialStringConnection serconn = new SerialStringConnection(connectionID);
	  try {
		  return serconn.probeHopfDevice();
	  } finally {
		  try {
			  serconn.dispose();
		  } catch (Throwable th) {
			  System.err.println("Error in dispose:\n");
			  th.printStackTrace();
		  }
	  }
  }

  

  /**
   * Tracks one request through QUEUED to SENT, then SENT to RECEIVED or TIMEOUT. Each setter
   * throws when the current status does not allow its transition.
   */
  public static final class Token {
	  public static final int STATUS_QUEUED    = 1;
	  public static final int STATUS_SENT      = 2;
	  public static final int STATUS_RECEIVED  = 3;
	  public static final int STATUS_TIMEOUT   = 4;
	  public static final int STATUS_CANCELLED = 4;

	  private int m_status = STATUS_QUEUED;
	  private Answer m_answer = null;
	  private long m_sentTimestamp = -1;
	  public  final String sendString;
	  public  final int timeout;

	  private Token(int i_timeout, String i_sendString) {
		  this.timeout = i_timeout;
		  this.sendString = i_sendString;
	  }

	  public synchronized int getStatus() { return m_status; }

	  public synchronized Answer getAnswer() { return m_answer; }

	  public synchronized long getSentTimestamp() { return m_sentTimestamp; }

	  private synchronized void setStatusSent(long i_sentTimestamp) {
		  if (m_status != STATUS_QUEUED)
			  throw new RuntimeException("Cannont set Token of status " + m_status + " to STATUS_SENT");

		  // -1 is the initial timestamp, so negative values are rejected.
		  if (i_sentTimestamp < 0)
			  throw new IllegalArgumentException("i_sentTimestamp, value: " + i_sentTimestamp);

		  m_status = Token.STATUS_SENT;
		  m_sentTimestamp = i_sentTimestamp;
	  }

	  private synchronized void setStatusReceived(Answer i_answer) {
		  if (m_status != STATUS_SENT)
			  throw new RuntimeException("Cannont set Token of status " + m_status + " to STATUS_RECEIVED");
		  if (i_answer == null) 
			  throw new NullPointerException("i_answer");

		  m_status = Token.STATUS_RECEIVED;
		  m_answer = i_answer;
	  }

	  private synchronized void setStatusTimeout() {
		  if (m_status != STATUS_SENT)
			  throw new RuntimeException("Cannont set Token of status " + m_status + " to STATUS_TIMEOUT");

		  m_status = Token.STATUS_TIMEOUT;
	  }

	  private synchronized void setStatusCancelled() {
		  if (m_status != STATUS_SENT && m_status != STATUS_QUEUED)
			  throw new RuntimeException("Cannont set Token of status " + m_status + " to STATUS_CANCELLED");
		  m_status = Token.STATUS_TIMEOUT;
	  }
  }

  /**
   * Byte 0 holds the count of valid bytes that follow, up to 100. A count above zero means a chunk
   * is waiting for refillFromStream.
   */
  private byte[] stream_buffer = new byte[101];
  
  /**
   * Does not read again while a chunk is waiting, so unread data stay in the input stream. A read
   * returns at most 100 bytes, which fits in the byte count.
   */
  private synchronized void read_stream() {
	  if (stream_buffer[0] > 0) {
		  // We got a full buffer without refill
		  return;
	  }
	  try {
		  // first byte holds the number of bytes read
		  stream_buffer[0] = (byte) m_inputStream.read(stream_buffer, 1, 100);
	  } catch (IOException exc) {
		  exc.printStackTrace();
	  }
  }
  

  /**
   * Matches STX, '@' and six hex digits at the start of a request, such as STX@0A1B2C.
   */
  static  final     Pattern                         pattern_7020_prefix        = Pattern.compile("\\x02@[a-fA-F0-9]{6}");


  /**
   * Sendet REQUEST ueber die serielle Schnittstelle und blockiert, bis entweder eine Antwort
   * eintrifft, die zu dem gesendeten String passt, oder bis TIMEOUT ablaeuft.
   * Dann wird eine Exception geworfen. WICHTIG!!! Es wird nur dann eine ausdrucklich auf
   * die gesendete Anfrage passende Antwort zurueckgegeben, wenn die Adresse der
   * gesendeten Anfrage mit einerm Hexdezimalstring beginnt, der aus genau 6 Ziffern besteht.
   * 
   * @exception HMCException_ConnectionFailure wird von der seriellen Schnittstelle geworfen
   * @exception timeout wird geworfen, falls nicht innerhalb von TIMEOUT millisekunden
   *                    nach dem senden ein antwortsting gefunden wurde
   */
  private Answer requestImpl(String request, int timeout, int blockMode)
  throws HMCException_ConnectionFailure, TimeoutException
  {
	int     timeout_recalculated;
	
	// Below 9600 baud the timeout grows in proportion: 1000 ms at 2400 baud gives 1000*9600/2400 =
	// 4000 ms. The long cast keeps the product from overflowing.
	if (baudrate < 9600)
		timeout_recalculated = (int) ((((long) timeout)) * 9600/ baudrate);
	else
		timeout_recalculated = timeout;
	    
    Matcher matcher_7020 = pattern_7020_prefix.matcher(request);
    // lookingAt anchors only at the start, so the rest of the request can be anything.
    if (matcher_7020.lookingAt()) {
      // Hopf reference 6070
      String sent_prefix = request.substring(1, 8);   // Without \002
      sendString(request, blockMode);
      long ts_start = System.currentTimeMillis();
      int timeout_adjusted = timeout_recalculated; // which stays adjusted and much lower
      boolean first_run = true;
      while (true) {
        Answer answer = this.getAnswer(timeout_adjusted);
        // Answers for other addresses are skipped. A prefix starting with @11 also accepts an
        // answer starting with @12 and the same four following characters, so @11A0B1 accepts
        // @12A0B1. Answer text shorter than seven characters makes substring throw.
        if (answer.text.substring(0, 7).equals(sent_prefix) || 
        	sent_prefix.startsWith("@11") && 
        	answer.text.substring(0, 7).equals("@12"+sent_prefix.substring(3, 7))) {
            return answer;       // Got the correct one
        }

        long ts_now = System.currentTimeMillis();
        if (ts_now - ts_start > timeout_recalculated)
            throw new TimeoutException();
        // Each wait uses only the remaining budget; 1000 ms in total with 300 ms spent leaves 700
        // ms for the next getAnswer.
        timeout_adjusted = timeout_recalculated - (int)(ts_now - ts_start);
      }
    }
    else {
    	sendString(request, blockMode);
    	// Other requests return the first answer received, whatever it is.
    	return getAnswer(timeout_recalculated);
    }
  }

  /**
   * Send REQUEST ueber die serielle Schnittstelle und blockiere, bis entweder eine Antwort
   * eintrifft, die zu dem gesendeten String passt, oder bis TIMEOUT ablaeuft.
   * Dann wird eine Exception geworfen. 
   * Wiederholt disen Schritt NUMBERTRIES mal. Verwende dies nur fuer Showstopper! (z.B. Statuszeile)
   * 
   * @param request muss mit Start- und Stop-String dekoriert sein
   * @exception HMCException_ConnectionFailure wird von der seriellen Schnittstelle geworfen
   * @exception timeout wird geworfen, falls nicht innerhalb von TIMEOUT millisekunden
   *                    nach dem senden ein antwortsting gefunden wurde
   */
  @Override
  public Answer request(int num, String request, int timeout)
  throws HMCException_ConnectionFailure, TimeoutException {

	  // Logs the raw send and receive to m_printWriter_raw when one is set.
	  if (this.m_printWriter_raw != null) {
		  this.m_printWriter_raw.println("send: "+beautify(request));
	  }
	  
	  int i=0;
	  while (true) {
		  try {
			  Answer answer = requestImpl(request, timeout, BLOCK_ANSWER);
			  if (Errors.DEBUG_LEVEL < 90 && this.animated) {
				  long millis = System.currentTimeMillis();
				  System.out.println("received: \"" + beautify(answer.text) + 
						  "\" @timestamp: "+new java.util.Date(millis)+", "+
						  Helper.four_digits_dec(millis % 1000)+
						  "millis in SerialStringConnection"
				  );
			  }
			  if (this.m_printWriter_raw != null) {
				  this.m_printWriter_raw.println("receive: "+beautify(answer.text));
			  }
			  return answer;
		  } catch (TimeoutException exc) {
			  // num counts total attempts. With num 2, a second timeout is rethrown; 0 or 1 allows
			  // a single attempt. Connection failures are not retried.
			  i++;
			  if (i >= num)
				  throw exc;
			  if (Errors.DEBUG_LEVEL < 90 && this.animated) {
				  System.err.println("SerialConnection.request() ignored timeoutexception ("+i+
						  ") of "+num);
				  long millis = System.currentTimeMillis();
				  System.err.println("Timeout on request '" + beautify(request) + 
						  "' @timestamp: "+new java.util.Date(millis)+", "+
						  Helper.four_digits_dec(millis % 1000)+
				  "millis");
			  }
		  }
	  }
  }


  public synchronized void startStream(String toSend) throws HMCException_ConnectionFailure {

	  // Must start from the idle state. toSend goes out first, while sendString's idle check can
	  // still pass, and only then does the mode switch to BLOCK_STREAM. Resetting the count lets
	  // read_stream take the first chunk.
	  if (m_blocked != BLOCK_OFF) 
		  throw new HMCException_ConnectionFailure("SerialConnection: startStream() failed: blocked.");
	  
	  if (toSend != null && toSend.length() > 0)
		  sendString(toSend);
	  
	  m_blocked = BLOCK_STREAM;
	  stream_buffer[0] = 0;
  }
  
  public synchronized void stopStream(String toSend) throws HMCException_ConnectionFailure {

	  if (m_blocked != BLOCK_STREAM) 
		  throw new HMCException_ConnectionFailure("SerialConnection: stopStream() failed: not stream blocked.");
	  					  
	  // The mode is reset before sending so that sendString accepts toSend, and leftover answers
	  // are cleared first.
	  m_blocked = BLOCK_OFF;
	  synchronized(m_answerStrings) {
		  m_answerStrings.clear();
	  }
	  
	  if (toSend != null && toSend.length() > 0)
		  sendString(toSend);

  }

  private static int count_columns = 0;

  /**
   * outbuf must be 101 bytes, like stream_buffer. The count and data are copied, then the count is
   * zeroed so the next read_stream reads again; a count of 0 copies nothing. A negative count
   * makes arraycopy fail, and that is reported as an illegal size.
   */
  public synchronized void refillFromStream(byte[] outbuf) {
	  Errors._assert(outbuf.length == 101);
	  byte size = stream_buffer[0];
	  outbuf[0] = size;
	  try {
		  System.arraycopy(stream_buffer, 1, outbuf, 1, size);
		  if (Errors.DEBUG_LEVEL <= 80) {
			  try {
				  // count_columns is static, so all connections share this counter. It only adds a
				  // line break to debug output after more than 20 bytes.
				  count_columns += size;
				  if (count_columns > 20) {
					  count_columns = 0;
					  System.out.println();
				  }
			  } catch (Exception exc) {
				  exc.printStackTrace();
			  }
		  }
	  } catch (ArrayIndexOutOfBoundsException exc) {
		  throw new RuntimeException("SerialConnection.refillFromStream(): illegal size: " + size);
	  }
	  stream_buffer[0] = 0;
  }
 
  public synchronized void sendToStream(String toSend) throws IOException {
	  synchronized (SerialStringConnection.this) {
		  // A raw write with no STX/ETX framing, which leaves the block state and answer queue
		  // untouched.
		  if (m_blocked != BLOCK_STREAM) 
			  throw new RuntimeException("Not stream blocked");
		  
		  m_outputStream.write(toSend.getBytes());
		  m_outputStream.flush();
	  }
  }

  /**
   * On Linux only, runs stty -F on the port with the given settings and waits for it to exit, with
   * 100 ms pauses around it. Elsewhere it does nothing.
   */
  private static void setSerialMode(String port_name, String mode) throws IOException, InterruptedException {
      
	  if(System.getProperty("os.name").toLowerCase().startsWith("linux"))
	  {
		    Helper.sleep(100);
		    
		    System.out.println("setting serial mode on " + port_name + ": " + mode);
		    Process p = Runtime.getRuntime().exec("stty -F " + port_name + " " + mode);
			
		    System.out.println("process exit value: " + p.waitFor());            
	        Helper.sleep(100);
	  }
  }

  public void setBaudrate(int i_baudrate)
  throws UnsupportedCommOperationException
  {
    try
    {
      // Does nothing on a netcat connection or when the rate already matches. Otherwise it keeps
      // the current data bits, stop bits and parity.
      if (m_serialPort != null)
      {
        if (m_serialPort.getBaudRate() != i_baudrate)
          m_serialPort.setSerialPortParams(i_baudrate, 
                                           this.databits,
                                           this.stopbits,
                                           this.parity);
      }
    }
    catch (UnsupportedCommOperationException exc)
    { 
      exc.printStackTrace();
      throw exc;
    }
  }
  
  /**
   * only correct for linux
   * @param port_name: name of the serial port (/dev/ttyS0 ...)
   * @throws IOException
   * @throws InterruptedException
   */
  private String getSerialMode(String port_name) throws IOException, InterruptedException {
	  
	  if(System.getProperty("os.name").toLowerCase().startsWith("linux"))
	  {
		    Helper.sleep(100);
			String cur_mode;
			// stty -g prints the settings as one line that stty accepts back, which is the form
			// setSerialMode later passes in.
			Process p = Runtime.getRuntime().exec("stty -F " + port_name + " -g");
			BufferedReader ratier = new BufferedReader(new InputStreamReader(p.getInputStream()));
			cur_mode = ratier.readLine();
											
			ratier.close();	
			System.out.println("got serial mode on " + port_name + ": " + cur_mode);
			System.out.println("process exit value: " + p.waitFor());            
	        Helper.sleep(100);
	        return cur_mode;
	  }
	  return "";
  }
  
  public int getBaudrate()
  throws UnsupportedCommOperationException
  {
    // Netcat connections have no serial port, so asking them for a baudrate throws.
    if (m_serialPort != null)
      return m_serialPort.getBaudRate();
    else
      throw new UnsupportedCommOperationException();
  }
  
  private static void setRawMode(String port_name) throws IOException, InterruptedException {
      
	  if(System.getProperty("os.name").toLowerCase().startsWith("linux"))
	  {
		    Helper.sleep(100);
		    
		    System.out.println("setting raw mode on " + port_name);
		    // Puts the port into raw mode before javax.comm opens it.
		    Process p = Runtime.getRuntime().exec("stty -F " + port_name + " raw");
			
		    System.out.println("process exit value: " + p.waitFor());            
	        Helper.sleep(100);
	  }
  }

  
  /**
   * Replaces every character that cannot appear in a Java identifier with '_', so /dev/ttyS0
   * becomes _dev_ttyS0.
   */
  private static String to_id(String s) {
	  StringBuilder sb = new StringBuilder();
	  int size = s.length();
	  for (int i=0; i<size; i++) {
		  char c = s.charAt(i);
		  if (Character.isJavaIdentifierPart(c))
			  sb.append(c);
		  else
			  sb.append('_');
	  }
	  return sb.toString();
  }

  /**
   * Returns port_name, which stays null for netcat connections.
   */
  @Override
  public String  getConnectionName() { return port_name; }
  
@Override
public boolean processString(String i_string) {
	// Never consumes a string; returning false leaves the string to the normal answer handling.
	return false;
}


}
