package at.ixtenia.hmc;

import at.ixtenia.hmc.drivers.hopf_string.Var;
import at.ixtenia.tools.dataclasses.StringData;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.util.HashMap;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * A nested &lt;context type="bitmap"&gt; inside another context: the enclosing context holds its
 * value as one string attrib, and this context splits that string into bits.
 * <pre>
 * &lt;context name="status" type="bitmap" format="hex" range="" readonly="yes" auto_update="off"&gt;
 *     &lt;get_values&gt; &lt;value varname="status"/&gt; &lt;/get_values&gt;
 *     &lt;get&gt; &lt;bit name="b_sync" pos="3"/&gt; &lt;/get&gt;
 *     &lt;attrib name="sync" type="boolean" format="" range="" readonly="yes"&gt;
 *         &lt;get_values&gt; &lt;value varname="b_sync"/&gt; &lt;/get_values&gt;
 *     &lt;/attrib&gt;
 * &lt;/context&gt;
 * </pre>
 * The format "hex" (or "") reads every character as a hex digit of four bits, "bin" as one bit
 * ('0' or '1'); pos 0 is the lowest bit of the last character. Each &lt;bit&gt; gives a var of
 * "1" or "0". A writable bitmap has a &lt;set&gt; of the same &lt;bit&gt; nodes: a changed bit is
 * written back into the string at once (no manual commit), which marks the enclosing context dirty.
 */
