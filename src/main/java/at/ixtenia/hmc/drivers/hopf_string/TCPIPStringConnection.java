/*
 * Opens a TCP socket to the host and port parsed from the connection ID and starts a daemon reader
 * thread that turns each incoming framed message into an Answer in m_answerStrings. That list is
 * shared under its own lock with send, which empties it before each outgoing message so that
 * getAnswer sees only later replies. request resends one string up to a given number of tries, and
 * login sends the credentials and expects "1". probeHopfDevice opens a connection, logs in through
 * a dialog, probes the version and disposes the connection even when a step fails.
 */
package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.dialogs.LoginDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String connection to a device's TCP/IP service, connection ID "host:port".
 * Every message is a TCPIPOpcode value (4 bytes), the payload length (4 bytes) and the payload:
 * OP_LOGIN carries "user\0password" and is answered by "1" (accepted) or "0",
 * OP_RAWDATA carries the STX..ETX strings of the serial protocol,
 * OP_RAWDATASUBDEV the same preceded by the subdevice id and a 0 byte,
 * OP_ERROR a message of the device.
 */
public class TCPIPStringConnection extends StringConnection {

    /**
     * Group 1 is the host, made of dot-separated labels of word characters and hyphens, and group
     * 3 is the port of 1 to 5 digits; "host-a.lan:5000" gives "host-a.lan" and "5000".
     */
    static final Pattern patternTCPIP = Pattern.compile("([\\w-]+(\\.[\\w-]+)*)\\:(\\d{1,5})");

    private final String m_connectionID;
    private final Socket m_socket;
    private final DataInputStream m_inputStream;
    private final DataOutputStream m_outputStream;
    /**
     * Both fields are volatile because caller threads write them and the reader thread reads them.
     */
    private volatile Runnable m_ioExceptionHandler;
    private volatile boolean m_disposed = false;
    /**
     * Answer timeout used by login only; request takes its own timeout from the caller.
     */
    private int m_timeout = 1200;

    public TCPIPStringConnection(String i_connectionID) throws HMCException_ConnectionFailure {
        m_connectionID = i_connectionID;
        Matcher matcher = patternTCPIP.matcher(i_connectionID);
        if (!matcher.matches())
            throw new HMCException_ConnectionFailure(i_connectionID);
        try {
            m_socket = new Socket(matcher.group(1), Integer.parseInt(matcher.group(3)));
            m_inputStream = new DataInputStream(new BufferedInputStream(m_socket.getInputStream()));
            m_outputStream = new DataOutputStream(m_socket.getOutputStream());
        } catch (IOException exc) {
            exc.printStackTrace();
            throw new HMCException_ConnectionFailure(exc.toString());
        }
        Thread reader = new Thread("TCPIPStringConnection " + i_connectionID) {
            public void run() {
                read_messages();
            }
        };
        // A daemon thread does not keep the JVM running after the rest of the program ends.
        reader.setDaemon(true);
        reader.start();
    }

    /**
     * is run when the connection breaks down while it is not disposed
     */
    public void setIOExceptionHandler(Runnable i_handler) {
        m_ioExceptionHandler = i_handler;
    }

    /**
     * @return true if the device accepted username and password
     */
    public boolean login(String i_username, String i_password) throws HMCException_ConnectionFailure {
        send(TCPIPOpcode.OP_LOGIN, (i_username + '\0' + i_password).getBytes());
        try {
            return getAnswer(m_timeout).text.equals("1");
        } catch (TimeoutException exc) {
            throw new HMCException_ConnectionFailure(Localizer.localize("@STR_Timeout") + " - " + m_connectionID);
        }
    }

    /**
     * receives messages until the connection is closed; answers go into the answer queue
     */
    private void read_messages() {
        try {
            while (true) {
                // DataInputStream reads both ints big-endian, and readFully blocks until the whole
                // payload has arrived.
                final int opcode = m_inputStream.readInt();
                final byte[] data = new byte[m_inputStream.readInt()];
                m_inputStream.readFully(data);
                String text = new String(data);
                if (opcode == TCPIPOpcode.OP_RAWDATA.value || opcode == TCPIPOpcode.OP_RAWDATASUBDEV.value) {
                    if (opcode == TCPIPOpcode.OP_RAWDATASUBDEV.value)
                        text = text.substring(text.indexOf('\0') + 1);
                    // Strips the STX in front and the trailing CR LF ETX, so "\002ABC\r\n\003"
                    // becomes "ABC".
                    if (text.startsWith("\002"))
                        text = text.substring(1);
                    if (text.endsWith("\r\n\003"))
                        text = text.substring(0, text.length() - 3);
                } else if (opcode != TCPIPOpcode.OP_LOGIN.value && opcode != TCPIPOpcode.OP_ERROR.value) {
                    // Opcodes other than the four known ones are skipped and never reach the
                    // answer queue.
                    continue;
                }
                synchronized (m_answerStrings) {
                    // Only OP_RAWDATA strings go to the custom processor; a string it returns true
                    // for is consumed and not queued.
                    if (opcode == TCPIPOpcode.OP_RAWDATA.value && m_customStringProcessor != null && m_customStringProcessor.processString(text))
                        continue;
                    m_answerStrings.add(new Answer(System.currentTimeMillis(), text, data));
                }
            }
        } catch (IOException exc) {
            // dispose sets m_disposed before closing the socket, so the IOException that this
            // close causes in the blocked read is not reported.
            if (!m_disposed) {
                exc.printStackTrace();
                if (m_ioExceptionHandler != null)
                    m_ioExceptionHandler.run();
            }
        }
    }

