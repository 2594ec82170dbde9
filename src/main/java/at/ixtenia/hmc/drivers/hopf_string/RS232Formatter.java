package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.XMLContext;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RS232Formatter {

	private int m_timeout = 1200;

	private int m_maxFails = 2;

	private final Node m_prefixNode;

	private final Node m_postfixNode;

	private final Node m_sendPrefixNode;

	private final Node m_sendPostfixNode;

	private final Node m_recvPrefixNode;

	private final Node m_recvPostfixNode;

	private final StringConnection m_stringConnection;

	private String m_deviceID;

	private StringChecker m_stringChecker;

	private final HashMap m_hashRegex = new HashMap();

	private final DeviceDescriptor m_devdesc;

	private final UnlockAgent m_unlockAgent;

	/**
	 * constructor
	 * 
	 * @param i_devdesc
	 * @param i_prefixNode
	 * @param i_postfixNode
	 * @param i_stringConnection
	 * @param i_deviceID
	 */
	public RS232Formatter(DeviceDescriptor i_devdesc, Node i_prefixNode,
			Node i_postfixNode, StringConnection i_stringConnection,
			String i_deviceID) {
		this(i_devdesc, i_prefixNode, i_postfixNode, null, null, null, null,
				i_stringConnection, i_deviceID, null);
	}

	/**
	 * constructor
	 * 
	 * @param i_devdesc
	 * @param i_prefixNode
	 * @param i_postfixNode
	 * @param i_stringConnection
	 * @param i_deviceID
	 * @param i_unlockAgent
	 */
	public RS232Formatter(DeviceDescriptor i_devdesc, Node i_prefixNode,
			Node i_postfixNode, StringConnection i_stringConnection,
			String i_deviceID, UnlockAgent i_unlockAgent) {
		this(i_devdesc, i_prefixNode, i_postfixNode, null, null, null, null,
				i_stringConnection, i_deviceID, i_unlockAgent);
	}

	/**
	 * constructor
	 * 
	 * @param i_devdesc
	 * @param i_prefixNode
	 * @param i_postfixNode
	 * @param i_sendPrefixNode
	 * @param i_sendPostfixNode
	 * @param i_recvPrefixNode
	 * @param i_recvPostfixNode
	 * @param i_stringConnection
	 * @param i_deviceID
	 */
	public RS232Formatter(DeviceDescriptor i_devdesc, Node i_prefixNode,
			Node i_postfixNode, Node i_sendPrefixNode, Node i_sendPostfixNode,
			Node i_recvPrefixNode, Node i_recvPostfixNode,
			StringConnection i_stringConnection, String i_deviceID) {
		this(i_devdesc, i_prefixNode, i_postfixNode, i_sendPrefixNode,
				i_sendPostfixNode, i_recvPrefixNode, i_recvPostfixNode,
				i_stringConnection, i_deviceID, null);
	}

	/**
	 * constructor
	 * 
	 * @param i_devdesc
	 * @param i_prefixNode
	 * @param i_postfixNode
	 * @param i_sendPrefixNode
	 * @param i_sendPostfixNode
	 * @param i_recvPrefixNode
	 * @param i_recvPostfixNode
	 * @param i_stringConnection
	 * @param i_deviceID
	 * @param i_unlockAgent
	 */
	public RS232Formatter(DeviceDescriptor i_devdesc, Node i_prefixNode,
			Node i_postfixNode, Node i_sendPrefixNode, Node i_sendPostfixNode,
			Node i_recvPrefixNode, Node i_recvPostfixNode,
			StringConnection i_stringConnection, String i_deviceID,
			UnlockAgent i_unlockAgent) {

		m_devdesc = i_devdesc;
		m_prefixNode = i_prefixNode;
		m_postfixNode = i_postfixNode;
		m_sendPrefixNode = i_sendPrefixNode;
		m_sendPostfixNode = i_sendPostfixNode;
		m_recvPrefixNode = i_recvPrefixNode;
		m_recvPostfixNode = i_recvPostfixNode;
		m_stringConnection = i_stringConnection;
		m_deviceID = i_deviceID;
		m_unlockAgent = i_unlockAgent;
	}

	/**
	 * function: get_send
	 */
	String get_send(Node i_sendNode) throws HMCException_ConnectionFailure {

		Node prefixNode = (m_sendPrefixNode != null) ? m_sendPrefixNode
				: m_prefixNode;
		Node postfixNode = (m_sendPostfixNode != null) ? m_sendPostfixNode
				: m_postfixNode;

		String processing = i_sendNode.getAttributes().getNamedItem(
				"processing").getNodeValue();
		Visitor visitor;
		if (processing.equals("default")) {
			visitor = new DefaultVisitor(i_sendNode, prefixNode, postfixNode);
		} else if (processing.equals("raw")) {
			visitor = new RawVisitor(i_sendNode);
		} else {
			throw new RuntimeException("Unsupported processing mode: "
					+ processing);
		}

		boolean checksumRange = false;

		Node checksum_seed_node = Helper.get_first(prefixNode.getChildNodes(),
				"checksum_seed");
		int initialChecksumValue = checksum_seed_node == null ? 0 : Integer
				.parseInt(checksum_seed_node.getNodeValue());

		Checksum checksum = new SimpleChecksum_XOR(initialChecksumValue);

		StringBuilder command = new StringBuilder();

		for (;;) {
			Node node = visitor.next();

			if (node == null)
				break;

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String node_name = node.getNodeName();
			if (node_name.equals("str")) {

				NodeList nl = node.getChildNodes();
				Node textnode = nl.item(0);

				Errors._assert(textnode.getNodeType() == Node.TEXT_NODE);

				String s = textnode.getNodeValue().trim();

				command.append(s);
				if (checksumRange) {

					int size = s.length();
					for (int i = 0; i < size; ++i) {

						char c = s.charAt(i);

						checksum.processCharacter(c);
					}
				}
			} else if (node_name.equals("stx")) {
				command.append('\u0002');
				if (checksumRange) {
					checksum.processCharacter('\u0002');
				}
			} else if (node_name.equals("etx")) {
				command.append('\u0003');
				if (checksumRange) {
					checksum.processCharacter('\u0003');
				}
			} else if (node_name.equals("eot")) {
				command.append('\u0004');
				if (checksumRange) {
					checksum.processCharacter('\u0004');
				}
			} else if (node_name.equals("cr")) {
				command.append('\r');
				if (checksumRange) {
					checksum.processCharacter('\r');
				}
			} else if (node_name.equals("lf")) {
				command.append('\n');
				if (checksumRange) {
					checksum.processCharacter('\n');
				}
			} else if (node_name.equals("ascii")) {
				int code = Integer.parseInt(node.getAttributes().getNamedItem(
						"code").getNodeValue());

				command.append((char) code);
				if (checksumRange) {
					checksum.processCharacter((char) code);
				}
			} else if (node_name.equals("checksum_range_start")) {				
				checksumRange = true;
			} else if (node_name.equals("checksum_range_end")) {				
				checksumRange = false;
			} else if (node_name.equals("checksum")) {
				
				if (checksumRange) {
					throw new RuntimeException(
							"checksum output within checksum range not supported");
				}				

				command.append(Helper.two_digits_hex(checksum.getResult()));
				
			} else if (node_name.equals("device_id")) {

				int size = m_deviceID.length();
				for (int i = 0; i < size; ++i) {

					char c = m_deviceID.charAt(i);

					command.append(c);
					if (checksumRange) {
						checksum.processCharacter(c);
					}
				}
			} else if (node.getNodeName().equals("var")) {

				NamedNodeMap nnm = node.getAttributes();

				String varname = nnm.getNamedItem("name").getNodeValue();
				String strlen = nnm.getNamedItem("strlen").getNodeValue();

				final int slen = Integer.parseInt(strlen);

				// no variables are available for get operations, so the lookup always falls back to "1"
                HashMap vars_out=new HashMap();
                Var var = (Var) vars_out.get(varname);

				String s="";

				if (var == null)
                  {
                      s = "1";
                  }
                else
                  {
                      s = var.value;
                  }

				if (s.length() < slen) {

					StringBuilder sb = new StringBuilder();

					int diff = slen - s.length();
					for (int i = 0; i < diff; ++i) {
						sb.append('0');
					}

					sb.append(s);

					s = sb.toString();
				}

				if (s.length() != slen) {
					System.err.println("for varname " + varname);
					System.err.println("Problem: length of string \"" + s
							+ "\" != " + slen);
				}

				Errors._assert(s.length() == slen);
				command.append(s);
				if (checksumRange) {
					int size = s.length();
					for (int i = 0; i < size; ++i) {

						char c = s.charAt(i);

						checksum.processCharacter(c);
					}
				}
			}

			else {
				throw new RuntimeException(
						"unsupported node in get_send: " + node_name);
			}
		}

		int i = 0;
		for (;;) {
			try {
				String commandString = command.toString();

				if (m_stringChecker != null) {
					if (!m_stringChecker.sendingStringOK(commandString)) {
						throw new RuntimeException(
								"StringChecker refused commandString:\n"
										+ commandString + '\n');
					}
				}

				unlockNextString(false);
				String answer = m_stringConnection.request(commandString,
						m_timeout).text;

				// the hopf6844 answers some requests with an error string;
				// these are replaced by fixed substitute answers
				if (m_devdesc.deviceType.equals("hopf6844")) {
					if (commandString.startsWith("\2:SCL")
							&& answer.startsWith(":ERRO:04;")) {
						String dev_nr = commandString.substring(5, 7);
						String new_answer = ":SCL" + dev_nr
								+ "07011155322804090A";
						return new_answer;
					} else if (commandString.startsWith("\2:DIO01")
							&& answer.startsWith(":ERRO:")) {
						String new_answer = ":DIO0100";
						return new_answer;
					}
				}
				return answer;
			} catch (StringConnection.TimeoutException exc) {
				if (++i >= m_maxFails) {
					throw new HMCException_ConnectionFailure(
							Localizer.localize("@STR_Timeout") + " - "
									+ m_devdesc.deviceName
									+ m_devdesc.connectionID);
				}
			}
		}
	}

	/**
	 * function: set_send
	 */
	String set_send(Node i_sendNode, HashMap vars_out)
			throws HMCException_ConnectionFailure {

		Node prefixNode = (m_sendPrefixNode != null) ? m_sendPrefixNode
				: m_prefixNode;
		Node postfixNode = (m_sendPostfixNode != null) ? m_sendPostfixNode
				: m_postfixNode;

		String processing = i_sendNode.getAttributes().getNamedItem(
				"processing").getNodeValue();
		Visitor visitor;
		if (processing.equals("default")) {
			visitor = new DefaultVisitor(i_sendNode, prefixNode, postfixNode);
		} else if (processing.equals("raw")) {
			visitor = new RawVisitor(i_sendNode);
		} else {
			throw new RuntimeException("Unsupported processing mode: "
					+ processing);
		}

		boolean checksumRange = false;

		Node checksum_seed_node = Helper.get_first(prefixNode.getChildNodes(),
				"checksum_seed");
		int initialChecksumValue = (checksum_seed_node == null) ? 0 : Integer
				.parseInt(checksum_seed_node.getNodeValue());

		Checksum checksum = new SimpleChecksum_XOR(initialChecksumValue);

		StringBuilder command = new StringBuilder();

		for (;;) {
			Node node = visitor.next();

			if (node == null)
				break;

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String node_name = node.getNodeName();
			if (node_name.equals("str")) {

				NodeList nl = node.getChildNodes();

				Errors._assert(nl.getLength() == 1);

				Node textnode = nl.item(0);

				Errors._assert(textnode.getNodeType() == Node.TEXT_NODE);

				String s = textnode.getNodeValue().trim();

				command.append(s);

				if (checksumRange) {

					int size = s.length();
					for (int i = 0; i < size; ++i) {

						char c = s.charAt(i);

						checksum.processCharacter(c);
					}
				}
			}

			else if (node_name.equals("stx")) {
				command.append('\2');

				if (checksumRange) {
					checksum.processCharacter('\u0002');
				}
			}

			else if (node_name.equals("etx")) {
				command.append('\u0003');

				if (checksumRange) {
					checksum.processCharacter('\u0003');
				}
			}

			else if (node_name.equals("eot")) {
				command.append('\u0004');

				if (checksumRange) {
					checksum.processCharacter('\u0004');
				}
			}

			else if (node_name.equals("cr")) {
				command.append('\r');

				if (checksumRange) {
					checksum.processCharacter('\r');
				}
			}

			else if (node_name.equals("lf")) {
				command.append('\n');

				if (checksumRange) {
					checksum.processCharacter('\n');
				}
			}

			else if (node_name.equals("ascii")) {
				int code = Integer.parseInt(node.getAttributes().getNamedItem(
						"code").getNodeValue());

				command.append((char) code);
				
				if (checksumRange) {
					checksum.processCharacter((char) code);
				}
			}

			else if (node_name.equals("checksum_range_start")) {
				checksumRange = true;
			}

			else if (node_name.equals("checksum_range_end")) {
				checksumRange = false;
			}

			else if (node_name.equals("checksum")) {

				if (checksumRange) {
					throw new RuntimeException(
							"checksum output within checksum range not supported");
				}

					command.append(Helper.two_digits_hex(checksum.getResult()));	
			}

			else if (node_name.equals("device_id")) {

				String devid = m_deviceID;
				int size = devid.length();
				for (int i = 0; i < size; ++i) {

					char c = devid.charAt(i);

					command.append(c);

					if (checksumRange) {
						checksum.processCharacter(c);
					}
				}
			}

			else if (node.getNodeName().equals("var")) {

				NamedNodeMap nnm = node.getAttributes();

				String varname = nnm.getNamedItem("name").getNodeValue();
				String strlen = nnm.getNamedItem("strlen").getNodeValue();

				final int slen = Integer.parseInt(strlen);

				Var var = (Var) vars_out.get(varname);

                if (var == null)
                {
                    System.out.println("unknown var: "+varname+", known vars:");

                    Iterator iter = vars_out.keySet().iterator();

                    while(iter.hasNext())
                    {
                        String s=(String)iter.next();
                        System.out.println(s);
                    }
                    System.out.println("==========");
                }

				if (var == null)
					throw new RuntimeException("unknown var: "+varname);

				String s = var.value;

				if (s.length() < slen) {

					StringBuilder sb = new StringBuilder();

					int diff = slen - s.length();
					for (int i = 0; i < diff; ++i) {
						sb.append('0');
					}

					sb.append(s);

					s = sb.toString();
				}

				if (s.length() != slen) {
					System.err.println("for varname " + varname);
					System.err.println("Problem: length of string \"" + s
							+ "\" != " + slen);
				}
				Errors._assert(s.length() == slen);

				command.append(s);

				if (checksumRange) {

					int size = s.length();
					for (int i = 0; i < size; ++i) {

						char c = s.charAt(i);

						checksum.processCharacter(c);
					}
				}
			}

			else if (node.getNodeName().equals("comprehensive_var")) {

				NamedNodeMap nnm = node.getAttributes();
				String varname = nnm.getNamedItem("name").getNodeValue();
				Var var = (Var) vars_out.get(varname);
                if (var == null) {
                    System.out.println("unknown var: " + varname + ", known vars:");
                    Iterator iter = vars_out.keySet().iterator();
                    while (iter.hasNext()) {
                        String s = (String) iter.next();
                        System.out.println(s);
                    }
                    System.out.println("==========");
                    throw new RuntimeException("unknown var: " + varname);
                }
				String s = var.value;
				command.append(s);
				if (checksumRange) {
					
					int size = s.length();
					
					for (int i = 0; i < size; ++i) {
						char c = s.charAt(i);
						checksum.processCharacter(c);
					}
				}
			}

			else {

				throw new RuntimeException("unsupported node in set_send: "+ node_name);
			}
		}

		int i = 0;
		for (;;) {
			try {
				String commandString = command.toString();

				if (m_stringChecker != null) {
					if (!m_stringChecker.sendingStringOK(commandString)) {
						throw new RuntimeException(
								"StringChecker refused commandString:\n"
										+ commandString + '\n');
					}
				}
				unlockNextString(true);

				StringConnection.Answer answer = m_stringConnection.request(commandString,
						m_timeout);
				return answer.text;
			} catch (StringConnection.TimeoutException exc) {

				if (++i >= m_maxFails) {

					System.err.println("set_send: timeout on string "+command);
					throw new HMCException_ConnectionFailure(
							Localizer.localize("@STR_Timeout") + " - "+ m_devdesc.deviceName + m_devdesc.connectionID);
				}
			}
		}
	}

	/**
	 * pattern_7020_prefix_plus_colon
	 */
	final static Pattern pattern_7020_prefix_plus_colon = Pattern
			.compile("@[0-9a-fA-F]{6}:.+");

	/**
	 * function: receive
	 */
	HashMap receive(Node i_receiveNode, String i_completeAnswerString)
			throws HMCException_ConnectionFailure, CorruptStringException {
		try {
			return receive(i_receiveNode, i_completeAnswerString, null);
		} catch (ErrorStringException exc) {
			throw new CorruptStringException(
					"Logical error: caught error string without detector");
		}
	}

	/**
	 * function: receive
	 */
	HashMap receive(Node i_receiveNode, String i_completeAnswerString,
			XMLContext.XMLContextErrorStringDetector detector)
			throws HMCException_ConnectionFailure, CorruptStringException,
			ErrorStringException {

		HashMap vars = new HashMap();

		String answerString = i_completeAnswerString.trim();

		if (m_stringChecker != null)
        {
			if (!m_stringChecker.receivedStringOK(answerString))
            {
				throw new CorruptStringException("StringChecker refused answerString:\n" + answerString + '\n');
			}
		}
		if (pattern_7020_prefix_plus_colon.matcher(answerString).matches()) {
			answerString = answerString.substring(7);
		}

		if (detector != null) {

			if (detector.isErrorString(answerString)) {
				throw new ErrorStringException("Error string detected: ["
						+ answerString + "]");
			}
		}

		String complete_answer_string = answerString;

		NodeList nodes = i_receiveNode.getChildNodes();
		int size = nodes.getLength();
		for (int i = 0; i < size; ++i) {

			Node node = nodes.item(i);

			String nname = node.getNodeName();

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;// text nodes and so on...

			if (nname.equals("str")) {

				Node textnode = node.getChildNodes().item(0);

				Errors._assert(textnode.getNodeType() == Node.TEXT_NODE);

				String text = textnode.getNodeValue().trim();

				try {
					String value = answerString.substring(0, text.length());

					if (!value.equals(text)) {

						System.err.println("value: " + value);
						System.err.println("does not equals text: " + text);
						System.err.println("i: " + i);
						System.err.println("modified answerString: "
								+ answerString);
						System.err.println("complete_answer_string: "
								+ (complete_answer_string));
						throw new CorruptStringException(answerString);
					}

					answerString = answerString.substring(text.length());

				} catch (StringIndexOutOfBoundsException exc) {
					throw new RuntimeException("text: " + text
							+ ", answer string: " + answerString);
				}
			}

			else if (nname.equals("var")) {

				NamedNodeMap nnm = node.getAttributes();

				String varname = nnm.getNamedItem("name").getNodeValue();
				if (varname == null) {
					throw new NullPointerException();
				}

				String strlen = nnm.getNamedItem("strlen").getNodeValue();
				int slen = Integer.parseInt(strlen);

				String value;
				try {
					value = answerString.substring(0, slen);

					answerString = answerString.substring(slen);

				} catch (StringIndexOutOfBoundsException exc) {

					System.err.println("complete answer string: "+i_completeAnswerString);
					System.err.println("answerString: "+answerString);
					System.err.println("slen: "+slen);
					exc.printStackTrace();

					throw new HMCException_ConnectionFailure(
							Localizer.localize("@STR_CorruptAnswer"));
				}

				Errors._assert(!vars.containsKey(varname));

				vars.put(varname, new Var(varname, value));
			}

			else if (nname.equals("comprehensive_var")) {

				NamedNodeMap nnm = node.getAttributes();

				String varname = nnm.getNamedItem("name").getNodeValue();

				Node node_regex = nnm.getNamedItem("regex");

				String regex;
				if (node_regex != null) {
					regex = node_regex.getNodeValue();
				} else {
					regex = "";
				}

				String value;
				if (regex.length() > 0) {

					Pattern pattern;
					pattern = (Pattern) m_hashRegex.get(regex);
					if (pattern == null) {
						pattern = Pattern.compile(regex);
						m_hashRegex.put(regex, pattern);
					}

					final Matcher matcher = pattern.matcher(answerString);

					if (!matcher.lookingAt()) {
						throw new RuntimeException("regex '" + pattern.pattern()
								+ "' doesn't match '" + answerString + "'");
					}
					int end = matcher.end();

					value = answerString.substring(0, end);

					answerString = answerString.substring(end);
				} else {
					value = answerString;
					answerString = "";
				}

				Errors._assert(!vars.containsKey(varname));

				vars.put(varname, new Var(varname, value));
			}

			else {
				throw new HMCException_ConnectionFailure("invalid node: "
						+ nname);
			}
		}

		return vars;
	}

	/**
	 * function: format
	 * 
	 * <code>String cmd = RS232Formatter.format(arg);</code>
	 */
	public String format(String text) throws HMCException_ConnectionFailure {

		Node prefixNode = (m_sendPrefixNode != null) ? m_sendPrefixNode
				: m_prefixNode;
		Node postfixNode = (m_sendPostfixNode != null) ? m_sendPostfixNode
				: m_postfixNode;

		Visitor prefix_visitor = new SingleVisitor(prefixNode);
		Visitor postfix_visitor = new SingleVisitor(postfixNode);

		Visitor visitor = prefix_visitor;

		boolean checksumRange = false;

		Node checksum_seed_node = Helper.get_first(prefixNode.getChildNodes(),
				"checksum_seed");
		int initialChecksumValue = (checksum_seed_node == null) ? 0 : Integer
				.parseInt(checksum_seed_node.getNodeValue());

		Checksum checksum = new SimpleChecksum_XOR(initialChecksumValue);

		StringBuilder command = new StringBuilder();

		for (;;) {

			Node node = visitor.next();

			// the text goes between prefix and postfix
			if (node == null) {
				if (visitor == prefix_visitor) {
					visitor = postfix_visitor;

					command.append(text);
					if (checksumRange) {

						int size = text.length();
						for (int i = 0; i < size; ++i) {

							char c = text.charAt(i);

							checksum.processCharacter(c);
						}
					}

					continue;
				} else {
					return command.toString();
				}
			}

			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			String node_name = node.getNodeName();
			if (node_name.equals("str")) {

				NodeList nl = node.getChildNodes();
				Node textnode = nl.item(0);

				Errors._assert(textnode.getNodeType() == Node.TEXT_NODE);

				String s = textnode.getNodeValue().trim();

				command.append(s);
				if (checksumRange) {

					int size = s.length();
					for (int i = 0; i < size; ++i) {

						char c = s.charAt(i);

						checksum.processCharacter(c);
					}
				}
			} else if (node_name.equals("stx")) {
				command.append('\2');
				if (checksumRange) {
					checksum.processCharacter('\u0002');
				}
			} else if (node_name.equals("etx")) {
				command.append('\u0003');
				if (checksumRange) {
					checksum.processCharacter('\u0003');
				}
			} else if (node_name.equals("eot")) {
				command.append('\u0004');
				if (checksumRange) {
					checksum.processCharacter('\u0004');
				}
			} else if (node_name.equals("cr")) {
				command.append('\r');
				if (checksumRange) {
					checksum.processCharacter('\r');
				}
			} else if (node_name.equals("lf")) {
				command.append('\n');
				if (checksumRange) {
					checksum.processCharacter('\n');
				}
			} else if (node_name.equals("ascii")) {
				int code = Integer.parseInt(node.getAttributes().getNamedItem(
						"code").getNodeValue());
				command.append((char) code);
				if (checksumRange) {
					checksum.processCharacter((char) code);
				}
			} else if (node_name.equals("checksum_range_start")) {
				checksumRange = true;
			} else if (node_name.equals("checksum_range_end")) {
				checksumRange = false;
			} else if (node_name.equals("checksum")) {
				if (checksumRange) {
					throw new RuntimeException(
							"checksum output within checksum range not supported");
				}
				command.append(Helper.two_digits_hex(checksum.getResult()));
			} else if (node_name.equals("device_id")) {

				int size = m_deviceID.length();
				for (int i = 0; i < size; ++i) {

					char c = m_deviceID.charAt(i);

					command.append(c);
					if (checksumRange) {
						checksum.processCharacter(c);
					}
				}
			} else {
				throw new RuntimeException(
						"unsupported node in format: " + node_name);
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Nested Class: DefaultVisitor
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * class: DefaultVisitor
	 */
	private final class DefaultVisitor implements Visitor {

		final Node mainNode;

		final Node prefixNode;

		final Node postfixNode;

		Node nodeNow;

		int index;

		int size;

		NodeList nol;

		/**
		 * constructor
		 * 
		 * @param i_mainNode
		 * @param i_prefixNode
		 * @param i_postfixNode
		 */
		DefaultVisitor(Node i_mainNode, Node i_prefixNode, Node i_postfixNode) {
			mainNode = i_mainNode;
			prefixNode = i_prefixNode;
			postfixNode = i_postfixNode;

			init(prefixNode);
			index = -1;
		}

		/**
		 * function: init
		 * 
		 * @param node
		 */
		private void init(Node node) {

			nodeNow = node;
			nol = node.getChildNodes();
			size = nol.getLength();
			index = 0;
		}

		/**
		 * function: next
		 * 
		 * @return Node
		 */
		@Override
		public Node next() {

			++index;

			while (index >= size) {

				if (nodeNow == prefixNode) {
					init(mainNode);
					continue;
				} else if (nodeNow == mainNode) {
					init(postfixNode);
					continue;
				} else {
					return null;
				}
			}

			Node node = nol.item(index);

			if (node.getNodeType() == Node.ELEMENT_NODE) {

				return node;
			} else {

				return next();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Nested Class: RawVisitor
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * class: RawVisitor
	 */
	private final class RawVisitor implements Visitor {

		final NodeList nol;

		int index;

		int size;

		/**
		 * constructor
		 * 
		 * @param i_mainNode
		 */
		RawVisitor(Node i_mainNode) {

			nol = i_mainNode.getChildNodes();
			size = nol.getLength();

			index = -1;
		}

		/**
		 * function: next
		 * 
		 * @return Node
		 */
		@Override
		public Node next() {

			++index;
			if (index >= size) {
				index = size;
				return null;
			} else {
				Node node = nol.item(index);

				if (node.getNodeType() == Node.ELEMENT_NODE) {
					return node;
				} else {
					return next();
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Nested Class: SingleVisitor
	// ///////////////////////////////////////////////////////////////////////////

	/**
	 * class: SingleVisitor
	 */

	// TODO this is code duplication (see DefaultVisitor)
	private final class SingleVisitor implements Visitor {

		final Node node;

		Node nodeNow;

		int index;

		int size;

		NodeList nol;

		/**
		 * constructor
		 * 
		 * @param i_node
		 */
		SingleVisitor(Node i_node) {
			node = i_node;

			init(node);
		}

		/**
		 * function: init
		 * 
		 * @param node
		 */
		private void init(Node node) {

			nodeNow = node;
			nol = node.getChildNodes();
			size = nol.getLength();
			index = -1;
		}

		/**
		 * function: next
		 * 
		 * @see at.ixtenia.hmc.drivers.hopf_string.RS232Formatter.Visitor#next()
		 * @return Node
		 */
		@Override
		public Node next() {

			++index;

			if (index >= size) {
				return null;
			} else {
				Node n = nol.item(index);

				if (n.getNodeType() == Node.ELEMENT_NODE) {
					return n;
				} else {
					return next();
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Nested Interface: Checksum
	// ///////////////////////////////////////////////////////////////////////////

    /**
     * interface: Checksum
     *
     * checksum-algorithm, fed character by character via
     * {@link #processCharacter(char c)}
     */
	private interface Checksum {

        /**
         * bytewise computation of checksum until {@link #getResult()} called.
         *
         * @param c
         */
			public void processCharacter(final char c);

            /**
             * result of {@link #processCharacter(char c)}
             *
             * @return result as int
             */
			public int getResult();
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Inner Class: SimpleChecksum
	// ///////////////////////////////////////////////////////////////////////////

    /**
     * class: SimpleChecksum
     */
	private abstract class SimpleChecksum implements Checksum {

        protected int m_result;

        /**
         * constructor
         *
         * @param i_initialValue
         */
        protected SimpleChecksum(final int i_initialValue) {
            this.m_result = i_initialValue;
        }

        /**
		 * function: getResult
		 * 
		 * @return int
		 */
        public int getResult() {
			return this.m_result;
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Inner Class: SimpleChecksum_XOR
	// ///////////////////////////////////////////////////////////////////////////

    /**
     * class: SimpleChecksum_XOR
     */
	private final class SimpleChecksum_XOR extends SimpleChecksum {

		/**
		 * constructor
		 * 
		 * @param i_initialValue
		 */
        SimpleChecksum_XOR(final int i_initialValue)
        {
            super(i_initialValue);
        }

		/**
		 * function: processCharacter
		 * 
		 * @see at.ixtenia.hmc.drivers.hopf_string.RS232Formatter.Checksum#processCharacter(char)
		 * @param c
		 */
		@Override
		final public void processCharacter(final char c)
        {
            this.m_result = this.m_result ^ ((byte) c);
		}
	}

	// ///////////////////////////////////////////////////////////////////////////
	// Nested Interface: Visitor
	// ///////////////////////////////////////////////////////////////////////////

    /**
     * This interface is used to traverse an xml tree in an ordered way
     *
     */
	private interface Visitor {

        /**
		 * function: next
		 * 
		 * @return Node
		 */
			public Node next();
	}

	/**
	 * getNextAnswer
	 * 
	 * <code>get the next Answer from the StringConnection</code>
	 * 
	 * @return String
	 */
	public String getNextAnswer() {
		StringConnection.Answer answer = m_stringConnection.getNextAnswer();

		if (answer != null) {
			return answer.text;
		}
		return null;
	}

	/**
	 * function: setDeviceID
	 * 
	 * @param i_deviceID
	 */
	void setDeviceID(String i_deviceID) {
		m_deviceID = i_deviceID;
	}

	/**
	 * function: getDeviceID
	 * 
	 * @return String
	 */
	String getDeviceID() {
		return m_deviceID;
	}

	/**
	 * function: setStringChecker
	 * 
	 * <code>set the given StringChecker</code>
	 * 
	 * @param i_stringChecker
	 *            the StringChecker
	 */
	public void setStringChecker(StringChecker i_stringChecker) {
		m_stringChecker = i_stringChecker;
	}

	void unlockNextString(boolean is_set_operation)
			throws HMCException_ConnectionFailure {
		if (m_unlockAgent != null) {
			m_unlockAgent.unlockNextString(is_set_operation);
		}
	}

	/**
	 * function: getTimeout
	 * 
	 * <code>get the timeout in milliseconds.</code>
	 * 
	 * @return int
	 */
	public final int getTimeout() {
		return m_timeout;
	}

	/**
	 * function: setTimeout
	 * 
	 * <code>set the timeout in milliseconds.</code>
	 * 
	 * @param i_timeout
	 *            the timeout
	 */
	public final void setTimeout(int i_timeout) {
		m_timeout = i_timeout;
	}

	/**
	 * function: getMaxFails
	 * 
	 * <code>get the maximum number of fails before an
	 * HMCException_ConnectionFailure is thrown.</code>
	 * 
	 * @return int
	 */
	public final int getMaxFails() {
		return m_maxFails;
	}

	/**
	 * function: setMaxFails
	 * 
	 * <code>set the maximum number of fails before an
	 * HMCException_ConnectionFailure is thrown.</code>
	 * 
	 * @param i_maxFails
	 *            the max number of fails
	 */
	public final void setMaxFails(int i_maxFails) {
		m_maxFails = i_maxFails;
	}

	/**
	 * interface: UnlockAgent
	 */
	public interface UnlockAgent {

		public void unlockNextString(boolean is_set_operation)
				throws HMCException_ConnectionFailure;
	}
}
