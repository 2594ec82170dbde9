/*
 * Holds a single boolean as a DataObject and exposes it through a typed proxy whose accessors go
 * through the disposal check in dob(). Every setValue call, including those made by assignData and
 * both readValue forms, notifies listeners, with the event's flag telling whether the value
 * actually changed; writeValue and readValue(String) round-trip the text "true" or "false".
 */
package at.ixtenia.tools.dataclasses;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

public final class BooleanData extends DataObject
{
    /**
     * Only createNewProxy can build this, because the constructor is private; getValue and
     * setValue throw DisposedException once the data object is disposed.
     */
    public static final class Proxy extends LocalProxy
    {
        private BooleanData dob_() {
            return (BooleanData) dob();
        }

        public boolean getValue() {
            return dob_().getValue();
        }
        public void setValue(boolean i_value) {
            dob_().setValue(i_value);
        }

        private Proxy(BooleanData i_dob) {
            super(i_dob);
        }
    }

    public boolean getValue() {return m_value;}

    public void setValue(boolean i_value) {
	// XOR is true exactly when old and new differ, so setting true over true reports no change but
	// still notifies.
	boolean value_changed = ( m_value ^ i_value );
        if ( value_changed ) m_value = i_value;
	notifyOfUpdate(value_changed);
    }

    public BooleanData(boolean i_value) {
	m_value = i_value;
    }

    public BooleanData(BooleanData other) { 
        m_value = other.m_value;
    }

    public DeeplyCloneable createDeepCopy() {
        return new BooleanData(this);
    };

    public void assignData(DataObject i_other) {
	setValue( ((BooleanData) i_other).m_value );
    }

    public void assignData(DataObject.Proxy i_other) {
	setValue( ((BooleanData.Proxy) i_other).getValue() );
    }

    protected LocalProxy createNewProxy() {
	return new Proxy(this);
    }

    public boolean isEquallyTyped(DataObject i_other) {
	boolean ret = true;
	if ( i_other.getClass() != this.getClass() ) ret = false;
	return ret;
    }

    public String toString() { return Boolean.toString(m_value); }

    public void writeValue(PrintWriter pw) throws IOException {
        pw.print(m_value);
    };

    public void readValue(ObjectInputStream iis) throws IOException {
        setValue(iis.readBoolean());
    }

    public void readValue(String str) throws IOException {
        setValue(Boolean.parseBoolean(str));
    }

    public boolean equals(Object other) {
        if ( other instanceof BooleanData ) {
            if ( this.m_value == ((BooleanData) other).m_value ) return true;
            else return false;
        } else return false;
    }

    public int hashCode() {
        return ( m_value ? 1 : 0 );
    }

    private boolean m_value;
}
