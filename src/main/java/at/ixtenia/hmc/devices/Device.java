/*
 * Abstract base for a connected device: it holds the descriptor, an optional driver, and the
 * context manager, subdevice manager, view driver and tree node tied to it, plus localized strings
 * read from the driver's XML. The expected order is construction, then pre_init, which checks the
 * driver file's version and id and loads its localization strings, then post_init, which builds
 * the subdevice manager and view driver and runs the device initializer, and finally dispose,
 * which may run only once. Subclasses supply state, icons, clock access, reset and disposal, and
 * report state changes to listeners through callStateListeners.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.Disposable;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.SubdeviceManager;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.DeviceDriver;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Functor;
import at.ixtenia.tools.utilities.Helper;

import java.awt.Image;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Icon;
import javax.swing.JPanel;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Klasse f?r ein eigenes Ger?t. wird beim Lesen des Drivers erstellt wenn ein
 * Ger?t mit der passenden Beschreibung gefunden wurde.
 */
public abstract class Device implements Disposable {
    public final String name;

    public final DeviceDescriptor deviceDescriptor;

    /**
     * Null when built with the SubdeviceManager constructor; init_view_driver then always falls
     * back to a dummy view driver.
     */
    private final DeviceDriver m_deviceDriver;

    private DeviceNode m_deviceNode = null;

    protected ViewDriver m_viewDriver = null;

    private ContextManager m_contextManager = null;

    private SubdeviceManager m_subdeviceManager = null;

    /**
     * Localized strings, keyed by language id + string key
     */
    protected final Map m_strings = new HashMap();

    public final Object m_param;

    Device[] emptyArray_Device = new Device[0];

    /**
     * busy flag
     */
    protected boolean m_busy = false;

    private boolean m_disposed = false;

    /**
     * Free-form status values by key; keys may not be null, values may.
     */
    private final HashMap m_statusInfo = new HashMap();

    public abstract Icon getTreeIcon();

    public abstract Image getTreeIconImage();

    public abstract DeviceState getState();

    protected boolean suspendKeepalive;

    public void setKeepaliveSuspended(boolean i_value) {
        suspendKeepalive = i_value;
    }

    public boolean getKeepaliveSuspended() {
        return suspendKeepalive;
    }

    /**
     * Creates a new Device object.
     */
    protected Device(DeviceDescriptor i_deviceDescriptor,
        SubdeviceManager i_subdeviceManager, Object i_param) {
        // Takes a ready SubdeviceManager and no driver, so post_init keeps this manager instead of
        // creating one.
        deviceDescriptor = i_deviceDescriptor;
        name = i_deviceDescriptor.deviceName;
        m_subdeviceManager = i_subdeviceManager;
        m_param = i_param;
        m_deviceDriver = null;
    }

    /**
     * Creates a new Device object.
     */
    protected Device(DeviceDescriptor i_deviceDescriptor,
        DeviceDriver i_deviceDriver, Object i_param) {
        deviceDescriptor = i_deviceDescriptor;
        name = i_deviceDescriptor.deviceName;
        // m_subdeviceManager stays null here and is created in post_init from the driver's class
        // or a default.
        m_deviceDriver = i_deviceDriver;
        m_param = i_param;
    }