    private void send(TCPIPOpcode i_opcode, byte[] i_data) throws HMCException_ConnectionFailure {
        // The queue is emptied before writing, so a late reply to an earlier message cannot be
        // taken as the answer to this one.
        synchronized (m_answerStrings) {
            m_answerStrings.clear();
        }
        m_blocked = BLOCK_ANSWER;
        try {
            // Locking the output stream keeps the opcode, length and payload of one message
            // together when several threads send.
            synchronized (m_outputStream) {
                m_outputStream.writeInt(i_opcode.value);
                m_outputStream.writeInt(i_data.length);
                m_outputStream.write(i_data);
                m_outputStream.flush();
            }
        } catch (IOException exc) {
            exc.printStackTrace();
            // m_blocked was set just before the write, so it is reset here when the write fails.
            m_blocked = BLOCK_OFF;
            throw new HMCException_ConnectionFailure(exc.toString());
        }
    }

    public void sendString(String text) throws HMCException_ConnectionFailure {
        send(TCPIPOpcode.OP_RAWDATA, text.getBytes());
    }

    public Answer request(int tries, String text, int timeoutMilis) throws HMCException_ConnectionFailure, TimeoutException {
        return request(tries, text, timeoutMilis, null);
    }

    /**
     * sends the text (to the subdevice if i_subdeviceId is not null) up to tries times until an
     * answer comes within timeoutMilis
     */
    public Answer request(int tries, String text, int timeoutMilis, String i_subdeviceId) throws HMCException_ConnectionFailure, TimeoutException {
        if (m_printWriter_raw != null)
            m_printWriter_raw.println("send: " + beautify(text));
        // With tries = 3 the text is sent at most three times; tries of 0 or 1 send it once, since
        // the check i >= tries follows the first timeout.
        for (int i = 1; ; i++) {
            if (i_subdeviceId == null)
                send(TCPIPOpcode.OP_RAWDATA, text.getBytes());
            else
                send(TCPIPOpcode.OP_RAWDATASUBDEV, (i_subdeviceId + '\0' + text).getBytes());
            try {
                Answer answer = getAnswer(timeoutMilis);
                if (m_printWriter_raw != null)
                    m_printWriter_raw.println("receive: " + beautify(answer.text));
                return answer;
            } catch (TimeoutException exc) {
                if (i >= tries)
                    throw exc;
            }
        }
    }

    @Override
    public HopfDevice probeHopfDeviceVersion(String deviceType) throws HMCException_ConnectionFailure {
        return SerialStringConnection.probeHopfDeviceVersion(this, m_connectionID, deviceType);
    }

    /**
     * connects, asks the user to log in and probes the device
     */
    public static StringConnection.HopfDevice probeHopfDevice(String connectionID) throws HMCException_ConnectionFailure {
        TCPIPStringConnection tcpconn = new TCPIPStringConnection(connectionID);
        try {
            final char[][] un_pw = (char[][]) LoginDialog.showDialog()[0];
            // A null credential array raises a connection failure before anything is sent.
            if (un_pw == null)
                throw new HMCException_ConnectionFailure(Localizer.localize("@STR_NoUsernameAndPassword"));
            if (!tcpconn.login(new String(un_pw[0]), new String(un_pw[1])))
                throw new HMCException_ConnectionFailure(Localizer.localize("@STR_WrongUsernameOrPassword"));
            return tcpconn.probeHopfDeviceVersion("");
        } finally {
            // The connection is disposed on every path, including after a successful probe, so the
            // result does not depend on the socket staying open.
            tcpconn.dispose();
        }
    }

    public String getConnectionName() {
        return m_connectionID;
    }

    public void dispose() {
        m_disposed = true;
        try {
            m_socket.close();
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }
}
