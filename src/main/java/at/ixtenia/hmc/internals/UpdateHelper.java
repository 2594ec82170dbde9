package at.ixtenia.hmc.internals;

import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.tools.utilities.Helper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * <code>UpdateHelper</code> is a class containing different tools to update H8 processors. 
 * Be aware that part of the implementation is tailored for specific hardware, usually 
 * having an H8 processor.
 */
public final class UpdateHelper {

	// H8 specific strings
	private static final String STRING_HOST_INIT = "";
	private static final String STRING_H8_INIT_OK_1 = ":INIT:";
	private static final String STRING_H8_INIT_OK_2 = "5;"; 
	private static final String STRING_H8_ENTER_UPDMODE = "";
	private static final String STRING_H8_CLRFLASH_OK = "";
	private static final String STRING_H8_CSBEGIN_OK = "";
	private static final String STRING_SF = "";
	private static final String STRING_ACK = "";
	private static final String STRING_NAK = "";
	
	// timeouts, timing and limits
	private static final int TIMEOUT_DEFAULT = 2000;
	private static final int TIMEOUT_INIT = 2000;
	private static final int TIMEOUT_UPDATESEQ = 30000;
	private static final int TIMEOUT_CLRFLASH = 10000;
	private static final int TIMEOUT_DATA = 200;
	private static final int TIMEOUT_CS = 200;
	private static final int WAIT_TTY_SWITCH_MS = 1000;
	private static final int MAX_LINE_LEN = 512;
	private static final int READBUF_LEN = MAX_LINE_LEN;
	private static final int WRITEBUF_LEN = (MAX_LINE_LEN+2);
	private static final int RETRY_LIMIT = 3;
	private static final int WRITE_DATA_LIMIT = 5;
	
	// error strings
	private static final String ERR_UPDH8_PARAM = "-1";
	private static final String ERR_UPDH8_SRC = "-2";
	private static final String ERR_UPDH8_UPDATE = "-3";
	private static final String ERR_UPDH8_SREC = "-4";
	private static final String ERR_UPDH8_CS = "-5";
	private static final String ERR_UPDH8_TTY = "-6";
	
	// baudrates
	private static final int B9600 = 9600;
	private static final int B38400 = 38400;
	private static final int B115200 = 115200;
	
	/**
	 * Calculate the S-record checksum for an S-record string.
	 *
	 * @param srecord the S-record string without leading record type; the trailing
	 * 	2 characters (the checksum) are ignored.
	 * @return the formatted checksum
	 * @throws Exception if the input string is null, the calculated length is 0 or
	 * 	the length is not an even number
	 */
	static String calc_sr_checksum(String srecord) throws Exception
	{
		int len = (srecord.length() - 2);

		if (srecord == null || len <= 0 || len % 2 != 0) {
			throw new Exception(ERR_UPDH8_PARAM);
		}
		
		byte bytecs = 0;
		int i = 0;
		while (i < len) {
			String scan = srecord.substring(i, i + 2);
			try {
				bytecs += Integer.parseInt(scan, 16);
				i += 2;
			} catch (NumberFormatException e) {
				System.err.format("calc_sr_checksum: could not parse value at index %d for string %s", i, srecord);
				throw new Exception(ERR_UPDH8_PARAM);
			}
		}
		bytecs = (byte) (bytecs ^ 0xFFFFFFFF);//calculate 1's complement of checksum
		return String.format("", bytecs);
	}
	
	/**
	 * Verifies an S-record.
	 *
	 * @param sr the S-record as String including checksum
	 * @return 0 if verification was successful
	 * @throws Exception if the S-length is less than six signs or an error occured
	 * 	during length or checksum verification
	 */
	static int verify_s_record(String sr) throws Exception
	{
		int slen = 0;
		int len = sr.length();
		
		if (sr == null || len < 6) {
			throw new Exception(ERR_UPDH8_PARAM);
		}

		if (sr.startsWith("") || sr.startsWith("") || sr.startsWith("")) {
			
			// check S-length
			String strcs = null;
			try {
				slen = Integer.parseInt(sr.substring(2, 4), 16);
			} catch (NumberFormatException e) {
				System.err.format("verify_s_record: could not determine S-Record length for '%s'\n", sr);
				throw new Exception(ERR_UPDH8_SREC);
			}
			if (((len - 4) / 2) != slen) {
				System.err.format("verify_s_record: invalid S-Record length %d for '%s'. Expected: %d\n", slen, sr, (len - 4) / 2);
				throw new Exception(ERR_UPDH8_SREC);
			}
			
			// check S-checksum
			try {
				strcs = sr.substring(len - 2);
			} catch (NumberFormatException e) {
				System.err.format("verify_s_record: could not determine checksum for '%s'\n", sr);
				throw new Exception(ERR_UPDH8_SREC);
			}
			
			String calccs = null;
			try {
				calccs = calc_sr_checksum(sr.substring(2));
			} catch (Exception e) {
				System.err.format("verify_s_record: error calculating checksum for '%s'\n", sr);
				throw new Exception(ERR_UPDH8_SREC);
			}
			if (!strcs.equals(calccs)) {
				System.err.format("verify_s_record: invalid S-Record checksum %s for '%s'. Expected: %s\n", strcs, sr, calccs);
				throw new Exception(ERR_UPDH8_CS);
			}
		}
		return 0; //OK
	}
	
