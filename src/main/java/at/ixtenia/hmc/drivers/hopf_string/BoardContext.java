package at.ixtenia.hmc.drivers.hopf_string;

import at.ixtenia.hmc.XMLContext;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/** 
 * This is a XMLContext, where the <I> get </I>
 * and the <I> set </I> are performed over a 
 * string connection.
 * <P> The XML internal representation has a node
 * <pre>
 * <send> ... </send>
 * </pre>
 * where the elements are const strings and variable strings (placeholders):
 * <pre>
 * <send>
 *     <str> @A </str>
 *     <var name="strVar" strlen="5"/>
 *     <str> SOME TEXT </str>
 *     <var name="fixstrVar" strlen="7"/>
 * </send>
 * </pre>
 * and a node
 * <pre>
 * <receive> ... </receive>
 * </pre>
 * where the elements in return are const strings and variable strings:
 * <pre>
 * <receive>
 *      <str> @@ </str>
 *      <var name="another_var" strlen="3"/>
 *      <str> XYZ </str>
 *      <var name="intVar" strlen="5"/>
 * </receive>
 * </pre>
 * The answer strings will be divided in substrings of the given
 * sizes. 
 * <P> Special: It may occur that a <B> variable length string </B>
 * needs to be received. In this case, the variable is put in the 
 * form of a <I> comprehensive var </I> node. In this case, the 
 * remaining answer string goes totally into this variable.
 * <pre>
 * <receive>
 *      <str> @@ </str>
 *      <var name="another_var" strlen="3"/>
 *      <str> XYZ </str>
 *      <comprehensive_var name="intVar"/>
 * </receive>
 * </pre>
 */

public final class BoardContext extends XMLContext {
    /** get the answer string (from set/get-send) */
    public String getAnswerString() {
	return m_answerString;
    }
    private String m_answerString;

    private final StringConnection m_connection;
    private final BoardID m_id;

    /** Create a context for a board connected over a string connection. */
    public BoardContext(String i_groupName, Node i_node, Node i_privateNode, StringConnection i_connection, BoardID i_id) {
	super(true, true, i_groupName, i_node, i_privateNode);
	m_connection = i_connection;
	m_id = i_id;
    } // BoardContext


    ////////////////////////////////////////////////////////////////////
    // i/o interface

    
    /* The <get> part of a context:
       <pre>
       <hw name="h1">
          <get name="g1">
	  <send> ... </send>
	  <receive> ... </receive>
	  </get>

	  <set name="s1">
	   <send> ... </send>
	   <receive> ... </receive>
	  </set>
       </hw>
       </pre>
       The send command is assembled from <I> m_get_nlist </I>,
       sent, and the response string is divided into single 
       variables.
       <P>
       Return the response value map.
       <P> 
       The first <I> send(/receive) </I>-tag-pair is used.
    */
    protected HashMap get() throws HMCException_ConnectionFailure {
	// Items 1 and 3 are taken as <send> and <receive>, which assumes whitespace text nodes at
	// indices 0, 2 and 4 around them; config without that whitespace would fail the assertions
	// below.
	int sz = m_get_nlist.getLength();
	if (sz < 2)
	    return new HashMap();

	Node node = m_get_nlist.item(1);
	_assert(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("send"), "node's type is 'elements node' and nmode's name is 'send'");
	
	// The raw answer is kept before parsing, so getAnswerString returns it even if the <receive>
	// step later throws.
	m_answerString = get_send(node);

	// With a <send> but no <receive>, the command is still sent and an empty map is returned.
	if (sz < 4)
	    return new HashMap();
	node = m_get_nlist.item(3);
	_assert(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("receive"), "node's type is 'elements node' and nmode's name is 'receive'");

	return receive(node, m_answerString);
    } // get
    

