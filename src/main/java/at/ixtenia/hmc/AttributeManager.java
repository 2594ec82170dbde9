/*
 * Maps each attribute type string from MetaData.type to a manager subclass and uses reflection to
 * create managers and default values for that type. createManager reads the type from a container
 * proxy, finds the class in the static table and calls its public constructor taking the proxy and
 * a Context. createDataObject calls the class's static no-argument createDataObject method
 * instead. Each manager keeps the attribute's metadata and data proxy, and for writable attributes
 * forwards every data update to its context.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.attribute_managers.AttributeManager_action;
import at.ixtenia.hmc.attribute_managers.AttributeManager_boolean;
import at.ixtenia.hmc.attribute_managers.AttributeManager_choice;
import at.ixtenia.hmc.attribute_managers.AttributeManager_date;
import at.ixtenia.hmc.attribute_managers.AttributeManager_int;
import at.ixtenia.hmc.attribute_managers.AttributeManager_ipv4_addr;
import at.ixtenia.hmc.attribute_managers.AttributeManager_sat;
import at.ixtenia.hmc.attribute_managers.AttributeManager_string;
import at.ixtenia.hmc.attribute_managers.AttributeManager_time;
import at.ixtenia.hmc.attribute_managers.AttributeManager_timezone;
import at.ixtenia.tools.dataclasses.DataObject;
import at.ixtenia.tools.dataclasses.UpdateEvent;
import at.ixtenia.tools.dataclasses.UpdateListener;
import at.ixtenia.tools.utilities.Errors;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;

/** Helper-class of AttributeContainer */
public abstract class AttributeManager
{


    /**
     * Keys are the exact type strings; a type not listed here makes createManager fail its
     * assertion and makes createDataObject throw.
     */
    private static final HashMap manager_classes = new HashMap();

    static
    {
        manager_classes.put(
            "int", AttributeManager_int.class
        
        );

        manager_classes.put(
            "choice", AttributeManager_choice.class
        );

        manager_classes.put(
            "string", AttributeManager_string.class
        );

        manager_classes.put(
            "date", AttributeManager_date.class
        );

        manager_classes.put(
            "action", AttributeManager_action.class
        );

        manager_classes.put(
            "boolean", AttributeManager_boolean.class
        );

        manager_classes.put(
            "time", AttributeManager_time.class
        );

        manager_classes.put(
            "sat", AttributeManager_sat.class
        );

        manager_classes.put(
            "timezone", AttributeManager_timezone.class
        );

        manager_classes.put(
            "ipv4_addr", AttributeManager_ipv4_addr.class
        );

    }

    /**
     * getConstructor finds only public constructors, so each registered subclass needs a public
     * constructor with exactly these two parameter types in this order.
     */
    private static Class[] ctor_params = new Class[] { 
        AttributeContainer.Proxy.class,
        Context.class,
    };

    /**
     * Empty arrays for looking up and invoking the static createDataObject method, which takes no
     * arguments.
     */
    private static Class[] cdo_params = new Class[] { };
    private static Object[] noargs = new Object[] { };


    protected final AttributeContainer.MetaData m_metadata;
    protected final DataObject.Proxy m_proxy;
    private final Context m_context;

    public abstract void pass_vars(final String[] vars);
    public abstract String[] retrieve_vars();

    public AttributeManager(
            final AttributeContainer.Proxy i_acont,
            final Context i_context
    )
    {
        m_metadata = i_acont.getMetaData();
        m_proxy = i_acont.aquireDataProxy();
        // Read-only attributes get no listener, so their updates never reach Context.updated and
        // thus never mark the context dirty or trigger a commit.
        if(!m_metadata.readOnly)
        {
            m_proxy.addUpdateListener(
                new UpdateListener()
                {
                    public void updated(UpdateEvent evt)
                    {
                        m_context.updated(evt);
                    }
                }
            );
        }

        m_context = i_context;
    }


    public static AttributeManager createManager(
            final AttributeContainer.Proxy i_acont,
            final Context i_context
    )
    {
        final String type = i_acont.getMetaData().type;
        final Class c = (Class)manager_classes.get(type);
        // A missing mapping is reported through Errors._assert here, rather than through the
        // exception createDataObject throws for the same case.
        Errors._assert(
            c != null, "c != null"
        );

        try
        {
            final Constructor ctor = c.getConstructor(ctor_params);
            return (AttributeManager)ctor.newInstance(
                new Object[] { 
                    i_acont,
                    i_context,
                } 
            );
        }
        catch(InvocationTargetException exc)
        {
            // Reflection wraps the constructor's own exception, so its cause is passed on to
            // report the real failure.
            System.err.println("Unable to instantiate class " + c);
            Errors.fail(exc.getCause());
            // Reached only if Errors.fail returns, in which case the caller receives null.
            return null;
        }
        catch(Exception exc)
        {
            // Covers lookup and access failures such as no matching public constructor, an
            // abstract class or an inaccessible constructor.
            System.err.println("Unable to instantiate class " + c);
            Errors.fail(exc);
            return null;
        }
    }


    public static DataObject createDataObject(final String i_type)
    {
        final Class c = (Class)manager_classes.get(i_type);
        if(c == null)
        {
            throw new RuntimeException("unsupported attribute type: " + i_type);
        }

        try
        {
            final Method m = c.getMethod("createDataObject", cdo_params);
            // Invoking with a null target works only for a static method; an instance method would
            // throw NullPointerException, which lands in the catch below.
            return (DataObject)m.invoke(null, noargs);
        }
        catch(Exception exc)
        {
            Errors.fail(exc);
            return null;
        }
    }


    /**
     * Returns the data proxy obtained once at construction, the same one the update listener is
     * attached to.
     */
    public DataObject.Proxy aquireDataProxy()
    {
        return m_proxy;
    }

    public AttributeContainer.MetaData getMetaData()
    {
        return m_metadata;
    }

}