public final class BitmapContext
 extends XMLContext
{
    /**
     * The string of the enclosing context; this context only reads and writes it and never owns
     * its lifetime.
     */
    private final StringData.Proxy m_value;
    /**
     * 4 for "hex" or "", 1 for "bin"; it turns a pos into a character index and a bit within that
     * character.
     */
    private final int m_bitsPerChar;
    /** set while this context reads or writes the string, so its own updates are not echoed */
    private boolean m_busy = false;

    public
    BitmapContext( String i_groupName, Node i_ctxNode, Node i_privateNode, StringData.Proxy i_value )
    {
        super( false, false, i_groupName, i_ctxNode, i_privateNode );
        m_value = i_value;
        final Node node_format = i_ctxNode.getAttributes().getNamedItem( "format" );
        final String format = node_format == null ? "" : node_format.getNodeValue();
        // A missing format attribute counts as "", so it is read as hex.
        if( format.equals( "" ) || format.equals( "hex" ) )
            m_bitsPerChar = 4;
        else if( format.equals( "bin" ) )
            m_bitsPerChar = 1;
        else
            throw new ContextException( "illegal bitmap format: " + format + ", only 'hex' and 'bin' are allowed." );
        // Rereads the bits when the enclosing context changes the string. It does nothing before
        // init, nothing during this context's own reads and writes (m_busy), and nothing for
        // updates that leave the value unchanged.
        m_value.addUpdateListener( new UpdateListener() {
            public void updated( UpdateEvent evt )
            {
                if( m_initialized && !m_busy && evt.value_changed )
                    refresh_bits();
            }
        } );
    }

    @Override
	public void init()
     throws HMCException_ConnectionFailure
    {
        super.init();
        // An empty string is not read: index() would throw for every pos, because idx = -1 - pos /
        // m_bitsPerChar is always negative.
        if( m_value.getValue().length() > 0 )
            refresh_bits();
    }

    /** Reads the bits anew from the string value. */
    private void refresh_bits()
    {
        // While m_busy is set, updated() drops the var changes made by refresh, so reading the
        // string never marks this context as changed.
        m_busy = true;
        try
        {
            refresh();
        }
        catch( HMCException_ConnectionFailure exc )
        {
            // The exception can only come through refresh(); it is wrapped because this method
            // declares no checked exceptions.
            throw new RuntimeException( exc ); // get() does not use the connection
        }
        finally
        {
            m_busy = false;
        }
    }

    @Override
	public void
    updated( UpdateEvent evt )
    {
        // bits set while the string is read are not changes
        if( !m_busy )
            super.updated( evt );
    }

    @Override
	protected HashMap
    get()
    {
        final HashMap vars = new HashMap();
        final String value = m_value.getValue();
        for( int i=0, size = m_get_nlist.getLength(); i<size; i++ )
        {
            final Node n = m_get_nlist.item( i );
            if( n.getNodeType() != Node.ELEMENT_NODE )
                continue;
            _assert( n.getNodeName().equals( "bit" ), "node name is 'bit'" );
            final NamedNodeMap nnm = n.getAttributes();
            final String varname = nnm.getNamedItem( "name" ).getNodeValue();
            final int pos = Integer.parseInt( nnm.getNamedItem( "pos" ).getNodeValue() );
            // Example for hex "0A8": pos 3 gives idx 2, the digit '8' = 8, and 8 >> 3 & 1 = 1, so
            // "1". Pos 5 gives idx 1, 'A' = 10, and 10 >> 1 & 1 = 1.
            final int digit = digit( value, index( value, pos ) );
            vars.put( varname, new Var( varname, ( ( digit >> ( pos % m_bitsPerChar ) ) & 1 ) == 1 ? "1" : "0" ) );
        }
        return vars;
    }

    @Override
	protected HashMap
    set( HashMap i_vars )
    {
        // All bits are written into one char array, so several bits in the same character add up.
        // The string is set only once, after the loop.
        final char[] chars = m_value.getValue().toCharArray();
        for( int i=0, size = m_set_nlist.getLength(); i<size; i++ )
        {
            final Node n = m_set_nlist.item( i );
            if( n.getNodeType() != Node.ELEMENT_NODE )
                continue;
            _assert( n.getNodeName().equals( "bit" ), "node name is 'bit'" );
            final NamedNodeMap nnm = n.getAttributes();
            final String varname = nnm.getNamedItem( "name" ).getNodeValue();
            final int pos = Integer.parseInt( nnm.getNamedItem( "pos" ).getNodeValue() );
            final Var var = (Var)i_vars.get( varname );
            if( var == null )
                throw new ContextException( "unknown varname in bitmap set: " + varname );
            // Rebuilt on every pass so that index and digit see the bits written by earlier
            // passes.
            final String value = new String( chars );
            final int idx = index( value, pos );
            final int mask = 1 << ( pos % m_bitsPerChar );
            int digit = digit( value, idx );
            digit = var.value.equals( "1" ) ? ( digit | mask ) : ( digit & ~mask );
            // the case of a hex digit is kept
            final char ch = Character.forDigit( digit, m_bitsPerChar == 4 ? 16 : 2 );
            // Character.forDigit yields lowercase; the result stays lowercase only if the old
            // character was. 'a' with bit 0 set becomes 'b', and 'A' becomes 'B'.
            chars[ idx ] = Character.isLowerCase( chars[ idx ] ) ? ch : Character.toUpperCase( ch );
        }
        // Keeps the listener and updated() from reading this write back as an outside change.
        m_busy = true;
        try
        {
            m_value.setValue( new String( chars ) );
        }
        finally
        {
            m_busy = false;
        }
        return new HashMap();
    }

    /** index of the character holding bit pos */
    private int
    index( String i_value, int i_pos )
    {
        // Example for a 4-character hex string: pos 13 gives 3 - 3 = 0, the first character, and
        // pos 16 gives -1, which throws. A negative pos needs its own test, because -1 / 4 is 0 in
        // Java.
        final int idx = i_value.length() - 1 - i_pos / m_bitsPerChar;
        if( i_pos < 0 || idx < 0 )
            throw new ContextException( "bit " + i_pos + " lies outside of the value \"" + i_value + '"' );
        return idx;
    }

    private int
    digit( String i_value, int i_idx )
    {
        // Radix 16 takes both cases; in "bin" every character but '0' and '1' gives -1 and throws.
        final int digit = Character.digit( i_value.charAt( i_idx ), m_bitsPerChar == 4 ? 16 : 2 );
        if( digit < 0 )
            throw new ContextException( "illegal character in bitmap value \"" + i_value + '"' );
        return digit;
    }
}