    /* Set the variables as defined in
       the <I> <set> </I> part of the XML config file.
       Return a HashMap ("String" => "Var") with
       the responses of the board (in the names of the
       variables).
    */
    protected HashMap set(HashMap vars_out) throws HMCException_ConnectionFailure {
	// Only the <set> list decides what is sent.
	int sz1 = m_set_nlist.getLength();
	if (sz1 < 2)
	    return new HashMap();
	
	Node node = m_set_nlist.item(1);
        _assert(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("send"), "node's type is 'elements node' and nmode's name is 'send'");

	m_answerString = set_send(node, vars_out);

	if (m_set_nlist.getLength() < 4)
	    return new HashMap();
	node = m_set_nlist.item(3);
        _assert(node.getNodeType() == Node.ELEMENT_NODE && node.getNodeName().equals("receive"), "node's type is 'elements node' and nmode's name is 'receive'");

	return receive(node, m_answerString);
    } // set
    

    /**
       Given a dom-tree node named <send>,
       assemble the command from its <str> children,
       send it and return the answer text.
    */
    String get_send(Node i_sendNode) throws HMCException_ConnectionFailure {
	NodeList nodes = i_sendNode.getChildNodes();
	int sz = nodes.getLength();
	if (sz == 0)
	    System.err.println("BoardContext: nothing to send. strange...");

	// Only <str> children are allowed here; a <var> under a <get> <send> fails the assertion,
	// because get has no values to insert.
	String command = "";
	for ( int i = 0 ; i<sz; i++ ) {
	    Node node = nodes.item(i);
	    if (node.getNodeType() == Node.ELEMENT_NODE) {
		_assert(node.getNodeName().equals("str"), "node's name is 'str'");
		NodeList nl = node.getChildNodes();
		// Exactly one text child is required, so a <str> holding a comment or entity split into
		// several nodes fails.
		_assert(nl.getLength() == 1, "nl.getLength() == 1");
		Node textnode = nl.item(0);
		_assert(textnode.getNodeType() == Node.TEXT_NODE, "textnode's type is 'text node'");
		// The text is not trimmed, so any spaces inside <str> are sent to the board as they are.
		String text = textnode.getNodeValue();
		command += text;
	    }
	} // for all subnodes

	try {
	    // Each request waits with a limit of 1200; a timeout becomes a connection failure carrying
	    // the "@STR_Timeout" key.
	    return m_connection.request(command, 1200).text;
	}
	catch ( StringConnection.TimeoutException exc ) {
	    throw new HMCException_ConnectionFailure("@STR_Timeout");
	}
    } // get_send

    /* Fill a hash with variables from the
    // response string according to the 
    // receive node. Here the answer string
    // is split into pieces and the fixed
    // parts are verified.
    //
    // Return: one Var per hash entry
    */
     HashMap receive(Node i_receiveNode, String answerString) throws HMCException_ConnectionFailure {
    	// Children are consumed left to right from the front of the answer, so their order must
    	// match the board's reply exactly.
    	HashMap vars = new HashMap();

    	NodeList nodes = i_receiveNode.getChildNodes();
    	int sz = nodes.getLength();
    	for ( int i = 0; i<sz; i++ ) {
    	    // get subnode (of <receive>)
    	    Node node = nodes.item(i);
    	    String nname = node.getNodeName();

            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (nname.equals("str")) {
                    Node textnode = node.getChildNodes().item(0);
        	    _assert(textnode.getNodeType() == Node.TEXT_NODE, "textnode.getNodeType() == Node.TEXT_NODE");

                        // this is a fixed string in the response which
                        // must be found in the answer string
                    String text = textnode.getNodeValue().trim();
                    try { 
                        // An answer shorter than the expected text raises
                        // StringIndexOutOfBoundsException, which is rethrown as a RuntimeException
                        // with both strings.
                        String _sub = answerString.substring(0, text.length());
                        if (!_sub.equals(text))
                            throw new RuntimeException ("\n\nerroneous fixed string in answer: "+answerString+", expected: "+text);
                        answerString = answerString.substring(text.length());
                    } catch ( StringIndexOutOfBoundsException exc ) {
                        throw new RuntimeException("text: "+text+", answer string: "+answerString);
                    }
                }
                else if (nname.equals("var")) {
                    NamedNodeMap nnm = node.getAttributes();
                    String varname = nnm.getNamedItem("name").getNodeValue();
                    String strlen = nnm.getNamedItem("strlen").getNodeValue();
                    // A missing name or strlen attribute gives a NullPointerException, and a
                    // non-numeric strlen gives NumberFormatException. For example, with strlen="3"
                    // and answer "abcXYZ", the value is "abc" and "XYZ" is left.
                    int slen = Integer.parseInt(strlen);
                        // extract substring
                    String value = answerString.substring(0, slen);
                    answerString = answerString.substring(slen);
                    
                    // Variable names must be unique within one <receive>; a duplicate fails the
                    // assertion instead of overwriting the first value.
                    _assert(!vars.containsKey(varname), "!vars.containsKey(varname)");
                    vars.put(varname, new Var(varname, value));
                }
                else if (nname.equals("comprehensive_var")) {
                    NamedNodeMap nnm = node.getAttributes();
                    String varname = nnm.getNamedItem("name").getNodeValue();
                        // the rest of the answer string
                    String value = answerString;
                    // Everything left is consumed, so any element after a comprehensive_var can
                    // only match an empty remainder.
                    answerString = "";
                        
                    _assert(!vars.containsKey(varname), "!vars.containsKey(varname)");
                    vars.put(varname, new Var(varname, value));
                }
                else
                    throw new HMCException_ConnectionFailure("invalid node: "+nname);
            } // only element nodes
    	} // for all child nodes of 'receive'
    