    public void pre_init(org.w3c.dom.Node rootNode,
        ContextManager i_contextManager, ViewDriver i_viewDriver)
        throws HMCException {
        // Stored even when rootNode is null; in that case no checks run and no strings are loaded.
        m_contextManager = i_contextManager;
        m_viewDriver = i_viewDriver;

        if (rootNode != null) {
            NamedNodeMap attribs = rootNode.getAttributes();

            String xml_id = attribs.getNamedItem("id").getNodeValue();
            // Reads the root's id attribute and the min_hmc_version attribute of the first device
            // element inside the first desc element.
            org.w3c.dom.Node nodeDevice = Helper.get_first(Helper.get_first(
                        rootNode.getChildNodes(), "desc").getChildNodes(),
                    "device");
            attribs = nodeDevice.getAttributes();

            String min_hmc_version = attribs.getNamedItem("min_hmc_version")
                                            .getNodeValue();
            String descString = deviceDescriptor.driverID;
            // Expects two digits, a separator and two digits: "01.13" gives major 1 and minor 13
            // and passes, "01.14" or "02.00" is rejected below; a shorter string throws
            // StringIndexOutOfBoundsException and non-digits throw NumberFormatException.
            int hmc_major = Integer.parseInt(min_hmc_version.substring(0, 2));
            int hmc_minor = Integer.parseInt(min_hmc_version.substring(3, 5));

            // driver requires a newer version than 1.13
            if ((hmc_major > 1)
                    || ((hmc_major == 1) && (hmc_minor > 13))) {
                throw new HMCException_CorruptFile(Localizer.localize(
                        "@STR_MisfitHMCVersion") + " - " + descString);
            }

            // The descriptor's driver id must equal the file's id ignoring case, e.g. "ABC" and
            // "abc" match.
            if (!descString.toUpperCase().equals(xml_id.toUpperCase())) {
                System.err.println(descString + " does not end on " + xml_id
                    + ".drv");
                throw new HMCException_CorruptFile(Localizer.localize(
                        "@STR_MisfitDriverFileName") + "\n" +
                    Localizer.localize("@STR_File") + ": " + descString + "\n" +
                    Localizer.localize("@STR_DriverInFile") + ": " + xml_id);
            }
        }

        if (rootNode != null) {
            // langs in m_strings.
            // key is the language id followed by the string key

            org.w3c.dom.Node node_loc = Helper.get_first(rootNode
                    .getChildNodes(), "localization");

            if (node_loc == null) {
                System.err.println("corrupt driver file: no <localization> node");
                throw new HMCException_CorruptFile(getDescriptorString()
                    + ".drv");
            }

            NodeList nol_langs = node_loc.getChildNodes();
            int size_loc = nol_langs.getLength();

            // Only element children are handled, and each must be a language element, checked
            // through Errors._assert.
            for (int idx_lang = 0; idx_lang < size_loc; ++idx_lang) {
                org.w3c.dom.Node node_lang = nol_langs.item(idx_lang);

                if (node_lang.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                    continue;
                }

                Errors._assert(node_lang.getNodeName().equals("language"));

                String id = node_lang.getAttributes().getNamedItem("id")
                                     .getNodeValue();
                NodeList nol_strings = node_lang.getChildNodes();
                int size_strings = nol_strings.getLength();

                for (int idx_str = 0; idx_str < size_strings; ++idx_str) {
                    org.w3c.dom.Node node_str = nol_strings.item(idx_str);

                    if (node_str.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                        continue;
                    }

                    // The key joins language id and string key, e.g. "de-AT" and "_title" give
                    // "de-AT_title", which is the form localize(String) looks up.
                    String key = id +
                        node_str.getAttributes().getNamedItem("key")
                                .getNodeValue();

                    if (node_str.getNodeName().equals("string")) {
                        org.w3c.dom.Node firstChild = node_str.getFirstChild();

                        String value;

                        // An empty string element has no child and is stored as an empty value,
                        // still passed through strip_ws.
                        if (firstChild == null) {
                            value = "";
                        } else {
                            value = firstChild.getNodeValue();
                        }

                        m_strings.put(key, Helper.strip_ws(value));
                    } else if (node_str.getNodeName().equals("text")) {
                        // A text value is built from its line children: text nodes go through
                        // reduce_ws, tab elements become tab characters, each line is trimmed and
                        // ends with a newline. String.trim also removes tabs at either end, so a
                        // tab at the start or end of a line does not survive.
                        StringBuilder text = new StringBuilder();

                        NodeList nolText = node_str.getChildNodes();
                        int sizeText = nolText.getLength();
                        textloop: 
                        for (int idxText = 0; idxText < sizeText; ++idxText) {
                            org.w3c.dom.Node nodeLine = nolText.item(idxText);

                            if (nodeLine.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
                                continue textloop;
                            }

                            // Elements other than line are reported and skipped.
                            if (!nodeLine.getNodeName().equals("line")) {
                                System.err.println(
                                    "corrupt node name in <text>: " +
                                    nodeLine.getNodeName());

                                continue textloop;
                            }

                            NodeList nolLine = nodeLine.getChildNodes();
                            int sizeLine = nolLine.getLength();
                            StringBuilder line = new StringBuilder();
                            for (int idxLine = 0; idxLine < sizeLine;
                                    ++idxLine) {
                                org.w3c.dom.Node node = nolLine.item(idxLine);

                                if (node.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                                    if (node.getNodeName().equals("tab")) {
                                        line.append('\t');
                                    }
                                } else if (node.getNodeType() == org.w3c.dom.Node.TEXT_NODE) {
                                    String s = node.getNodeValue();
                                    line.append(Helper.reduce_ws(s));
                                }
                            }

                            text.append(line.toString().trim());
                            text.append("\n");
                        }

                        // A later entry with the same key replaces an earlier one.
                        m_strings.put(key, text.toString());
                    } else {
                        System.err.println(
                            "corrupt node name in <language>: " +
                            node_str.getNodeName());
                    }
                }
            }
        }
    }

