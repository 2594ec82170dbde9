/*
 * Holds a signed 64-bit integer as a DataObject with a typed proxy, notifying listeners on each
 * set like the other value types; the text form is decimal and the stream form is a raw long.
 */
package at.ixtenia.tools.dataclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

public final class IntData extends DataObject
{
    public static final class Proxy extends LocalProxy
    {
        private IntData dob_() {
            return (IntData) dob();
        }

        public long getValue() {
            return dob_().getValue();
        }

        public void setValue(long i_value) {
            dob_().setValue(i_value);
        }
    
        private Proxy(IntData i_dob) {
            super(i_dob);
        }
    }

    public long getValue() {return m_value;}

    public void setValue(long i_value) {
	// Listeners are notified even when the value is unchanged; the flag tells them which case
	// occurred.
	boolean value_changed = (m_value != i_value);
        if ( value_changed ) m_value = i_value;
	notifyOfUpdate(value_changed);
    }

    public IntData(long i_value) {
        m_value = i_value;
    }

    public IntData(IntData other) { 
        m_value = other.m_value;
    }

    @Override
    public DeeplyCloneable createDeepCopy() {
        return new IntData(this);
    };

    @Override
    public void assignData(DataObject i_other) {
	setValue( ((IntData) i_other).m_value );
    }

    public void assignData(DataObject.Proxy i_other) {
	setValue( ((IntData.Proxy) i_other).getValue() );
    }

    @Override
    protected LocalProxy createNewProxy() {
	return new IntData.Proxy(this);
    }

    @Override
    public boolean isEquallyTyped(DataObject i_other) {
	boolean ret = true;
	if ( i_other.getClass() != this.getClass() ) ret = false;
	return ret;
    }

    @Override
    public String toString() {
        return Long.toString(m_value);
    }

    public void writeValue(PrintWriter pw) throws IOException {
        pw.print(m_value);
    };

    public void readValue(ObjectInputStream iis) throws IOException {
        setValue(iis.readLong());
    }

    /**
     * Accepts what writeValue prints, for example "-42"; non-numeric text throws
     * NumberFormatException from Long.parseLong.
     */
    public void readValue(String str) throws IOException {
        setValue(Long.parseLong(str));
    }

    @Override
    public boolean equals(Object other) {
        if ( other instanceof IntData ) {
            if ( this.m_value == ((IntData) other).m_value ) return true;
            else return false;
        } else return false;
    }

    @Override
    public int hashCode() {
        // The cast keeps only the low 32 bits, so 4294967301 (2^32 + 5) hashes to 5, the same as
        // 5; equal values still get equal hashes.
        return (int) m_value;
    }

    private long m_value;
}
