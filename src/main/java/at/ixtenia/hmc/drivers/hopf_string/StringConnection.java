package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;

/**
 * This class defines the ability to enable basic String-transfer from a Hopf Driver
 * to a hardware component.
 * <p/>
 * The basic abilities are: actively send Strings, sending requests with an expected answer, receiving
 * Answers (answers are kept in a queue).
 */
public abstract class StringConnection {
    /**
     * the connection is not blocked currently
     */
    public static final int BLOCK_OFF = 0;
    /**
     * the connection is currently blocked, because an answer has to be received before a new command
     * can be sent
     * <p/>
     * the blocked state is set back to BLOCK_OFF as soon as an answer was taken from the queue
     */
    public static final int BLOCK_ANSWER = 1;

    /**
     * blocked while waiting for a timestring
     */
    public static final int BLOCK_TIMESTRING = 2;
    /**
     * the connection is currently in streaming mode (timestrings are send without regard to polling
     * messages)<br>
     * timestrings in this stream must be detected and sorted out of other received messages
     *
     * @see #BLOCK_TIMESTRING
     * @see #BLOCK_ANSWER
     */
    public static final int BLOCK_STREAM = BLOCK_TIMESTRING;


    /* ******************************************************************************************************************** */
    /* ***************************************** static receiving of answers ********************************************** */
    /* ******************************************************************************************************************** */

    /**
     * topmost item = next item
     */
    protected volatile Queue m_answerStrings = new LinkedList();

    //receiver that is interested in incoming Strings
    protected StringProcessor m_customStringProcessor;

    /**
     * sets the receiver that is interested in incoming Strings
     */
    public void setStringProcessor(StringProcessor i_proc) {
        // Holding the queue's monitor means the processor is never swapped while another block
        // that locks m_answerStrings is running.
        synchronized (m_answerStrings) {
            m_customStringProcessor = i_proc;
        }
    }


    /**
     * a type, that assigns the answer and its timestamp; before the answer is returned
     * from getAnswer
     */
    public static final class Answer {
        public final long timestamp;
        public final String text;
        //may be null
        public byte[] rawData;


        public Answer(long i_timestamp, String i_text, byte[] i_rawData) {
            timestamp = i_timestamp;
            text = i_text;
            rawData = i_rawData;
        }

        public Answer(long i_timestamp, String i_text) {
            timestamp = i_timestamp;
            text = i_text;
            rawData = null;
        }


        public String toString() {
            return '"' + text + "\" @timestamp: " + new Date(timestamp);
        }
    }

    //--------answer end-------------------------------------------------------------------------------------------------



    /* ----------------------------------------------------------------------------------------------------------------- */
    /* -------------------------------------- synchronized Strings (used) -------------------------------------- */
    /* ----------------------------------------------------------------------------------------------------------------- */
    /**
     * @see #BLOCK_OFF
     * @see #BLOCK_ANSWER
     */
    protected volatile int m_blocked = BLOCK_OFF;

    /**
     * (optional) text output of sent messages
     */
    protected PrintWriter m_printWriter_raw;

    public int getBlockedState() {
        return m_blocked;
    }

    /**
     * <p/>
     * if the queue has a new answer, poll()'s and returns it<br>
     * if there is no answer in the queue, returns null immediately (without blocking)
     *
     * @return one Answer or null (no Answer)
     */
    public Answer getNextAnswer() {
        synchronized (m_answerStrings) {
            if (m_answerStrings.isEmpty())
                return null;
            else {
                // The caller owns the returned answer; it is gone from the queue, so a later
                // getAnswer will not see it again.
                Answer answer_raw = (Answer)m_answerStrings.poll();
                // Debug output appears only when the debug level is below 90 and the call is not
                // silent (see requestSilently).
                if ((Errors.DEBUG_LEVEL<90) && animated) {
                    final long millis = System.currentTimeMillis();
                    System.out.println("received: \"" + StringConnection.beautify(answer_raw.text) + "\" @timestamp: "+new Date(millis)+", "+Helper.four_digits_dec(millis%1000)+"millis in StringConnection");
                }
                return answer_raw;
            }
        }
    }


    /**
     * clears all answers that are still in the queue and resets the blocked state
     */
    public void release() {
        synchronized (m_answerStrings) {
            m_answerStrings.clear();
        }
        // The block state is reset outside the queue lock, so a reader may briefly see an empty
        // queue while the state is still blocked.
        m_blocked = BLOCK_OFF;
    }


    /**
     * checks the answer queue, whether there is an answer or not
     *
     * @return true if the queue is empty
     */
    private boolean no_answer_available() {
        synchronized (m_answerStrings) {
            return m_answerStrings.isEmpty();
        }
    }