    public void init_view_driver() throws HMCException {
        // Runs at most once per device: a view driver already set by pre_init or an earlier call
        // is kept.
        if (m_viewDriver == null) {
            boolean useViewDriver = deviceDescriptor.useViewDriver;

            try {
                if ((m_deviceDriver != null)
                        && (m_deviceDriver.code_viewDriver != null)
                        && useViewDriver) {
                    // The view-driver class must offer a public create(ContextManager, Device); it
                    // is invoked with a null target, so it has to be static.
                    Method method = m_deviceDriver.code_viewDriver.getMethod(
                            "create",
                            new Class[] { ContextManager.class, Device.class });
                    m_viewDriver = (ViewDriver) method.invoke(null,
                            new Object[] { m_contextManager, this });
                } else {
                    // Used when there is no driver, the driver has no view-driver class, or the
                    // descriptor turns it off.
                    m_viewDriver = ViewDriver.createDummy(m_contextManager,
                            this);
                }
            } catch (Exception exc) {
                // Any reflection or creation failure, including an HMCException thrown inside
                // create, reaches the caller wrapped in RuntimeException.
                throw new RuntimeException(exc);
            }

            // Called only for a newly created view driver.
            m_viewDriver.initUnlocking();
        }
    }

    public void post_init() throws HMCException {
        if (m_subdeviceManager == null) {
            SubdeviceManager subman = null;

            try {
                if ((m_deviceDriver != null)
                        && (m_deviceDriver.code_subdeviceManager != null)) {
                    // The manager class needs a public constructor taking a Device.
                    Constructor constructor = m_deviceDriver.code_subdeviceManager
                        .getConstructor(new Class[] { Device.class });
                    subman = (SubdeviceManager) constructor.newInstance(new Object[] {
                                this
                            });
                }
            } catch (InvocationTargetException exc) {
                // An HMCException thrown by that constructor is unwrapped and rethrown as itself;
                // any other failure becomes a RuntimeException.
                if (exc.getCause() instanceof HMCException) {
                    throw (HMCException) exc.getCause();
                } else {
                    throw new RuntimeException(exc);
                }
            } catch (Exception exc) {
                throw new RuntimeException(exc);
            }

            if (subman == null) {
                // The default manager is used when the driver has no manager class or there is no
                // driver.
                subman = SubdeviceManager.create();
            }

            m_subdeviceManager = subman;
        }

        // Order matters: the view driver must exist before the device initializer, which is
        // fetched from it, and subdevices are initialized before that initializer runs.
        init_view_driver();
        m_subdeviceManager.init();

        if (m_viewDriver.getDeviceInitializer() != null) {
            m_viewDriver.getDeviceInitializer().initDevice();
        }
    }