	/**
	 * Verifies an H8 file. Checks the file for existence and if the file is readable to prevent 
	 * Exceptions. The filename is opened and then all lines of the file are verified.
	 * Each line must either start with an S0, S1, S2, S3 or S9 string.
	 * 
	 * During the further processing: S1/S2/S3 must be preceded by an S0 or S1/S2/S3, an S9 string must 
	 * be preceded by S1/S2/S3.
	 * If one of these requirements is not met, an error is reported.
	 * The S1/S2/S3 strings are checked if they are valid and complete
	 * (see also verify_s_record). The S9 string is only checked for its position.
	 *
	 * @param filename the file name as String
	 * @return the number of lines if successful, 0 if the file can't be opened or read
	 * @throws Exception if the file content is not valid
	 */
	public static int verify_h8_file(String filename) throws Exception
	{	
		File file = new File(filename);
		if (file == null || !file.exists() || !file.canRead()) {
			System.err.format("update_h8: can't open file \"%s\"!\n", filename);
			return 0;
		}
		
		BufferedReader br = null;
		try {
			br = new BufferedReader(new FileReader(file));
			String line;
			int state = 0; //0 = initial, 1 = after S0, 2 = after S1/S2/S3
			int curl = 1;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("")) {
					if (state != 0) {
						System.err.format("verify_h8_file: wrong state for S0 string %s - %d in line %d\n", line, state, curl);
						throw new Exception(ERR_UPDH8_SRC);
					}
					state = 1;
				} else if (line.startsWith("") || line.startsWith("") || line.startsWith("")) {
					if (state != 1 && state != 2) {
						System.err.format("verify_h8_file: wrong state for S1/S2/S3 string %s - %d in line %d\n", line, state, curl);
						throw new Exception(ERR_UPDH8_SRC);
					}
					if (verify_s_record(line) != 0) {
						System.err.format("verify_h8_file: invalid S-Record '%s' in line %d\n", line, curl);
						throw new Exception(ERR_UPDH8_SRC);
					}
					state = 2;
				} else if (line.startsWith("")) {
					if (state != 2) {
						System.err.format("verify_h8_file: wrong state for S9 string %s - %d in line %d\n", line, state, curl);
						throw new Exception(ERR_UPDH8_SRC);
					}
					// S9 record content is not checked
				} else {
					System.err.format("verify_h8_file: unexpected string %s in line %d - state = %d\n", line, curl, state);
					throw new Exception(ERR_UPDH8_SRC);
				}
				curl++;
			}
			return curl-1;
		} catch (IOException exc) {
			System.err.println("Exception: " + exc);
			return 0;
		} finally {
			if (br != null) {
				br.close();
			}
		}
	}
	
	/**
	 * Update the H8 processor. This method deals with all the intricacies of how to speak with 
	 * particular H8 processors. When finished it switches the connection back to 9600 baud.
	 * As this method takes a while to finish it has to be started in a thread. 
	 * It notifies its status via a Progressbar.
	 *
	 * @param strConn a StringConnection to send the data to
	 * @param file a File object containing the data
	 * @param jprogress the Progressbar
	 * @throws Exception if an error occurs
	 */
	public static void update_h8_a(StringConnection strConn, File file, JProgressBar jprogress) throws Exception
	{		
		// we only speak h8 here
		if (! (strConn instanceof SerialStringConnection)) {
			System.err.println("update_h8_a: only update per serial connection implemented!");
			throw new Exception(ERR_UPDH8_UPDATE);
		}
		SerialStringConnection conn = (SerialStringConnection) strConn;
		
		boolean success = false;
		int currentBaud = conn.getBaudrate();
		System.err.println("\tcurrent baudrate: " + currentBaud);
	
		int idxline = 0;
		try {
			StringConnection.Answer answer = null;
			System.err.format("update_h8_a: initializing update of %s using default baudrate!\r\n", file.getAbsolutePath());
	
			BufferedReader br = null;
			try {
				br = new BufferedReader(new FileReader(file));
				String line = br.readLine();
				idxline++;
				if (line == null || line.length() == 0) {
					System.err.format("update_h8_a: EOF reached prematurely - expected S0 record!\r\n");
					throw new Exception(ERR_UPDH8_UPDATE);
				}
				if (! line.startsWith("")) {
					System.err.format("update_h8_a: expected S0 record!\r\n");
					throw new Exception(ERR_UPDH8_UPDATE);
				}
				conn.setUpdateMode(Thread.currentThread().getId()); //lock connection while updating
				
				Helper.sleep(1500);
				
				System.err.println("sending line: " + line);
				conn.sendString(String.valueOf('\u0002') + line + '\r' + '\n' + '\u0003');
			
				System.err.println("waiting for answer...");
				answer = conn.getAnswer(5000);
				if (answer != null) {
					System.err.println("received answer for init update: " + answer.text);
					if (! answer.text.startsWith("")) {
						System.err.format("update_h8_a: wrong answer %s - trying again...\r\n", answer.text);
						throw new Exception(ERR_UPDH8_UPDATE);
					}
				}

				boolean updateBaud = false;
				conn.sendString("");
				
				answer = conn.getAnswer(1200);
				if (answer != null) {
					System.err.println("received answer for set baudrate: " + answer.text);
					if (answer.text.startsWith("")) {
						updateBaud = true;
					} else if (! answer.text.startsWith("")) {
						System.err.format("update_h8_a: wrong answer %s - trying again...\r\n", answer.text);
						throw new Exception(ERR_UPDH8_UPDATE);
					}
				}
			
				if (updateBaud) {
					conn.setBaudrate(B38400);
				}
				
				Helper.sleep(50);
				
				int srcount = 0;
				while ((line = br.readLine()) != null) {
					idxline++;
					boolean writeUpdate = false;
					if (line.startsWith("")) {
						writeUpdate = true; 
					} else if (! line.startsWith("")) {
						System.err.format("update_h8_a: unsupported source line %s!\r\n", line);
						throw new Exception(ERR_UPDH8_UPDATE);
					}
					
					String strbuffer = String.valueOf('\u0002') + line + '\r' + '\n' + '\u0003';
					
					if (writeUpdate) {
						int idx_retries = 0;
						for (idx_retries = 0; idx_retries < RETRY_LIMIT; idx_retries++) {
							conn.sendString(strbuffer);
							answer = conn.getAnswer(1200);
							if (answer != null) {
								System.err.println("received answer for sent line: " + answer.text + " = " + StringConnection.beautify(answer.text));
								if (answer.text.startsWith("")) {
									break;
								} else if (! answer.text.startsWith("")) {
									System.err.format("update_h8_a: wrong answer %s - trying again...\r\n", answer.text);
									throw new Exception(ERR_UPDH8_UPDATE);
								}
							}
						}
						if (idx_retries >= RETRY_LIMIT) {
							System.err.format("update_h8_a: write data limit (%d) reached!\r\n", WRITE_DATA_LIMIT);
							break;
						}
						srcount++;
						System.err.format("Writing S-Record #%04d...\r\n", srcount);
					} else {
						conn.sendString(strbuffer);
						try {
							answer = conn.getAnswer(1200);
							if (answer != null) {
								System.err.println("received answer for sent line: " + answer.text + " = " + StringConnection.beautify(answer.text));
							} else {
								System.err.println("received no answer");
							}
						} catch (StringConnection.TimeoutException te) {
							System.err.println("received timeout exception");
						} catch (RuntimeException re) {
							System.err.println("received runtime exception");
						}
						success = true;
					}
					
					final int progress = idxline;
					
					SwingUtilities.invokeAndWait(
							new Runnable() {
								public void run() {
									if (jprogress != null) {
										if (progress <= jprogress.getMaximum()) { // ignore progress beyond the maximum
											jprogress.setValue(progress);
											jprogress.invalidate();
											jprogress.repaint();
										}
										System.out.format("updating progress: " + progress + "/" + jprogress.getMaximum() + "\r\n");
									}
								}
							}
					);
				}
				
			} catch (IOException exc) {
				System.err.println("Exception: " + exc);
			} finally {
				if (br != null) {
					br.close();
				}
			}
		} catch (Exception exc) {
			System.err.println("Exception in h8_update_a: " + exc);
			exc.printStackTrace();
		} finally {
			if (conn != null) {
				System.err.println("\r\nupdate_h8_a: switch back to default baudrate...");
				conn.setUpdateMode(0); //unlock connection
				System.err.println("should be " + currentBaud + " but using " + B9600);
				conn.setBaudrate(B9600);
				System.err.println("after set back: " + conn.getBaudrate());
			}
			if (! success) {
				System.err.format("update_h8_a: maximum number of total retries (%d) reached, giving up!\r\n", RETRY_LIMIT);
				throw new Exception(ERR_UPDH8_UPDATE);
			}
		}
	}

	
	/**
	 * Update the H8 processor. This method deals with all the intricacies of how to speak with 
	 * particular H8 processors. It switches to the update baudrate and, when finished,
	 * back to 9600 baud. The flash is erased and written up to a limited number of tries.
	 * As this method takes a while to finish it has to be started in a thread. 
	 * It notifies its status via a Progressbar.
	 *
	 * @param conn a StringConnection to send the data to
	 * @param file a File object containing the data
	 * @param jprogress the Progressbar
	 * @throws Exception if an error occurs
	 */
	public static void update_h8_b(StringConnection conn, File file, JProgressBar jprogress) throws Exception
	{
		// we only speak h8 here
		if (! (conn instanceof SerialStringConnection)) {
			System.err.println("update_h8_b: only update per serial connection implemented!");
			throw new Exception(ERR_UPDH8_UPDATE);
		}
		boolean success = false;
		int currentBaud = ((SerialStringConnection) conn).getBaudrate();
		System.err.println("\tcurrent baudrate: " + currentBaud);
	
		try {
			int writeerrindex = 0;
			int cserrindex = 0;
			int idxline = 0;
			StringConnection.Answer answer = null;
			System.err.format("update_h8_b: initializing update of %s using default baudrate!\r\n", file.getAbsolutePath());
			
			conn.sendString(STRING_ACK);
			
			answer = conn.getAnswer(1200);
			if (! answer.text.startsWith(STRING_H8_INIT_OK_1)) {
				System.err.format("update_h8_b: wrong init string answer (1) %s!\r\n", answer.text);
				throw new Exception(ERR_UPDH8_UPDATE);
			}
			if (! answer.text.substring(STRING_H8_INIT_OK_1.length()+1).startsWith(STRING_H8_INIT_OK_2)) {
				System.err.format("update_h8_b: wrong init string answer (2) %s!\r\n", answer.text);
				throw new Exception(ERR_UPDH8_UPDATE);
			}
			
			System.err.format("update_h8_b: starting update of %s using update baudrate!\r\n", file.getAbsolutePath());
			((SerialStringConnection) conn).setUpdateMode(Thread.currentThread().getId()); //lock connection while updating
			((SerialStringConnection) (conn)).setBaudrate(B115200);
			
			System.out.println("sleep for 1000 ms...");
			Helper.sleep(WAIT_TTY_SWITCH_MS);
			
			answer = conn.getAnswer(5000);
			System.out.println("received answer: " + answer.text);
			if (answer != null && ! answer.text.startsWith(STRING_H8_ENTER_UPDMODE)) {
				System.err.format("update_h8_b: wrong enter update mode string answer %s!\r\n", answer.text);
				throw new RuntimeException(ERR_UPDH8_UPDATE);
			}
	
			int trycount = 0;
			int srcount = 0;
			while (++trycount <= RETRY_LIMIT) {
				srcount = 0;
				System.err.format("update_h8_b: erasing flash - try #%d\r\n", trycount);
	
				BufferedReader br = null;
				try {
					br = new BufferedReader(new FileReader(file));
					String line = br.readLine();
					idxline++;
					if (line == null || line.length() == 0) {
						System.err.format("update_h8_b: EOF reached prematurely - expected S0 record!\r\n");
						throw new Exception(ERR_UPDH8_UPDATE);
					}
					if (! line.startsWith("")) {
						System.err.format("update_h8_b: expected S0 record!\r\n");
						throw new Exception(ERR_UPDH8_UPDATE);
					}
					
					String strbuffer = String.valueOf('\u0002') + line + '\u0003';
					conn.sendString(strbuffer);
	
					answer = conn.getAnswer(1200);
					if (answer != null) {
						System.err.println("received answer: " + answer.text);
						if (! answer.text.startsWith(STRING_H8_CLRFLASH_OK)) {
							System.err.format("update_h8_b: wrong erase flash answer %s - trying again...\r\n", answer.text);
							continue;
						}
					}
	
					System.err.println("update_h8_b: successfully erased flash - starting write...");
					while ((line = br.readLine()) != null) {
						idxline++;
						writeerrindex = 0;
						cserrindex = 0;
						if (line.startsWith("")) {
							writeerrindex = 8;
						} else if (line.startsWith("")) {
							writeerrindex = 10;
						} else if (line.startsWith("")) {
							writeerrindex = 12;
						} else if (line.startsWith("")) {
							cserrindex = 8;
						} else {
							System.err.format("update_h8_b: unsupported source line %s!\r\n", line);
							throw new Exception(ERR_UPDH8_UPDATE);
						}
						
						strbuffer = String.valueOf('\u0002') + line + '\u0003';
						
						if (writeerrindex != 0) {
							int idx_retries = 0;
							for (idx_retries = 0; idx_retries < WRITE_DATA_LIMIT; idx_retries++) {
								System.err.println("conn sendString: " + strbuffer);
								conn.sendString(strbuffer);
								answer = conn.getAnswer(1200);
								if (answer != null && (! answer.text.startsWith(strbuffer.substring(1,3)) || answer.text.length() <= writeerrindex)) {
									System.err.format("update_h8_b: wrong data record answer %s, index %d - trying again...\r\n", answer.text, writeerrindex);
								} else {
									if (answer.text.charAt(writeerrindex) != '4' && answer.text.charAt(writeerrindex) != '8') {
										System.err.format("update_h8_b: data record error indicator (index %d) set (%c @ %s) - trying again...\r\n", writeerrindex, answer.text.charAt(writeerrindex), answer.text);
									} else {
										break; // 4/8 is ok!
									}
								}
							}
							if (idx_retries >= WRITE_DATA_LIMIT) {
								System.err.format("update_h8_b: write data limit (%d) reached!\r\n", WRITE_DATA_LIMIT);
								break;
							}
							srcount++;
							System.err.format("Writing S-Record #%04d...\r\n", srcount);
						} else {
							if (cserrindex == 0) {
								System.err.format("update_h8_b: something is really terribly wrong (%d/%d)!?!?\r\n", writeerrindex, cserrindex);
								throw new Exception(ERR_UPDH8_UPDATE);
							}
							
							conn.sendString(strbuffer);
							answer = conn.getAnswer(1200);
							if (answer != null && (! answer.text.startsWith("") || answer.text.length() <= cserrindex)) {
								System.err.format("update_h8_b: wrong checksum answer %s - trying again...\r\n", answer.text);
								continue;
							}
							if (answer.text.charAt(cserrindex) != '0') {
								System.err.format("update_h8_b: checksum error indicator (index %d) set (%c @ %s) - trying again...\r\n", cserrindex, answer.text.charAt(cserrindex), answer.text);
							} else {
								success = true;
							}
						}
						
						final int progress = idxline;
						
						SwingUtilities.invokeLater(
								new Runnable() {
									public void run() {
										if (jprogress != null) {
											if (progress <= jprogress.getMaximum()) { // ignore progress beyond the maximum
												jprogress.setValue(progress);
											}
											System.out.format("updating progress: " + progress + "/" + jprogress.getMaximum() + "\r\n");
										}
									}
								}
						);
					}
					if (success) {
						System.err.format("successfully updated %d S-Records!", srcount);
						break;
					}
				} catch (IOException exc) {
					System.err.println("IOException: " + exc);
				} catch (Exception exc) {
					System.err.println("Exception: " + exc);
				} finally {
					if (br != null) {
						br.close();
					}
				}
			}
		} catch (Exception exc) {
			System.err.println("Exception in update_h8_b: " + exc);
			exc.printStackTrace();
		} finally {
			if (conn != null) {
				System.err.println("\r\nupdate_h8_b: switch back to default baudrate...");
				((SerialStringConnection) conn).setUpdateMode(0); //unlock connection
				System.err.println("should be " + currentBaud + " but using " + B9600);
				((SerialStringConnection) conn).setBaudrate(B9600);
				System.err.println("after set back: " + ((SerialStringConnection) conn).getBaudrate());
			}
			if (! success) {
				System.err.format("update_h8_b: maximum number of total retries (%d) reached, giving up!\r\n", RETRY_LIMIT);
				throw new Exception(ERR_UPDH8_UPDATE);
			}
		}
	}
}
