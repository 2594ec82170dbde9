/*
 * Provides the base for observable data values that can be deep-copied, handed out through proxies
 * and disposed. Each object lazily creates one cached proxy in getProxy, and update events carry
 * that same proxy to listeners. The value types call notifyOfUpdate from each setValue, which
 * dispatches to a snapshot of the listener set. dispose marks the object, drops its listeners and
 * detaches its proxy, after which the proxy's dob() and aquireDeepDataCopy throw
 * DisposedException. Nested objects are linked with setParent, which makes them share their
 * parent's lock point.
 */
package at.ixtenia.tools.dataclasses;

import at.ixtenia.tools.utilities.Errors;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

//base class for DeeplyCloneable data objects
public abstract class DataObject implements DeeplyCloneable
{
    /**
     * Abstract handle on a data object; concrete value types add typed getValue and setValue on
     * their LocalProxy subclasses.
     */
    public static abstract class Proxy
    {
        public abstract DataObject aquireDeepDataCopy(); /*throws DisposedException*/

        public abstract void addUpdateListener(UpdateListener i_listener);
        public abstract void removeUpdateListener(UpdateListener i_listener);

        public abstract String toString();

        public abstract void writeValue(PrintWriter pw) throws IOException;
        public abstract void readValue(ObjectInputStream iis) throws IOException, ClassNotFoundException;
        public abstract void readValue(String str) throws IOException, ClassNotFoundException;

        public abstract void assignData(DataObject i_other);

        public abstract boolean equals(Object other);
        public abstract int hashCode();

        public abstract void disposeDataObject();

        abstract void disposeProxy();
    }

    public static abstract class LocalProxy extends Proxy 
    {
        private DataObject m_dob;

        /**
         * Guard used by the typed accessors of each value type's proxy: it fails when the proxy
         * was detached by dispose or the object is marked disposed, so a stale proxy cannot read
         * or write a disposed object.
         */
        protected DataObject dob() {
            if ( (m_dob == null) || m_dob.isDisposed() ) {
                throw new DisposedException();
            }
            else {
                return m_dob;
            }
        }

        protected LocalProxy(DataObject i_dob) {
            m_dob = i_dob;
        }

        /**
         * Returns an independent copy, so the caller keeps a value that does not follow later
         * changes to this object.
         */
        public DataObject aquireDeepDataCopy() {
            if ( (m_dob == null) || m_dob.isDisposed() ) {
                throw new DisposedException();
            } else {
                return (DataObject) m_dob.createDeepCopy();
            }
        }

        public void addUpdateListener(UpdateListener i_listener) {
            m_dob.addUpdateListener(i_listener);
        }

        public void removeUpdateListener(UpdateListener i_listener) {
            m_dob.removeUpdateListener(i_listener);
        }
    
        public String toString() {
            return m_dob.toString();
        }

        public void writeValue(PrintWriter pw) throws IOException {
            m_dob.writeValue(pw);
        }

        public void readValue(ObjectInputStream iis) throws IOException, ClassNotFoundException {
            m_dob.readValue(iis);
        }

        public void readValue(String str) throws IOException {
            m_dob.readValue(str);
        }

        public void assignData(DataObject other) {
            m_dob.assignData(other);
        }

        public void assignData(Proxy other) {
            m_dob.assignData(other);
        }
    
        /**
         * Two proxies are equal when they are of the same proxy class and their underlying objects
         * compare equal by value, matching hashCode below, which also delegates.
         */
        public boolean equals(Object other)
        {
            if ( other.getClass() == this.getClass() ) {
                return m_dob.equals(((LocalProxy) other).m_dob);
            } else {
                return false;
            }
        }

        public int hashCode() {return m_dob.hashCode();}

        public final void disposeDataObject() {
            if ( m_dob != null ) m_dob.dispose();
        }

        /**
         * Called from DataObject.dispose; after this the guarded accessors throw
         * DisposedException.
         */
        final void disposeProxy() {
            m_dob = null;    
        }
    }
 
    protected static abstract class RemoteProxy extends Proxy {
        protected final void disposeProxy() {}
    };

    public static class DisposedException extends RuntimeException {
        DisposedException() {
            super("Attempt to use a disposed DataObject");
        }
    };

    protected abstract LocalProxy createNewProxy();
    protected RemoteProxy createNewRemoteProxy() {
        throw new RuntimeException("Not yet implemented: remote proxies");
    }
 
