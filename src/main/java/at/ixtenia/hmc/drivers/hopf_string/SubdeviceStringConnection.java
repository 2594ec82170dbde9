/*
 * Makes one named subdevice behave as its own StringConnection by sending its requests through a
 * shared TCPIPStringConnection. request writes the outgoing text to the optional raw PrintWriter
 * and then passes it, together with the subdevice id, to the shared connection, which returns the
 * Answer. sendString and peekAnswer throw UnsupportedOperationException, and getNextAnswer always
 * returns null. dispose closes the shared connection itself.
 */
package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

/**
 * StringConnection for subdeviceId
 */
public class SubdeviceStringConnection extends StringConnection {
    /**
     * Used to route each request and also returned as the connection name that the user sees.
     */
    private final String subdeviceId;
    private final TCPIPStringConnection connection;

    public SubdeviceStringConnection(String i_subdeviceId, TCPIPStringConnection i_connection) {
        subdeviceId = i_subdeviceId;
        connection = i_connection;
    }

    public void sendString(String text) {
        throw new UnsupportedOperationException();
    }

    public Answer peekAnswer() {
        throw new UnsupportedOperationException();
    }

    /**
     * The log line is written before the request is forwarded, so the sent text appears even if
     * the request then fails or times out.
     */
    public Answer request(int deviceRef, String text, int timeoutMilis) throws HMCException_ConnectionFailure, TimeoutException {
        if (m_printWriter_raw != null)
            m_printWriter_raw.println("send to subdevice ["+subdeviceId+"]: "+beautify(text));

        // The answer comes straight from the shared connection, so this object's own answer queue
        // and blocked state are never touched here.
        return connection.request(deviceRef, text, timeoutMilis, subdeviceId);
    }

    /**
     * Callers that poll this connection therefore always receive null.
     */
    public Answer getNextAnswer() {
        return null;
    }


    /**
     * returns the text unchanged
     */
    public final String format(String text)
            throws HMCException_ConnectionFailure {
        return text;
    }

    //------------------------------------------------------
    //-----standard Connection methods-----------------------
    //------------------------------------------------------

    public String getConnectionName() {
        return subdeviceId;
    }


    public TCPIPStringConnection getConnection() {
        return connection;
    }

    /**
     * This closes the wrapped TCPIPStringConnection, and that affects every other wrapper built on
     * the same instance.
     */
    public void dispose() {
        synchronized (this) {
            try {
                connection.dispose();
            } catch (Exception exc) {
                // Any failure is printed and shown in a dialog instead of being thrown to the
                // caller.
                exc.printStackTrace();
                ErrorDialog.showUnexpectedError(exc);
            }
        }
    }
}
