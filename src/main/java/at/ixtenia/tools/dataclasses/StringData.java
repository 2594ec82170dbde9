/*
 * Holds a string as a DataObject with a typed proxy and supplies the text encoding used for it.
 * writeValue prints the value as a double-quoted literal built by quote, and readValue(String)
 * reverses it with unquote, so the two form a round trip; the stream form reads a serialized
 * String object. The main method runs test, which checks that ten nested quotings undo to the
 * original text.
 */
package at.ixtenia.tools.dataclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

public final class StringData extends DataObject
{
    public static final class Proxy extends LocalProxy
    {
        private StringData dob_() {
            return (StringData) dob();
        }

        public String getValue() {
            return dob_().getValue();
        }

        public void setValue(String i_value) {
            dob_().setValue(i_value);
        }
    
        Proxy(StringData i_dob) {
            super(i_dob);
        }
    }

    public String getValue() {return m_value;}

    public void setValue(String i_value) {
	// Compares by content, so assigning an equal but distinct string counts as no change;
	// listeners are notified either way.
	boolean value_changed = ! (m_value.equals(i_value) );
        if ( value_changed ) m_value = i_value;
	notifyOfUpdate(value_changed);
    }

    public StringData(String i_value) {
        m_value = i_value;
    }

    public StringData(StringData other) { 
        m_value = other.m_value;
    }

    @Override
    public DeeplyCloneable createDeepCopy() {
        return new StringData(this);
    };

    @Override
    public void assignData(DataObject i_other) {
	setValue( ((StringData) i_other).m_value );
    }

    public void assignData(DataObject.Proxy i_other) {
	setValue( ((StringData.Proxy) i_other).getValue() );
    }

    @Override
    protected LocalProxy createNewProxy() {
	return new StringData.Proxy(this);
    }

    @Override
    public boolean isEquallyTyped(DataObject i_other) {
	boolean ret = true;
	if ( i_other.getClass() != this.getClass() ) ret = false;
	return ret;
    }

    @Override
    public String toString() {
        return m_value;
    }

    public void writeValue(PrintWriter pw) throws IOException {
        pw.print(quote(getValue()));
    };

    /**
     * The stream must hold a String object at this point; any other type makes the cast throw
     * ClassCastException.
     */
    public void readValue(ObjectInputStream iis) throws IOException, ClassNotFoundException {
        setValue((String) iis.readObject());
    }

    public void readValue(String str) throws IOException {
        setValue(unquote(str));
    }

    @Override
    public boolean equals(Object other) {
        if ( other instanceof StringData ) {
            return this.m_value.equals( ((StringData) other).m_value );
        } else return false;
    }

    @Override
    public int hashCode() {
        return m_value.hashCode();
    }

    /**
     * Escapes only the double quote, the backslash and the \b, \f, \n, \r and \t controls, copying
     * every other character as is; for example the three characters a"b become the six-character
     * literal "a\"b".
     */
    public static String quote(String str) {
        if ( str == null ) throw new NullPointerException();
        StringBuilder sb = new StringBuilder();
        sb.append('"');
        int size = str.length();
        for ( int idx=0; idx<size; idx++ ) {
            char c = str.charAt(idx);
            switch ( c ) {
                case '"':
                    sb.append("\\\"");
                    break;
                case '\\':
                    sb.append("\\\\");
                    break;
                case '\b':
                    sb.append("\\b");
                    break;
                case '\f':
                    sb.append("\\f");
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    sb.append(c);
                    break;
            }
        }
        sb.append('"');
        return sb.toString();
    }

    /**
     * Requires the input to start and end with a double quote, strips them, and decodes each
     * backslash pair back to its character; a backslash as the last character, or one followed by
     * any other character such as x, throws RuntimeException.
     */
    public static String unquote(String str) {
        if ( str == null ) throw new NullPointerException();
        if ( ! (str.startsWith("\"") && str.endsWith("\"")) ) {
            throw new RuntimeException("Not a valid string literal, missing '\"': " + str);
        }
        str = str.substring(1, str.length()-1);
        StringBuilder sb = new StringBuilder();
        int size = str.length();
        for ( int idx=0; idx<size; idx++ ) {
            char c = str.charAt(idx);
            if ( c == '\\' ) {
                // After the quotes are stripped, fewer than two characters left means this
                // backslash is the last one, with nothing after it to escape.
                if ( size - idx < 2 ) throw new RuntimeException("\\ at end of quoted string");
                char c2 = str.charAt(idx+1);
                switch ( c2 ) {
                    case '"':
                        sb.append("\"");
                        break;
                    case '\\':
                        sb.append("\\");
                        break;
                    case 'b':
                        sb.append("\b");
                        break;
                    case 'f':
                        sb.append("\f");
                        break;
                    case 'n':
                        sb.append("\n");
                        break;
                    case 'r':
                        sb.append("\r");
                        break;
                    case 't':
                        sb.append("\t");
                        break;
                    default:
                        throw new RuntimeException("Illegal escape sequence: \\" + c2);
                }
                // Skips the escaped character so it is not read again as an ordinary one; for a
                // backslash followed by n, a newline is appended and the n is consumed here.
                idx++;
            }
            else sb.append(c);
        }
        return sb.toString();
    }

    public static void main(String[] args) {
        try {
            test();
        }
        catch ( Exception exc ) {
            exc.printStackTrace();
        }
    }

    /**
     * Each quote level doubles the backslashes added by the level before, so unquoting the same
     * number of times must give back the original text with its newline and tab.
     */
    static void test() {
        String orig = "Pum\nuc\tkl";
        int num = 10;

        String str = "Pum\nuc\tkl";
        System.out.printf("[%s]\n", str);
        for (int i=0; i< 10; i++) {
            str = quote(str);
            System.out.printf("[%s]\n", str);
        }
        for (int i=0; i< 10; i++) {
            str = unquote(str);
            System.out.printf("[%s]\n", str);
        }
        if ( str.equals("Pum\nuc\tkl") ) System.out.println("Test succeeded.");
        else System.out.println("Test failed.");
    }

    private String m_value;
}