    	// Any answer text left after the last child is ignored, not reported.
    	return vars;
    } // receive
    
    
    // assemble a string command for the send 
    // node <send>

    /**
       Read the string from the 'send'
       node of the xml file and insert
       the values for the variables. Extracting
       the string command out of the sending
       xml tag.
    <P> Note that the client/user of 'BoardContext'
       is responsible to have stored the values
       for his/her variables in the 'vars_out' 
       parameter. All variables defined in the
       'send-node' are compulsory here!
    
    <P> Return: the answer text to the command.
    <P> Throws: See the error messages.	
    */
    String set_send(Node i_sendNode, HashMap vars_out) throws HMCException_ConnectionFailure {
	NodeList nodes = i_sendNode.getChildNodes();
	int sz = nodes.getLength();
	if (sz == 0)
	    System.err.println("BardContext: nothing to send. strange...");
	
	String command = "";
	for ( int i = 0 ; i<sz; i++ ) {
	    Node node = nodes.item(i);
	    
	    // skip what is not an element node
	    if (node.getNodeType() != Node.ELEMENT_NODE)
		continue;
	    
	    if (node.getNodeName().equals("str")) {
		NodeList nl = node.getChildNodes();
		_assert(nl.getLength() == 1, "nl.getLength() == 1");
		Node textnode = nl.item(0);
		_assert(textnode.getNodeType() == Node.TEXT_NODE, "textnode.getNodeType() == Node.TEXT_NODE");
		String text = textnode.getNodeValue();
		command += text;
	    }
	    else if (node.getNodeName().equals("var")) {
		NamedNodeMap nnm = node.getAttributes();
		String varname = nnm.getNamedItem("name").getNodeValue();
		String strlen = nnm.getNamedItem("strlen").getNodeValue();
		int slen = Integer.parseInt(strlen);
		
		// the value to insert is taken from vars_out
		Var var = (Var) vars_out.get(varname);
		// Every <var> in the send node must have an entry in vars_out; a missing one is a
		// RuntimeException, not a connection failure.
		if (var == null)
		    throw new RuntimeException ("unknown varname in set_send: " + varname);
		
		String value = var.value;
		// The trimmed length is what is checked, but the untrimmed value is what gets sent, so
		// padding spaces count against strlen only after trimming.
		String s = value.trim();
		if (s.length() != slen)
		    System.err.println("BoardContext: length of string \""+s+"\" != "+slen);
		
		
		// A length mismatch is reported on stderr first and then fails the assertion, so a
		// wrong-length value never reaches the board through this path.
		_assert(s.length() == slen, "s.length() == slen");
		command += value;
	    } // if
	} // for all subnodes
	
	try {
	    return m_connection.request(command, 1200).text;
	}
	catch( StringConnection.TimeoutException exc ) {
	    throw new HMCException_ConnectionFailure("@STR_Timeout");
	}
    } // set_send	
    
} // BoardContext