    /**
     * Created on first use and cached, so every caller and every UpdateEvent sees the same proxy
     * instance.
     */
    public Proxy getProxy() {
        if (m_proxy == null) m_proxy = createNewProxy();
        return m_proxy;
    }

    private Proxy getRemoteProxy() {
        if (m_remoteProxy == null) m_remoteProxy = createNewRemoteProxy();
        return m_remoteProxy;
    }

    public abstract DeeplyCloneable createDeepCopy();

    public abstract void assignData(DataObject other);
    public abstract void assignData(Proxy other);

    protected void notifyOfUpdate(boolean i_value_changed) {
	// Returning early keeps an object without listeners from creating its proxy just to notify.
	if ( m_updateListeners.isEmpty() ) return;
	UpdateEvent evt = new UpdateEvent(getProxy(), i_value_changed);
	// Iterating a copy lets a listener add or remove listeners during dispatch without disturbing
	// the loop; an exception from one listener is printed and the rest are still called.
	Iterator iter = new HashSet(m_updateListeners).iterator();
	while (iter.hasNext()) {
	    UpdateListener listener = (UpdateListener) iter.next();
	    try {
                listener.updated(evt);
            }
            catch ( Exception exc ) {
                System.err.println("Exception caught by DataObject.notifyOfUpdate:");
                exc.printStackTrace();
            }
        }
    }

    public abstract boolean isEquallyTyped(DataObject other);

    /**
     * Marking first makes dob() fail at once; with listeners cleared, later sets notify nobody.
     */
    public void dispose() {
        m_disposed = true;
        m_updateListeners.clear();
        if ( m_proxy != null ) m_proxy.disposeProxy();
    }

    public boolean isDisposed() {
        return m_disposed;
    }

    public void addUpdateListener(UpdateListener i_listener) {
        m_updateListeners.add(i_listener);
    } 
    
    /**
     * Repeats remove until it reports nothing was removed; a set holds the listener at most once.
     */
    public void removeUpdateListener(UpdateListener i_listener) {
        while (m_updateListeners.remove(i_listener));
    }

    public abstract String toString();

    public abstract boolean equals(Object other); 

    public abstract int hashCode();

    public abstract void writeValue(PrintWriter pw) throws IOException;

    public abstract void readValue(ObjectInputStream iis) throws IOException, ClassNotFoundException;

    public abstract void readValue(String str) throws IOException;
    
    private DataObject m_parent = null;
    /**
     * A standalone object is its own lock point; setParent replaces this with the parent's lock
     * point.
     */
    private DataObject m_lockPoint = this;
    private boolean m_disposed = false;
    protected Proxy m_proxy = null;
    protected Proxy m_remoteProxy = null;
    private Set m_updateListeners = new HashSet(0);
 
    protected static void performAssertion(boolean i_cond) {
        Errors._assert(i_cond);
    }

    /**
     * A parent can be given only once and must not be null; the child then takes the parent's lock
     * point and the hook passes it on to the child's own nested objects.
     */
    private void setParent(DataObject i_parent) {
        if ( i_parent == null ) throw new NullPointerException("null parent given to DataObject.setParent()");
	if ( m_parent != null ) throw new RuntimeException("Attempt to override DataObject.parent");
	m_parent = i_parent;
	m_lockPoint = m_parent.m_lockPoint;
	apply_lock_point_to_sub_dobs();
    }
    
    /**
     * Only valid for objects that already have a parent, so the lock point of a standalone object
     * stays itself.
     */
    private void setLockPoint(DataObject i_lockPoint) {
	if ( m_parent == null ) throw new RuntimeException("Attempt to set standalone dob's lockPoint!");
	m_lockPoint = i_lockPoint;
	apply_lock_point_to_sub_dobs();
    }

    /**
     * Static entry points let subclasses wire nested objects, since setParent and setLockPoint are
     * private to this class.
     */
    protected static void dob_setParent(DataObject i_dob, DataObject i_parent) {
        i_dob.setParent(i_parent);
    }

    protected static void dob_setLockPoint(DataObject i_dob, DataObject i_lockPoint) {
        i_dob.setLockPoint(i_lockPoint);
    }

    // hook for subclasses holding nested data objects
    protected void apply_lock_point_to_sub_dobs() {
    }

    protected DataObject getLockPoint() {
	return m_lockPoint;
    }
}
