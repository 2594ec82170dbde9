/*
 * Reads a `<context>` XML element that describes one device context and turns its attrib, label
 * and bitmap-context children into attribute containers and managers. The constructor parses the
 * name, readonly and auto_update settings and queues the child nodes; init() must then be called
 * once to build the managers, and update events are ignored until it has run. refreshImpl() takes
 * a variable map from the subclass's get() and hands each attribute's `<get_values>` arguments to
 * its manager. performCommit() does the reverse: it collects each manager's values through the
 * `<set_values>` layout, sends them to set(), commits writable bitmap subcontexts, and feeds any
 * returned variables back in. The queued node list, in document order, drives building, refreshing
 * and committing alike.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.drivers.hopf_string.Var;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.errors.HMCException_CommitFailed;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Subclasses supply get() and set(), which exchange maps from variable name to Var with the
 * device; this class only maps those variables to and from attribute managers, following the XML
 * description.
 */
public abstract class XMLContext
 extends Context
{

	/**
	 * interface and access methods for special handling of device answers
	 * according to error conditions
	 */
	public class XMLContextErrorStringDetector
	{
		/**
		 * Delegate supplied through setErrorStringDetector; the wrapper always passes the
		 * enclosing context as the first argument.
		 */
		private final ErrorStringDetector detector;
		
		XMLContextErrorStringDetector( ErrorStringDetector i_detector )
		{
			detector = i_detector;
		}
		
		/**
		 * checks wether the answer of the engine indicates that we're dealing with an error
		 * condition according to the defined error detector
		 * @param answer: the answer of the engine, received for an invalid request
		 * @return true if the answer is interpreted as an error by the given error detector
		 */
		public final boolean isErrorString( String answer )
		{
			// XMLContext.this binds the outer instance, so callers only need to hand over the
			// device answer.
			return detector.isErrorString( XMLContext.this, answer );
		}
	}

	/**
	 * Receives the context along with the answer, so one detector implementation can serve several
	 * contexts.
	 */
	public interface ErrorStringDetector
	{
		boolean isErrorString( XMLContext i_context, String i_answer );
	}

	/**
	 * interface and access method for special handling of device answers according
	 * to corrupt strings received from the underlying device
	 */
	public interface CorruptStringHandler
	{
		/**
		 * returns a fallback answer for a context if a request with corrupt answer
		 * received from the underlying device cannot be retried or for any reason
		 * may not be retried
		 * @param i_context: the context for which the request is performed
		 * @return a fallback answer for the request
		 */
		String getFallbackAnswer( XMLContext i_context );
	}

	/**
	 * contextName comes from the element's 'name' attribute; groupName is supplied by the caller.
	 */
	public final String  groupName, contextName;
	public final boolean manual_commit_mode, readonly, is_basic_context;
	/**
	 * True only when auto_update is a number from 10 to 3600000 and the context is both readonly
	 * and basic; the interval is in milliseconds and is 0 when the setting is 'off'.
	 */
	public final boolean auto_update;
	public final int     auto_update_interval;
    /**
     * m_nodesAttrib keeps attrib, label and bitmap-context nodes in document order, and build, set
     * and get all walk it in that order. m_attribs holds proxies in display order, including
     * labels and attributes merged in from bitmap subcontexts.
     */
    protected ArrayList m_nodesAttrib = new ArrayList(), m_attribs = new ArrayList();
    /**
     * Name lookup for getAttrib; labels are never entered here.
     */
    protected HashMap m_attribsByName = new HashMap();
    /**
     * Stays null until build_attribs runs; the asserts in init and build_attribs use this to
     * reject a second initialisation.
     */
    protected HashMap m_attribManagers = null;
    /**
     * BitmapContext instances built from nested bitmap contexts; performCommit commits them after
     * the parent's own set().
     */
    private ArrayList m_subcontexts = new ArrayList();
	/**
	 * Children of `<get>` and, for writable contexts only, of `<set>`; m_set_nlist is null when
	 * the context is readonly.
	 */
	protected final NodeList
     m_get_nlist, m_set_nlist;
    /**
     * Passed unchanged to every BitmapContext that is created in build_attrib.
     */
    protected final Node m_privateNode;
    protected boolean m_initialized = false;
    /**
     * Incremented only in create_label.
     */
    private int num_labels = 0;
    protected XMLContextErrorStringDetector m_errorStringDetector;
    protected CorruptStringHandler m_corruptStringHandler; 

    public
    XMLContext( boolean i_manual_commit_mode,
                boolean i_is_basic_context,
                String  i_groupName,
                Node    i_node,
		        Node    i_privateNode )
    {
        manual_commit_mode = i_manual_commit_mode;
        is_basic_context  = i_is_basic_context;
        groupName = i_groupName;
        m_privateNode = i_privateNode;
		// Errors._assert fails unless the node is an element named exactly 'context'.
		_assert( i_node.getNodeName().equals( "context" ) && i_node.getNodeType() == Node.ELEMENT_NODE,
			"node name is 'context' and node type is 'element node'" );
		final NamedNodeMap nnm = i_node.getAttributes();
		final Node node_cname    = nnm.getNamedItem( "name" );
		contextName = node_cname.getNodeValue();
		_assert( contextName != null, "contextName != null" );
	    final Node node_readonly = nnm.getNamedItem( "readonly" );
	    final String sreadonly = node_readonly.getNodeValue();
		// Exact lowercase match only, so for example 'Yes' is rejected with a ContextException.
		if( sreadonly.equals( "yes" ) )
		{
		    readonly = true;
		}
		else if( sreadonly.equals( "no" ) )
		{
		    readonly = false;
		}
		else
		{
		    throw new ContextException( "illegal value for 'readonly': " + sreadonly + ", only 'yes' and 'no' are allowed." );
		}
        final Node node_auto_update = nnm.getNamedItem( "auto_update" );
		final String sauto_update = node_auto_update.getNodeValue();
		if( sauto_update.equals( "off" ) )
		{
		    auto_update = false;
		    auto_update_interval = 0;
		}
		else
		{
		    try
		    {
		        final int i = Integer.parseInt( sauto_update );
		        // Out-of-range values are routed through the same NumberFormatException as
		        // unparsable ones, so '5', '3600001' and 'abc' all produce the same message; '10'
		        // and '3600000' are accepted.
		        if( i < 10 || i > 3600000 )
		        {
		            throw new NumberFormatException();
		        }
		        // A valid number on a writable or non-basic context throws a ContextException,
		        // which is not a NumberFormatException, so it escapes the catch below with its own
		        // message.
		        if( readonly && is_basic_context )
		        {
		            auto_update = true;
		            auto_update_interval = i;
		        }
		        else
		        {
		            throw new ContextException( "auto_update is only permitted on readonly basic contexts" );
		        }
		    }
		    catch( NumberFormatException exc )
		    {
		        throw new ContextException( "the value of auto_update must be either 'off' or a positive whole number, min. 10, max. 3600000 (an hour), in milliseconds" );
		    }
		}
		final NodeList nol = i_node.getChildNodes();
	    // first_node throws if there is no `<get>` element, so every context needs one; writable
	    // contexts also need a `<set>` element.
	    final Node get_node = first_node( nol, "get", Node.ELEMENT_NODE );
	    m_get_nlist = get_node.getChildNodes();
	    if( !readonly )
	    {
		    final Node set_node = first_node( nol, "set", Node.ELEMENT_NODE );
		    m_set_nlist = set_node.getChildNodes();
	    }
	    else
	    {
	        m_set_nlist = null;
	    }
		// Only direct children are scanned; the nested `get_values` and `set_values` nodes are
		// read later by set_attrib and get_attrib.
		int size = nol.getLength();
		for( int i=0; i<size; i++ )
		{
			Node n = nol.item( i );
			if( n.getNodeType() == Node.ELEMENT_NODE )
			{
				String node_name = n.getNodeName();
				if( node_name.equals( "attrib" ) || node_name.equals( "label" ) )
				{
					m_nodesAttrib.add( n );
						// build will be done during init ( build_attribs() ).
				}
				else
				if( node_name.equals( "context" ) )
				{
				    // Nested contexts must have type 'bitmap'; they are queued like attribs and
				    // become BitmapContext instances in build_attrib.
				    final NamedNodeMap attribs = n.getAttributes();
				    final Node attrib_type_node = attribs.getNamedItem( "type" );
				    final String attrib_type = attrib_type_node.getNodeValue();
				    _assert( attrib_type.equals( "bitmap" ), "attrib 'type' has value 'bitmap'" );
				    m_nodesAttrib.add( n );
				}
			}
		}
    }

    @Override
	public List
    getAttribs()
    {
        // ArrayList.clone is a shallow copy, so callers can reorder or drop entries without
        // affecting this context, while the proxies themselves are shared.
        return (List)m_attribs.clone();
    }
    public AttributeContainer.Proxy
    getAttrib( String i_name )
    {
        // Holds only 'attrib' entries and those merged from bitmap subcontexts, so asking for a
        // label or for a bitmap context's own name throws.
        AttributeContainer.Proxy acont = (AttributeContainer.Proxy)m_attribsByName.get( i_name );
        if( acont == null )
        {
            throw new ContextException( "no attrib of name " + i_name + " in context " + contextName );
        }
        return acont;
    }

    @Override
	public void
    updated( UpdateEvent evt )
    {
        // Events arriving before init are dropped, because the attribute managers do not exist
        // yet.
        if( m_initialized )
		{
		    super.updated( evt );
		}
    }

    @Override
	protected void
    refreshImpl()
     throws HMCException_ConnectionFailure
    {
        final HashMap vars = get();
        try
        {
            set_attribs( vars );
        }
        catch( RuntimeException exc )
        {
            // On failure, every variable from get() is dumped to stderr and the original exception
            // is rethrown unchanged.
            System.err.println( "RuntimeException in set_attribs, context " + getGroupName() + '.' + getName() + " - vars:\n" );
            for( Iterator i=vars.keySet().iterator(); i.hasNext(); )
            {
                final Object key = i.next();
                System.err.println( "\t" + key + ": " + vars.get( key ) + '\n' );
			}
	        throw exc;
        }
    }

    @Override
	protected boolean
    performCommit()
     throws
     HMCException_ConnectionFailure,
     HMCException_CommitFailed
    {
        // Readonly or clean contexts report success without any device I/O; a dirty context that
        // is not initialised reports failure and stays dirty.
        if( readonly )
            return true;
        if( !m_dirtyFlag )
            return true;
        if( !m_initialized )
            return false;
        // Values flow from the managers into Vars (get_attribs), then out to the device (set),
        // which may return further variables.
        HashMap vars_out = get_attribs();
        final HashMap vars_in = set( vars_out );
	    boolean success = true;
	    // A failing subcontext is logged but the loop continues, so every writable subcontext is
	    // still attempted.
	    for( int i=0, size = m_subcontexts.size(); i<size; i++ )
	    {
	        final Context c = (Context)m_subcontexts.get( i );
	        if( !c.isReadonly() )
	        {
		        if( !c.commit() )
		        {
		            System.err.println( "(subcontext " + c.getName() + " of context " + contextName + ")" );
		            success = false;
		        }
	        }
	    }
        // Returned variables are applied exactly as a refresh would apply them; a null or empty
        // map is skipped.
        if( vars_in != null && vars_in.size() > 0 )
        {
		    set_attribs( vars_in );
	    }
	    // The dirty flag is cleared only if all subcontexts succeeded, so a later commit repeats
	    // the whole sequence.
	    if( success )
	        m_dirtyFlag = false;
	    return success;
    }

    protected abstract HashMap
    get()
     throws HMCException_ConnectionFailure;

    /**
     * @returns		null or an empty set, or a set of variables which are to be
     * 				set additionally after the commit.
     */
    protected abstract HashMap
    set( HashMap i_vars )
     throws HMCException_ConnectionFailure;

	/**
	 * Must be called exactly once after construction. A connection failure while initialising a
	 * bitmap subcontext reaches the caller wrapped in a RuntimeException rather than as the
	 * declared exception.
	 */
	public void init()
	 throws HMCException_ConnectionFailure
	{
        _assert( m_attribManagers == null, "m_attribManagers == null" );
        build_attribs();
        m_initialized = true;
	}

    private void
    build_attribs()
    {
        _assert( m_attribManagers == null, "m_attribManagers == null" );
        // Labels get no manager; every other queued node gets exactly one, keyed by its name.
        m_attribManagers = new HashMap();
	    for( int i=0, size = m_nodesAttrib.size(); i<size; i++ )
		{
			Node node = (Node)m_nodesAttrib.get( i );
			if( node.getNodeName().equals( "label" ) )
				create_label( node );
			else
				build_attrib( node );
		}
    }

    private void
    create_label( Node node )
    {
        num_labels ++;
		// The text comes from the first child node, so `<label>Status</label>` yields a read-only
		// string entry 'Status'; it is added only to m_attribs.
		String text = node.getFirstChild().getNodeValue();
		AttributeContainer acont =
		    new AttributeContainer(
			    groupName, text, "label", "", "", true, new StringData( text ) );
		m_attribs.add( acont.getProxy() );
    }

    private void
    build_attrib( Node i_attribNode )
    {
        // All five attributes are required, even for bitmap context nodes.
        Map<String, String> attribs = attribs( i_attribNode );
		String att_name   = attribs.get( "name" );
		String att_type   = attribs.get( "type" );
		String att_format = attribs.get( "format" );
		String att_range  = attribs.get( "range" );
		String str_readonly = attribs.get( "readonly" );
		if( att_name == null || att_type == null || att_format == null || att_range == null || str_readonly == null )
		{
		    throw new RuntimeException( String.format( "null attribute found in group %s, context %s: att_name == \"%s\", att_type == \"%s\", att_format == \"%s\", att_range == \"%s\", str_readonly == \"%s\"", this.groupName, this.contextName, att_name, att_type, att_format, att_range, str_readonly ) );
		}
		boolean att_readonly;
		if( str_readonly.equals( "yes" ) )
		{
		    att_readonly = true;
		}
		else if( str_readonly.equals( "no" ) )
		{
		    att_readonly = false;
		}
		else
		{
		    throw new ContextException( "illegal value for 'readonly': " + str_readonly + ", only 'yes' and 'no' are allowed." );
		}
		// A readonly context may not contain a writable attribute.
		if( this.readonly && !att_readonly )
		{
		    throw new ContextException( "A non-readonly attrib (" + att_name + ")"
		     + "was found within the readonly context " + this.contextName );
		}
		// A bitmap context node is treated as a single string attribute with an empty range; its
		// own children become separate attributes inside the BitmapContext.
		if( i_attribNode.getNodeName().equals( "context" ) )
		{
			att_type = "string";
			att_range = "";
		} else {
			_assert( i_attribNode.getNodeName().equals( "attrib" ), "node name is 'attrib'" );
			att_range = attribs.get( "range" );
			if( att_range == null )
			{
				throw new RuntimeException( String.format( "att_range is null in group %s, context %s: att_name == \"%s\", att_type == \"%s\", att_format == \"%s\", att_range == \"%s\", str_readonly == \"%s\"", this.groupName, this.contextName, att_name, att_type, att_format, att_range, str_readonly ) );
			}
		}
	    // The data object is chosen by type, then wrapped in a container whose manager is owned by
	    // this context; a duplicate name fails the assert below.
	    final DataObject dob = AttributeManager.createDataObject( att_type );
	    final AttributeContainer acont = new AttributeContainer( groupName, att_name, att_type, att_format, att_range, att_readonly, dob );
	    final AttributeManager man = AttributeManager.createManager( (AttributeContainer.Proxy)acont.getProxy(), this );
	    _assert( !m_attribManagers.containsKey( att_name ), "!m_attribManagers.containsKey(att_name), att_name: " + att_name + ", context " + this.getName() + ", group " + this.getGroupName() );
	    m_attribManagers.put( att_name, man );
	    // Only an attrib node exposes its own container. For a bitmap context, the container's
	    // string proxy is handed to the BitmapContext, and that context's attributes are exposed
	    // instead.
	    if( i_attribNode.getNodeName().equals( "attrib" ) )
	    {
			m_attribs.add( acont.getProxy() );
			m_attribsByName.put( acont.metaData.name, acont.getProxy() );
	    }
	    else
	    {
	        if( i_attribNode.getNodeName().equals( "context" )
	         && i_attribNode.getAttributes().getNamedItem( "type" ).getNodeValue().equals( "bitmap" ) )
	        {
	            StringData.Proxy sdata = (StringData.Proxy)acont.aquireDataProxy();
			    BitmapContext bmc = new BitmapContext( groupName, i_attribNode, m_privateNode, sdata );
			    try
			    {
			        // On failure, the error is printed and shown in a dialog, then rethrown
			        // wrapped, which aborts the whole build.
			        bmc.init();
			    }
			    catch( HMCException_ConnectionFailure exc )
			    {
			        exc.printStackTrace();
			        ErrorDialog.show( exc.getError() );
			        throw new RuntimeException( exc );
			    }
			    // Placed after bmc.init() because the subcontext's lists are filled only then.
			    m_attribs.addAll( bmc.m_attribs );
				m_attribsByName.putAll( bmc.m_attribsByName );
			    m_subcontexts.add( bmc );
	        }
	        else
	        {
		        Errors.error( "unsupported node: " + i_attribNode.toString() );
		    }
	    }
    }

    protected void
    set_attribs( HashMap vars )
    {
	    // Labels are skipped; bitmap context nodes also pass through set_attrib and use their own
	    // `<get_values>`.
	    for( int i=0, size = m_nodesAttrib.size(); i<size; i++ )
		{
			final Node node = (Node)m_nodesAttrib.get( i );
			if( !node.getNodeName().equals( "label" ) )
				set_attrib( node, vars );
		}
    }

    protected void
    set_attrib( Node i_attribNode, HashMap vars )
    {
		final NamedNodeMap attrib_nnm = i_attribNode.getAttributes();
		final String name = attrib_nnm.getNamedItem( "name" ).getNodeValue();
		attrib_nnm.getNamedItem( "type" ).getNodeValue();
		// The manager was registered under this name in build_attrib; a missing entry means init
		// has not run.
		final AttributeManager man = (AttributeManager)m_attribManagers.get( name );
	    if( man == null )
	            throw new ContextException( "No sush attribute manager: " + name );
		final NodeList nodes = i_attribNode.getChildNodes();
		// The element children of `<get_values>` become, in order, the string arguments passed to
		// the manager.
		final Node nget = Helper.get_first( nodes, "get_values" );
		if( nget == null )
			throw new RuntimeException( "missing <get_values> node in <attrib> " + i_attribNode.getAttributes().getNamedItem( "name" ).getNodeValue() + ", context " + this.contextName );
		_assert( nget.getNodeType() == Node.ELEMENT_NODE, "nget.getNodeType() == Node.ELEMENT_NODE" );
		final ArrayList args = new ArrayList();
		final NodeList nol = nget.getChildNodes(); // get the value nodes
		for( int i=0, size = nol.getLength(); i<size; i++ )
		{
		    final Node n = nol.item( i );
		    if( n.getNodeType() == Node.ELEMENT_NODE )
		    {
		        final String node_name = n.getNodeName();
		            // a value node
		        if( node_name.equals( "value" ) )
		        {
		            final NamedNodeMap nnm = n.getAttributes();
		            final String varname = nnm.getNamedItem( "varname" ).getNodeValue();
		            final Var var = (Var)vars.get( varname );
		            if( var == null )
		            {
		                System.err.println( "unknown var: " + varname + ", known vars:" );
		                for( Iterator iter = vars.keySet().iterator(); iter.hasNext(); )
		                {
		                    String s = (String)iter.next();
		                    System.err.println( s );
		                } // end for
		                System.err.println( "==========" );
		            }
		            if( varname == null )
		                throw new RuntimeException( "varname is null, group " + this.groupName + ", context " + this.contextName + ", attrib " + name );
		            if( var == null )
		                throw new RuntimeException( "var is null: " + varname + ", group " + this.groupName + ", context " + this.contextName + ", attrib " + name );
		            _assert( varname.equals( var.name ), '"' + varname + "\".equals(var.name)" );
				    args.add( var.value );
				}
				else
				// a fixed (constant) value node
				if( node_name.equals( "value_fixed" ) )
				{
				    args.add( n.getFirstChild().getNodeValue().trim() );
				}
				else
				// a combination of other values
				if( node_name.equals( "combine" ) )
				{
				    final StringBuffer sb = new StringBuffer();
				    final NodeList nol_parts = n.getChildNodes();
				    for( int j=0, size_parts = nol_parts.getLength(); j<size_parts; j++ )
				    {
				        final Node node_part = nol_parts.item( j );
				        if( node_part.getNodeType() == Node.ELEMENT_NODE )
				        {
				            _assert( node_part.getNodeName().equals( "value_part" ), "node_part's name is 'value_part'" );
				            final NamedNodeMap nnm = node_part.getAttributes();
				            final String varname = nnm.getNamedItem( "varname" ).getNodeValue();
				            final int strlen = Integer.parseInt( nnm.getNamedItem( "strlen" ).getNodeValue() );
				            final Var var = (Var)vars.get( varname );
				            if( var == null )
				            {
				                System.out.println( "unknown var: " + varname + ", known vars:" );
				                for( Iterator iter = vars.keySet().iterator(); iter.hasNext(); )
				                {
				                    String s = (String)iter.next();
				                    System.out.println( s );
						        } // end for
				                System.out.println( "==========" );
				            }
				            _assert( var.name.equals( varname ), "var.name.equals(varname)" );
				            _assert( var.value.length() == strlen, "var.value.length() == strlen" );
				            sb.append( var.value );
				        }
				    }
				    args.add( sb.toString() );
				}
				else
				{
				    throw new RuntimeException( "not an allowed node name inside combine: " + node_name );
				}
		    }
		}
		try
		{
		    // On failure, the manager's metadata and state are printed before the exception is
		    // rethrown.
		    man.pass_vars( (String[])args.toArray( new String[ args.size() ] ) );
	    }
	    catch( RuntimeException exc )
	    {
	        System.err.println( "AttributeManager.pass_vars threw an Exception: " + exc );
	        AttributeContainer.MetaData meta = man.getMetaData();
	        System.err.println( meta.toString() );
	        System.err.println( man.toString() );
	        throw exc;
	    }
    }

    /**
     * Inverse of set_attribs: builds a name-to-Var map from the managers' current values, ready
     * for set().
     */
    protected HashMap
    get_attribs()
    {
		HashMap vars = new HashMap();
	    for( int i=0, size = m_nodesAttrib.size(); i<size; i++ )
		{
			final Node node = (Node)m_nodesAttrib.get( i );
			if( !node.getNodeName().equals( "label" ) )
				get_attrib( node, vars );
		}
		return vars;
    }

    protected void
    get_attrib( Node i_attribNode, HashMap vars )
    {
        if( i_attribNode.getNodeName().equals( "label" ) )
            return;
		final NamedNodeMap attrib_nnm = i_attribNode.getAttributes();
		final String name = attrib_nnm.getNamedItem( "name" ).getNodeValue();
		final String type = attrib_nnm.getNamedItem( "type" ).getNodeValue();
		final AttributeManager man = (AttributeManager)m_attribManagers.get( name );
		if( man == null )
		{
		    Errors.error( "attman not found, name: " + name + ", hashmap_len: " + m_attribManagers.size() );
		}
		final NodeList nodes = i_attribNode.getChildNodes();
		// Without `<set_values>`, a readonly attribute is skipped silently, while a writable one
		// fails.
		final Node nset = Helper.get_first( nodes, "set_values" );
		if( nset == null )
		{
		    if( man.getMetaData().readOnly )
		    {
		        return;
		    }
			throw new RuntimeException( "missing <set_values> node in <attrib> " + i_attribNode.getAttributes().getNamedItem( "name" ).getNodeValue() + ", context " + this.contextName );
	    }
		_assert( nset.getNodeType() == Node.ELEMENT_NODE, "nset.getNodeType() == Node.ELEMENT_NODE" );
		final NodeList nol = nset.getChildNodes(); // get value nodes
		// The array is consumed sequentially, with idx advancing once per 'value' or 'combine'
		// element, so its length must match the number of those elements.
		final String[] values = man.retrieve_vars();
		Var var;
		int idx = 0;
		for( int i=0, size = nol.getLength(); i<size; i++ )
		{
		    final Node n = nol.item( i );
		    if( n.getNodeType() == Node.ELEMENT_NODE )
		    {
		        final String node_name = n.getNodeName();
		            // a value node
		        if( node_name.equals( "value" ) )
		        {
		            final NamedNodeMap nnm = n.getAttributes();
		            final String varname = nnm.getNamedItem( "varname" ).getNodeValue();
				    var = new Var( varname, values[ idx ++ ] );
				    vars.put( varname, var );
				}
				else
				// a combination of other values
				if( node_name.equals( "combine" ) )
				{
				    // Slices one string into consecutive parts by strlen, with value_index
				    // tracking the offset; for example, 'ABC' with parts of strlen 2 and 1 gives
				    // 'AB' and 'C'.
				    final String value = values[ idx ++ ];
				    int value_index = 0;
				    final NodeList nol_parts = n.getChildNodes();
				    for( int j=0, size_parts = nol_parts.getLength(); j<size_parts; j++ )
				    {
				        final Node node_part = nol_parts.item( j );
				        if( node_part.getNodeType() == Node.ELEMENT_NODE )
				        {
				            _assert( node_part.getNodeName().equals( "value_part" ), "node_part's name is 'value_part'" );
				            final NamedNodeMap nnm = node_part.getAttributes();
				            final String varname = nnm.getNamedItem( "varname" ).getNodeValue();
				            final int strlen = Integer.parseInt( nnm.getNamedItem( "strlen" ).getNodeValue() );
				            try
				            {
				                var = new Var( varname, value.substring( value_index, value_index + strlen ) );
				            }
				            catch( StringIndexOutOfBoundsException exc )
				            {
				                		System.err.println( "Context " + this.getName() + ", Var " + varname + ": Index out of bounds in '" + value + "':" );
				                		throw exc;
				            }
				            value_index += strlen;
				            vars.put( varname, var );
				        }
				    }
				    try
				    {
				        // The part lengths must add up to the full value; for 'ABCD' with parts of
				        // 2 and 1, 3 differs from 4, so the details are logged and the exception
				        // is rethrown.
				        _assert( value_index == value.length(), "value_index == value.length()" );
					}
					catch( Errors.AssertionException exc )
					{
					    System.err.printf( "group: %s, context: %s, attrib name: %s, attrib type: %s:\n    value_index: %d, value.length(): %d, value: %s\n", getGroupName(), getName(), name, type, value_index, value.length(), value );
					    throw exc;
				    }
				}
				else
				{
				    throw new RuntimeException( "not an allowed node name inside combine: " + node_name );
				}
			}
		}
    }

    protected static void
    _assert( boolean i_cond, String conditionText )
    {
        // get_attrib catches Errors.AssertionException around this call, which is how a failed
        // condition surfaces.
        Errors._assert( i_cond, conditionText );
    }

    /**
     * Linear search for the first child matching both name and node type; it throws instead of
     * returning null.
     */
    static Node
    first_node( NodeList nol, String name, int node_type )
    {
        for( int i=0, size = nol.getLength(); i<size; i++ )
		{
			Node node = nol.item( i );
			if( node.getNodeName().equals( name ) && node.getNodeType() == node_type )
			    return node;
		}
		throw new RuntimeException( "Node not found: " + name + " (" + Helper.node_type_name( node_type ) + ")" );
    }

    /**
     * Non-static inner class, so every message carries this context's name.
     */
    public final class ContextException
     extends RuntimeException
    {
        ContextException( String mesg, Throwable cause )
        {
            super( "Exception in context " + contextName + ": " + mesg, cause );
        }
        ContextException( Throwable cause )
        {
            super( "Exception in context " + contextName + ": ", cause );
        }
        ContextException( String mesg )
        {
            super( "Exception in context " + contextName + ": " + mesg );
        }
        ContextException()
        {
            super( "Exception in context " + contextName + "." );
        }
    }

           /**
     * @return true if this Context is readonly
     */
    @Override
	public boolean isReadonly()
    {
        return this.readonly;
    }

        /**
     * @return the Name of this node or the Context, always != null.
     */
    @Override
	public String getName()
    {
        return this.contextName;
    }

            /**
     * Returns the name of the group this Node belongs to.
     * @return Name of group
     */
    @Override
	public String getGroupName()
    {
        return this.groupName;
    }

            /**
     * @return true iff this XMLContext is committed manually
     */
    @Override
	public boolean isManuallyCommitted()
    {
        return this.manual_commit_mode;
    }
    
    /**
     * Collects every XML attribute into a map; absent attributes then read as null, which
     * build_attrib checks for.
     */
    private static Map<String, String> attribs(Node node) {
		Map<String, String> retval = new HashMap<String, String>();
		final NamedNodeMap nnm = node.getAttributes();
		for ( int i=0, size = nnm.getLength(); i < size; i++ ) {
			final Node item = nnm.item(i);
			retval.put(item.getNodeName(), item.getNodeValue());
		}
		return retval;
	}

	/**
	 * @param detector: the error string detector to register for this XMLContext
	 */
	public void setErrorStringDetector( ErrorStringDetector detector )
	{
		// Wraps the detector so that this context is bound into each check; a later call replaces
		// the earlier detector.
		m_errorStringDetector = new XMLContextErrorStringDetector( detector );
	}

	/**
	 * @param handler: the corrupt string handler to register for this XMLContext
	 */
	public void setCorruptStringHandler( CorruptStringHandler handler )
	{
		// Replaces any previously registered handler.
		m_corruptStringHandler = handler; 
	}
}