    /**
     * set a PrintWriter where you want to see Strings that are sent to the device
     */
    public final void setRawPrintWriter(PrintWriter i_printWriter_raw) {
        m_printWriter_raw = i_printWriter_raw;
    }


    /* ------------------ internal methods that support the synchronized methods ---------------------------- */

    protected volatile boolean animated = true;


    /**
     * waits for an Answer to be fed into the internal cache
     *
     * @param timeoutMillis Number of milliseconds we wait for the Answer to be received. If the Answer
     *                      is not received after timeout milliseconds, TimeoutException is thrown
     * @return the next Answer from the queue
     * @throws TimeoutException when there is no answer
     */
    public Answer getAnswer(int timeoutMillis) throws TimeoutException {
        {
            //-> this is the loop that waits for the data to be available
            long slept = 0;
            // This polls every 15 ms instead of using wait/notify, and the status bar is moved
            // once per pass. For example, a 100 ms timeout gives six 15 ms sleeps (90 ms) and then
            // one 10 ms sleep.
            while (no_answer_available()) {
                try {
                    //do animation and wait 15 milliseconds until the answer is in the queue

                    if (timeoutMillis - slept >= 10l) {
                        // Both a missing main frame and silent mode skip the animation, so this
                        // loop can also run without a GUI.
                        if (MainFrame.getInstance() != null && animated)
                            MainFrame.getInstance().status_bar.move();
                        Thread.sleep(15l);
                        slept += 15;
                    } else {
                        // Once less than 10 ms is left, only the exact remainder is slept, so the
                        // total wait never goes past timeoutMillis.
                        if (timeoutMillis - slept > 0) {
                            if (MainFrame.getInstance() != null)
                                MainFrame.getInstance().status_bar.move();
                            Thread.sleep(timeoutMillis - slept);
                            slept = timeoutMillis; //next pass will throw the TimeoutException
                        } else {
                            //done, failed, throw TimeoutException
                            m_blocked = BLOCK_OFF;
                            throw new TimeoutException();
                        }
                    }
                } catch (InterruptedException exc) {
                    // The interrupt is swallowed and the loop goes on; slept is not advanced, so
                    // the wait may run past the timeout.
                    System.err.println("getAnswer() was interrupted. This is very unexpected, strange and bad...");
                } catch (RuntimeException exc) {
                    System.err.println("catched a RuntimeException: ");
                    exc.printStackTrace();
                    throw exc;
                }
            }
        }

        //now we have got the answer ...
        synchronized (this) {
            if (no_answer_available()) {
                throw new RuntimeException("Concurrent access on getAnswer!");
            }

            Answer answer_raw = null;
            synchronized (m_answerStrings) {
                answer_raw = (Answer)m_answerStrings.poll();
            }
            m_blocked = BLOCK_OFF;

            return answer_raw;
        }
    }


    /**
     * If possible, this method reads the next answer and returns it.
     * If there is no answer available, this method will return immediately!
     */
    public Answer peekAnswer() {
        // This quick check without the connection lock makes the common "nothing there" case
        // cheap. The queue is checked again under the lock because it may have been drained in
        // between.
        if (no_answer_available())
            return null;

        synchronized (this) {
            //there has been an answer, so let's get it
            Answer answer_raw = null;
            synchronized (m_answerStrings) {
                if (m_answerStrings.isEmpty())
                    return null;
                else
                    answer_raw = (Answer)m_answerStrings.poll();
            }
            m_blocked = BLOCK_OFF;

            return answer_raw;
        }
    }


    /**
     * cancels the current operation
     */
    public void cancel() {
        // Checking without a lock keeps cancel cheap when nothing is pending. The check under the
        // lock below throws if another thread unblocked the connection in the meantime.
        if (m_blocked == BLOCK_OFF) return;
        //drop all pending answers and unblock
        synchronized (this) {
            if (m_blocked == BLOCK_OFF) throw new RuntimeException("Concurrent access on cancel!");

            synchronized (m_answerStrings) {
                m_answerStrings.clear();
            }
            m_blocked = BLOCK_OFF;
        }
    }


    /**
     * Thrown when there was no answer within the given time.
     */
    public class TimeoutException extends Exception {
    }


    //--------sync string end-------------------------------------------------------------------------------------------


    public static final class HopfDevice {
        public final String deviceID;
        public final String deviceVersion;


        protected HopfDevice(String i_deviceID, String i_deviceVersion) {
            deviceID = i_deviceID;
            deviceVersion = i_deviceVersion;
        }
    }

