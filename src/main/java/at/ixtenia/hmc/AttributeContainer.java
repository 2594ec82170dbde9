/*
 * Wraps one attribute value, a DataObject, together with immutable metadata holding its group,
 * name, type, format, value range and read-only flag. The container keeps its own copy of the
 * value, is set as that copy's parent and listens to it, so updates to the inner value are
 * re-announced as updates of the container through ParentListener and notifyOfUpdate. Every access
 * to the inner value synchronizes on the container's lock point, which
 * apply_lock_point_to_sub_dobs passes down to the inner value. Two containers count as the same
 * kind only when they share one MetaData instance, which assignData and isEquallyTyped test by
 * reference.
 */
package at.ixtenia.hmc;

import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.DeeplyCloneable;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.PrintWriter;

/**
 * Represents a container for a variable-data-pair.
 */
public final class AttributeContainer extends DataObject
{

    /**
     * Proxy class of this data-class, exposing the metadata and the proxy of
     * the contained data.
     */
    public static final class Proxy extends LocalProxy
    {

        /**
         * Cached once from the container; the container's metaData is final, so this copy of the
         * reference never goes stale.
         */
        private final MetaData metaData;

        private Proxy(AttributeContainer i_dob)
        {
            super(i_dob);
            this.metaData = i_dob.metaData;
        }

        private AttributeContainer dob_()
        {
            return (AttributeContainer)dob();
        }

        public MetaData getMetaData()
        {
            return metaData;
        }

        /**
         * Delegates to the container on each call instead of caching, so the lookup runs under the
         * container's lock.
         */
        public DataObject.Proxy aquireDataProxy()
        {
            return dob_().aquireDataProxy();
        }

    }

    /**
     * Shared by reference between a container and its copies, since the copy constructor reuses
     * it; the identity checks in assignData and isEquallyTyped depend on that sharing.
     */
    public final MetaData metaData;
    private final DataObject m_dataObject;
    private final UpdateListener m_parentListener = new ParentListener();

    /**
     * Forwards the inner value's updates, keeping the value_changed flag, to this container's
     * notifyOfUpdate, where they are dropped while notification_blocked is set.
     */
    private final class ParentListener implements UpdateListener
    {

        public void updated(UpdateEvent evt)
        {
            notifyOfUpdate(evt.value_changed);
        }

    }

    /**
     * Provides all the data necessary to store an attribute.
     */
    @SuppressWarnings({"LeakingThisInConstructor"})
    public AttributeContainer(
            final String i_groupname, final String i_varname, final String i_type, final String i_format, final String i_valueRange, final boolean i_readOnly,
                    final DataObject i_dob)
    {
        // Only the name and type are checked; a null group name is accepted and becomes the text
        // null inside MetaData.id.
        if(i_varname == null || i_type == null)
        {
            throw new RuntimeException("Null given as string argument");
        }
        metaData = new MetaData(i_groupname, i_varname, i_type, i_format, i_valueRange, i_readOnly);
        // Stores its own copy made by createDeepCopy instead of the caller's object, then becomes
        // its parent and listens to it, so the copy's updates surface as updates of this
        // container.
        m_dataObject = (DataObject)i_dob.createDeepCopy();
        dob_setParent(m_dataObject, this);
        m_dataObject.addUpdateListener(m_parentListener);
    }

    public AttributeContainer(final AttributeContainer i_other)
    {
        this.metaData = i_other.metaData;
        // The update listener is added here as well, so changes to a copy's value are forwarded
        // through this container's ParentListener.
        m_dataObject = (DataObject)i_other.m_dataObject.createDeepCopy();
        dob_setParent(m_dataObject, this);
        m_dataObject.addUpdateListener(m_parentListener);
    }

    protected void apply_lock_point_to_sub_dobs()
    {
        // Passes this container's lock point down to the wrapped value.
        dob_setLockPoint(m_dataObject, getLockPoint());
    }

    public DeeplyCloneable createDeepCopy()
    {
        // Copies under the lock so the inner value cannot change mid-copy; the copy shares this
        // container's MetaData instance.
        synchronized(getLockPoint())
        {
            return new AttributeContainer(this);
        }
    }

    /**
     * While true, notifyOfUpdate drops notifications, so the updates the inner assignData forwards
     * through ParentListener are swallowed and replaced by one notification afterwards.
     */
    private boolean notification_blocked = false;

    public void assignData(final DataObject i_other)
    {
        synchronized(getLockPoint())
        {
            notification_blocked = true;
            try
            {
                // Reference comparison: the other container must share this exact MetaData
                // instance, as a copy from the copy constructor does; a separate instance with
                // equal fields still fails. On failure nothing is copied, finally clears the flag
                // and no notification is sent. A non-container argument fails the cast with
                // ClassCastException.
                if(((AttributeContainer)i_other).metaData != metaData)
                {
                    throw new RuntimeException("Sorry, assignData is too unflexible"
                            + "for that kinda use. See mthod def comment.");
                }
                m_dataObject.assignData(((AttributeContainer)i_other).m_dataObject);
            }
            finally
            {
                notification_blocked = false;
            }
            // Sent with value_changed true every time, even when the assigned value equals the old
            // one.
            notifyOfUpdate(true);
        }
    }

