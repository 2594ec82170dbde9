/*
 * Talks to a device over a string protocol. get sends the request built from the group's get
 * "send" node and parses the answer with its "receive" node. set sends the values to write and
 * parses either the set answer or, in get-after-set mode, the answer to a follow-up get request.
 * Both paths replace an error-string answer with a fallback from the corrupt-string handler, and
 * retry corrupt answers before giving up with a connection failure. The last raw or fallback
 * answer is kept for getAnswerString.
 */
package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.XMLContext;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Helper;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class BasicContext extends XMLContext {
	private String m_answerString;
	public String getAnswerString() {
		return m_answerString;
	}

	private final String m_device_id = "";
	private final RS232Formatter m_formatter;
	/**
	 * Set by an option named get_after_set in the private node's options, or by a
	 * patchCommitRequest directive in the node's type attribute.
	 */
	private boolean m_get_after_set = false;

	///////////////////////////////////////////// Initialization ////////////////////////////////////////////

	public BasicContext (RS232Formatter i_formatter, Device i_device, String i_groupName, Node i_node, Node i_privateNode) {
		super(true, true, i_groupName, i_node, i_privateNode);
		m_formatter = i_formatter;

		Node nodeOptions = Helper.get_first(i_privateNode.getChildNodes(), "options");
		if (nodeOptions != null) {
			NodeList nl = nodeOptions.getChildNodes();
			int size = nl.getLength();
			for (int i = 0; i < size; i++) {
				Node node = nl.item(i);
				// Only element children are examined, and the first match ends the scan.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					String nodeValue = node.getAttributes().getNamedItem("name").getNodeValue();
					if (nodeValue.equals("get_after_set")) {
						m_get_after_set = true;
						break;
					}
				}
			}
		}

		///////////////////////////// toggled patchCommit_request mode tests /////////////////////////////////

		if (!m_get_after_set) {
			// Consulted only when the option is absent. The type is split on underscores, and
			// every token after the first is a directive. For "x_patchCommitRequest" the mode
			// turns on; for "x_foo" an unknown-directive message for "foo" is printed and the mode
			// stays off.
			String name = i_node.getAttributes().getNamedItem("type").getNodeValue();
			String split[] = name.split("_");

			if (split.length > 1)
				for (int i = 1; i < split.length; i++)
					if (split[i].equals("patchCommitRequest"))
						m_get_after_set = true;
					else
						System.err.println("string.BasicContext: Unknown directive: " + split[i]);
		}
	}

	protected HashMap get() throws HMCException_ConnectionFailure {
		int size = m_get_nlist.getLength();
		// Fewer than two child nodes means no get command is defined, so an empty map is returned
		// without any I/O.
		if (size < 2) return new HashMap();

		final Node send_node = Helper.get_first(m_get_nlist, "send");
		_assert(send_node.getNodeType() == Node.ELEMENT_NODE, "node.getNodeType() == Node.ELEMENT_NODE");
		final Node receive_node = Helper.get_first(m_get_nlist, "receive");
		_assert(receive_node.getNodeType() == Node.ELEMENT_NODE, "node.getNodeType() == Node.ELEMENT_NODE");

		// Each pass of the outer loop resends the request. A RuntimeException or a
		// CorruptStringException each count as one failure; failures 1 to 3 retry, and the fourth
		// throws HMCException_ConnectionFailure, so at most four requests are sent.
		int failed = 0;
		while (true) {

			try {
				/////////////////////////////////////// send the string
				m_answerString = m_formatter.get_send(send_node);

				HashMap hash = null;

				/////////////////////////////////////// error - and corruptString detection

				boolean success = false;
				// Counts corrupt answers within one request. The first three are each replaced,
				// after Helper.sleep(200), by the formatter's next answer. The fourth, or a null
				// next answer, is passed to the outer loop.
				int i = 0;
				while (true) {
					try {
						hash = m_formatter.receive(receive_node, m_answerString, m_errorStringDetector);
						return hash;
					} catch (ErrorStringException exc) {
						// Without a fallback, the error string becomes a CorruptStringException,
						// which the outer loop counts as a failure.
						String s = m_corruptStringHandler.getFallbackAnswer(this);
						if (s != null) {
							m_answerString = s;
							// The fallback answer is parsed without error-string detection and
							// returned.
							hash = m_formatter.receive(receive_node, m_answerString);
							return hash;
						} else {
							throw (new CorruptStringException("No error string handler registered", exc));
						}
					} catch (CorruptStringException exc) {
						if (++i > 3) {
							throw exc;
						} else {
							Helper.sleep(200);
							m_answerString = m_formatter.getNextAnswer();
							if (m_answerString == null) { // not able to correct it :(
								throw exc;
							}
						}
					}
				}
			} catch (RuntimeException exc) {
				failed++;
				System.err.println("RuntimeException in context " + getGroupName() + '.' + getName() + ":\n\tanswer string: \"" + m_answerString + "\"\n");
				exc.printStackTrace();
				if (failed <= 3) {
					continue;
				} else {
					throw new HMCException_ConnectionFailure(Localizer.localize("@STR_CorruptAnswer"));
				}
			} catch (CorruptStringException exc) {
				failed++;
				System.err.println("CorruptStringException in context " + getGroupName() + '.' + getName() + ":\n\tanswer string: \"" + m_answerString + "\"\n");
				exc.printStackTrace();
				if (failed <= 3) {
					continue;
				} else {
					throw new HMCException_ConnectionFailure(Localizer.localize("@STR_CorruptAnswer"));
				}
			}
		}
	}

	protected HashMap set(HashMap vars_out) throws HMCException_ConnectionFailure {
		// As in get, fewer than two child nodes means nothing to write, and an empty map is
		// returned.
		if (m_set_nlist.getLength() < 2) return new HashMap();

		final Node send_node = Helper.get_first(m_set_nlist, "send");
		_assert(send_node.getNodeType() == Node.ELEMENT_NODE && send_node.getNodeName().equals("send"), "node's type is 'element node' and node's name is 'send");
		final Node receive_node = Helper.get_first(m_set_nlist, "receive");
		// A set receive node is optional; without it, the plain path returns null instead of a
		// parsed map.
		if (receive_node != null) {
			_assert(receive_node.getNodeType() == Node.ELEMENT_NODE && receive_node.getNodeName().equals("receive"), "node's type is 'elements node' and nmode's name is 'receive'");
		}

		// The get nodes are looked up even when get-after-set is off; a get "send" node is only
		// required in get-after-set mode.
		final Node send_node_patchCR = Helper.get_first(m_get_nlist, "send");
		_assert(!m_get_after_set || send_node_patchCR.getNodeType() == Node.ELEMENT_NODE, "node.getNodeType() == Node.ELEMENT_NODE");
		final Node receive_node_patchCR = Helper.get_first(m_get_nlist, "receive");
		if (receive_node_patchCR != null) {
			_assert(receive_node_patchCR.getNodeType() == Node.ELEMENT_NODE && receive_node_patchCR.getNodeName().equals("receive"), "node's type is 'elements node' and nmode's name is 'receive'");
		}

		int failed = 0;
		while (true) {
			try {

				HashMap hash = null;
				try {
					// In get-after-set mode, the set command's own answer is ignored and the
					// values are read back by sending the get request.
					if (m_get_after_set) {
						/////////////////////////////////////// send the string
						m_formatter.set_send(send_node, vars_out);

						/////////////////////////////////////// send the string
						m_answerString = m_formatter.get_send(send_node_patchCR);

						/////////////////////////////////////// error - and corruptString detection

						if (receive_node_patchCR != null) {
							hash = m_formatter.receive(receive_node_patchCR, m_answerString, m_errorStringDetector);
						}
					} else {
						/////////////////////////////////////// send the string
						m_answerString = m_formatter.set_send(send_node, vars_out);

						/////////////////////////////////////// error - and corruptString detection

						if (receive_node != null) {
							hash = m_formatter.receive(receive_node, m_answerString, m_errorStringDetector);
						}
					}
				} catch (ErrorStringException exc) {
					String s = m_corruptStringHandler.getFallbackAnswer(this);

					if (s != null) {
						m_answerString = s;
						// The fallback is parsed against the receive node of the path taken,
						// without error detection.
						hash = m_formatter.receive(m_get_after_set ? receive_node_patchCR : receive_node, m_answerString);
					} else {
						throw (new CorruptStringException("No error string handler registered", exc));
					}
				} catch (CorruptStringException exc) {
					throw exc;
				}
				// hash is still null when the chosen path has no receive node.
				return hash;
			} catch (CorruptStringException exc) {
				// Only CorruptStringException is retried here, with the same limit as get: three
				// retries, then HMCException_ConnectionFailure. Runtime exceptions are not caught
				// and propagate at once.
				failed++;
				exc.printStackTrace();
				if (failed <= 3) {
					continue;
				} else {
					throw new HMCException_ConnectionFailure(Localizer.localize("@STR_CorruptAnswer"));
				}
			}
		}
	}
}