    /**
     * may be implemented in subclasses that can probe the device version;
     * this default implementation is not supported.
     *
     * @param deviceType the device type to probe
     * @return the device id and the device version
     */
    public HopfDevice probeHopfDeviceVersion(String deviceType) throws HMCException_ConnectionFailure {
        throw new UnsupportedOperationException();
    }


    /**
     * send a message without any response.
     *
     * @param text A Text which we send by the current connection
     */
    public abstract void sendString(String text)
            throws HMCException_ConnectionFailure;


    /**
     * waits until the answer is returned, an exception occurs or the wait was canceled ({@link #cancel()})
     *
     * @param deviceRef    device reference
     * @param text         data to send
     * @param timeoutMilis maximal amount of time we wait for the answer before throwing a TimeoutException
     * @return the received Answer
     * @throws TimeoutException when there is no answer
     */
    public abstract Answer request(int deviceRef, String text, int timeoutMilis)
            throws HMCException_ConnectionFailure, TimeoutException;


    /**
     * same as request, but without status bar animation and debug output
     */
    public Answer requestSilently(int deviceRef, String text, int timeoutMilis)
            throws HMCException_ConnectionFailure, TimeoutException {
        // The flag is per connection, not per thread, so a normal request running at the same time
        // is also silenced until the finally block runs.
        animated = false;
        try {
            return request(deviceRef, text, timeoutMilis);
        } finally {
            animated = true;
        }
    }

    /**
     * same as {@link #request(int, String, int)} with device reference 1
     */
    public final Answer request(String text, int timeoutMilis)
            throws HMCException_ConnectionFailure, TimeoutException {
        // Device reference 1 is the default target of the two-argument overload.
        return request(1, text, timeoutMilis);
    }

    /* ******************************************************************************************************************** */
    /* *************************************************** beautify ****************************************************** */
    /* ******************************************************************************************************************** */

    public static String beautify_w(char c) {
        // Chars above space are padded to three columns ("A  "). Space and control chars become
        // two hex digits plus a space. This is the single-char form of beautify_w(String).
        return ((c > ' ') ? ("" + c + "  ") : (Helper.two_digits_hex(c) + " "));
    }

    public static String beautify(String s) {
        if (s == null)
            return "<null>";
        StringBuffer b = new StringBuffer();
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            // Space and all printable chars are kept; only control chars are written as their
            // decimal code, e.g. a carriage return becomes "<13>".
            if (c >= ' ')
                b.append(c);
            else
                b.append("<" + (int)c + ">");
        }
        return b.toString();
    }

    /**
     * printable chars are followed by two spaces, control chars and spaces
     * are shown as two hex digits followed by one space
     */
    public static String beautify_w(String s) {
        if (s == null)
            return "<null>";
        StringBuffer b = new StringBuffer();
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            b.append((c > ' ') ? ("" + c + "  ") : (Helper.two_digits_hex(c) + " "));
        }
        return b.toString();
    }

    /**
     * see above
     **/
    public static String beautify_w(byte[] bytes) {
        String s = null;
        try {
            // Bytes are decoded as UTF-8, so a multi-byte sequence gives one char. Invalid
            // sequences become replacement chars rather than causing an error.
            s = new String(bytes, "utf-8");
        } catch (UnsupportedEncodingException exc) {
            // This cannot happen in practice, since every JVM has to support UTF-8.
            throw new IllegalArgumentException(exc);
        }

        StringBuffer b = new StringBuffer();
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            b.append((c > ' ') ? ("" + c + "  ") : (Helper.two_digits_hex(c) + " "));
        }
        return b.toString();
    }

    /**
     * same as {@link #beautify(java.lang.String)}, but every char is shown as <number>
     */
    public static String numeric_view(String s) {
        if (s == null)
            return "<null>";
        StringBuffer b = new StringBuffer();
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            b.append("<" + (int)c + ">");
        }
        return b.toString();
    }

    /**
     * every char is shown as two hex digits followed by a space
     */
    public static String numerify_w(String s) {
        if (s == null)
            return "<null>";
        StringBuffer b = new StringBuffer();
        int size = s.length();
        for (int i = 0; i < size; i++) {
            char c = s.charAt(i);
            b.append(Helper.two_digits_hex(c) + " ");
        }
        return b.toString();
    }


    /**
     * @return the name of the connection. The return value will be visible to the user.
     */
    public abstract String getConnectionName();

    public abstract void dispose();

    public interface StringProcessor {
        /**
         * is called as soon as a new String is available
         *
         * @param data a new String that has just been sent from the hardware
         * @return true if the String has been handled
         */
        public boolean processString(String data);
    }
}