    public DeviceNode getDeviceNode() {
        return m_deviceNode;
    }

    public void setDeviceNode(DeviceNode i_devnode) {
        // Setting null, setting the same node again, or setting one while none is held is allowed;
        // replacing a held node with a different one throws.
        if ((m_deviceNode != null) && (i_devnode != null)
                && (i_devnode != m_deviceNode)) {
            throw new RuntimeException("attempt to overwrite nun-null device node");
        }

        m_deviceNode = i_devnode;
    }

    /**
     * returns the legal Device name
     */
    public String getName() {
        return deviceDescriptor.deviceName;
    }

    private String m_treeName;

    public String getTreeName() {
        // Falls back to the descriptor's device name until a tree name is set; setting null
        // restores that fallback.
        if (m_treeName == null) {
            return deviceDescriptor.deviceName;
        } else {
            return m_treeName;
        }
    }

    public void setTreeName(String i_treeName) {
        m_treeName = i_treeName;

        // The node is renamed and refreshed only when one is attached and the name is non-null, so
        // setting null leaves the node's label as it was.
        if ((m_deviceNode != null) && (i_treeName != null)) {
            m_deviceNode.setDeviceName(m_treeName);
            m_deviceNode.refresh();
        }
    }

    public abstract String getConnectionName();

    /**
     * Matches keys with a numeric suffix, e.g. "_key_3"
     */
    private static final Pattern pattern = Pattern.compile("(.*)_(\\d+)");

    /**
     * gibt den lokalisierten String zur?ck (in der aktuellen Spreache)
     */
    public String localize(String orig) {
        if (!orig.startsWith("_")) {
            return orig; // non-localized
        }

        String langid = MainFrame.getLangID();
        String s = null;
        String key = null;

        // try the current language first, then fall back to en-GB
        for (int i = 0; i < 2; ++i) {
            // After the first miss langid becomes "en-GB", so the second pass looks up the
            // fallback; when the current language already is en-GB the same key is simply tried
            // twice.
            key = langid + orig;
            s = (String) m_strings.get(key);

            if (s != null) {
                return s;
            }

            langid = "en-GB";
        }

        Matcher matcher = pattern.matcher(orig);

        // A key ending in _digits is split at the last underscore by the greedy group:
        // "_channel_3" gives localize("_channel") + " 3", and "_a_1_2" gives localize("_a_1") + "
        // 2", which splits again.
        if (matcher.matches()) {
            return localize(matcher.group(1)) + " " + matcher.group(2);
        }

        // key holds the en-GB form from the last attempt; the unchanged input is returned so the
        // caller still gets some text.
        System.err.println("Unknown localization key " + key + " in device " +
            toString());

        return orig;
    }

    public String toString() {
        // Appends the trimmed connection name only when it is non-null and not blank, e.g. "Clock,
        // COM1".
        if ((getConnectionName() == null) ||
                getConnectionName().trim().equals("")) {
            return getName();
        } else {
            return getName() + ", " + getConnectionName().trim();
        }
    }

    protected void localizeImpl() {
    }

    public final void localize() {
        // Listeners registered before this call are dropped; any still needed must be added again
        // afterwards.
        m_stateListeners.clear();
        localizeImpl();
    }

    /**
     * Returns the first node whose name equals name, or null; every element of nodes must be a DOM
     * Node.
     */
    protected final org.w3c.dom.Node get_first(Collection nodes, String name) {
        Iterator iter = nodes.iterator();

        while (iter.hasNext()) {
            org.w3c.dom.Node node = (org.w3c.dom.Node) iter.next();

            if (node.getNodeName().equals(name)) {
                return node;
            }
        }

        return null;
    }