    public void assignData(final DataObject.Proxy i_other)
    {
        synchronized(getLockPoint())
        {
            notification_blocked = true;
            try
            {
                // Same reference check as the DataObject overload, read here from the proxy's
                // cached MetaData; the inner value is then assigned from the data proxy the other
                // container exposes.
                if(((AttributeContainer.Proxy)i_other).getMetaData() != metaData)
                {
                    throw new RuntimeException("Sorry, assignData is too unflexible"
                            + "for that kinda use. See mthod def comment.");
                }
                m_dataObject.assignData(((AttributeContainer.Proxy)i_other).aquireDataProxy());
            }
            finally
            {
                notification_blocked = false;
            }
            notifyOfUpdate(true);
        }
    }

    public void setData(final DataObject i_dob)
    {
        synchronized(getLockPoint())
        {
            // Unlike assignData, notifications are not blocked here, so whatever updates the inner
            // assignData raises pass through ParentListener unchanged.
            m_dataObject.assignData(i_dob);
        }
    }

    public DataObject getData()
    {
        synchronized(getLockPoint())
        {
            // Hands out a copy made by createDeepCopy instead of the stored object;
            // aquireDataProxy gives access to the live inner value's proxy.
            return (DataObject)m_dataObject.createDeepCopy();
        }
    }

    public DataObject.Proxy aquireDataProxy()
    {
        synchronized(getLockPoint())
        {
            return m_dataObject.getProxy();
        }
    }

    protected DataObject.LocalProxy createNewProxy()
    {
        synchronized(getLockPoint())
        {
            return new AttributeContainer.Proxy(this);
        }
    }

    @Override
    protected void notifyOfUpdate(boolean i_value_changed)
    {
        // The gate set by assignData; it suppresses both forwarded inner updates and direct calls.
        if(!notification_blocked)
        {
            super.notifyOfUpdate(i_value_changed);
        }
    }

    public void writeValue(final PrintWriter pw)
            throws IOException
    {
        synchronized(getLockPoint())
        {
            // Only the value is written; the metadata is not part of the output.
            m_dataObject.writeValue(pw);
        }
    }

    public void readValue(final java.io.ObjectInputStream iis)
            throws java.io.IOException, java.lang.ClassNotFoundException
    {
        synchronized(getLockPoint())
        {
            // Reads into the existing inner value; the metadata stays as constructed.
            m_dataObject.readValue(iis);
        }
    }

    public void readValue(final String str)
            throws IOException
    {
        synchronized(getLockPoint())
        {
            m_dataObject.readValue(str);
        }
    }

    public boolean isEquallyTyped(final DataObject i_other)
    {
        synchronized(getLockPoint())
        {
            if(i_other.getClass() != getClass())
            {
                return false;
            }
            final AttributeContainer other = (AttributeContainer)i_other;
            // Same MetaData instance required: two containers built separately from identical
            // strings are not equally typed.
            return metaData == other.metaData;
        }
    }

    public boolean equals(final Object other)
    {
        synchronized(getLockPoint())
        {
            if(other instanceof AttributeContainer)
            {
                // Equality and hashCode look only at the wrapped values, not the metadata, so
                // containers of different attributes holding equal values compare equal; the two
                // methods stay consistent with each other.
                return m_dataObject.equals(((AttributeContainer)other).m_dataObject);
            }
            else
            {
                return false;
            }
        }
    }

    public int hashCode()
    {
        synchronized(getLockPoint())
        {
            return m_dataObject.hashCode();
        }
    }

    public static final class MetaData
    {

        public final String id;
        public final String groupname;
        public final String name;
        public final String type;
        public final String format;
        public final String valueRange;
        public final boolean readOnly;

        public MetaData(final String i_groupname, final String i_varname, final String i_type, final String i_format, final String i_valueRange,
                        final boolean i_readOnly)
        {
            // For example, group net and name ip give the id net.ip; a null group gives null.ip.
            this.id = i_groupname + '.' + i_varname;
            this.groupname = i_groupname;
            this.name = i_varname;
            this.type = i_type;
            this.format = i_format;
            this.valueRange = i_valueRange;
            this.readOnly = i_readOnly;
        }

        /**
         * Builds a new instance with the same fields, which the reference checks elsewhere treat
         * as a different kind of attribute.
         */
        public MetaData(final MetaData i_other)
        {
            this.id = i_other.id;
            this.groupname = i_other.groupname;
            this.name = i_other.name;
            this.type = i_other.type;
            this.format = i_other.format;
            this.valueRange = i_other.valueRange;
            this.readOnly = i_other.readOnly;
        }

        public String toString()
        {
            return "id: " + id + ", groupname: " + groupname + ", name: " + name + ", type: " + type + ", format: " + format + ", valueRange: " + valueRange + ", readOnly: "
                    + readOnly;
        }

    }

    public String toString()
    {
        synchronized(getLockPoint())
        {
            return "AttributeContainer\n" + "  name:  " + metaData.name + "\n" + "  type:  " + metaData.type + "\n" + "  value: " + m_dataObject.toString();
        }
    }

}