    public abstract DateTimeInfo getDateTime()
        throws DateTimeUnavailableException, HMCException_ConnectionFailure;

    public abstract void setDateTime(long timestamp)
        throws DateTimeUnavailableException, HMCException_ConnectionFailure;

    public String getDescriptorString() {
        return deviceDescriptor.toString();
    }

    public StringConnection getConnection() {
        return null;
    }

    public ViewDriver getViewDriver() {
        return m_viewDriver;
    }

    public abstract void reset() throws HMCException_ConnectionFailure;

    public final void setConnectionID(String i_connectionID) {
    }

    public final boolean isBusy() {
        return m_busy;
    }

    /**
     * sperrt ab dem Zeitpunkt, zu dem gewarnt wird, dass das Ger?t blockiert
     * ist.
     */
    public void setBusy(boolean i_busy) {
        m_busy = i_busy;
    }

    protected abstract void disposeImpl();

    public final void dispose() {
        // A second call throws instead of releasing the resources twice.
        if (m_disposed) {
            throw new RuntimeException(
                "Attempt to dispose an already disposed Device instance");
        }

        // Requires init_view_driver to have run, as the view driver is used without a null check.
        if (m_viewDriver.getDeviceInitializer() != null) {
            m_viewDriver.getDeviceInitializer().shutdownDevice();
        }

        // The disposed flag is set only after disposeImpl returns, so if it throws the instance is
        // not marked disposed and the managers are not released.
        disposeImpl();

        m_disposed = true;
        // Both managers must be set at this point, which post_init and pre_init provide.
        m_subdeviceManager.dispose();
        m_contextManager.dispose();
    }

    public SubdeviceManager getSubdeviceManager() {
        return m_subdeviceManager;
    }

    public ContextManager getContextManager() {
        return m_contextManager;
    }

    public abstract boolean isRemovable();

    public abstract boolean isDisconnectable();

    protected List m_features = new LinkedList();

    public Collection getFeatures() {
        // Callers get a read-only view; features can be added only through addFeature.
        return Collections.unmodifiableCollection(m_features);
    }

    public void addFeature(ViewDriver.Feature feature) {
        m_features.add(feature);
    }

    public abstract boolean isResettable();

    /**
     * Statuspannel wird im Context List angezeigt
     */
    public JPanel getStatusPanel() {
        return null;
    }

    public boolean isDisposed() {
        return m_disposed;
    }

    public String getDeviceID() {
        return "";
    }

    public DeviceDriver getDeviceDriver() {
        return m_deviceDriver;
    }

    private ArrayList m_stateListeners = new ArrayList();

    public final void addStateListener(StateListener i_stateListener) {
        m_stateListeners.add(i_stateListener);
    }

    protected final void callStateListeners() {
        // The state is read once and the same value goes to every listener in registration order.
        DeviceState state = getState();

        for (int i = 0, size = m_stateListeners.size(); i < size; ++i) {
            StateListener sl = (StateListener) m_stateListeners.get(i);
            sl.stateChanged(state);
        }
    }

    /**
     * sets the status info value for the key.
     */
    public void setStatusInfo(String key, Object value) {
        // Null keys are rejected; a stored null value reads the same as an absent key through
        // getStatusInfo.
        if (key == null) {
            throw new IllegalArgumentException("key is null");
        }

        m_statusInfo.put(key, value);
    }

    /**
     * returns the status info value for the key. may return null for unknown
     * keys.
     */
    public Object getStatusInfo(String key) {
        return m_statusInfo.get(key);
    }

    /**
     * returns null when not supported
     */
    public Functor getLoadImpl() {
        return null;
    }

    /**
     * returns null when not supported
     */
    public Functor getSaveImpl() {
        return null;
    }


    public static interface StateListener {
        public void stateChanged(DeviceState i_state);
    }
}
