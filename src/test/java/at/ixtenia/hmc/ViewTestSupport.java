/*
 * Test helpers for the view and context tests. MapContext is an XMLContext whose values live in a
 * map instead of a connected device. TestDevice is a Device that holds only localized strings, and
 * every other method does nothing or returns a fixed value. contexts parses driver XML and
 * registers one MapContext for each element directly under a group. find searches a Swing tree for
 * the index-th component of a type.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.drivers.hopf_string.Var;
import at.ixtenia.hmc.internals.DeviceDriver;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.swing.Icon;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Test helpers: a device that holds only localized strings, and contexts built from driver XML
 * (&lt;group&gt;&lt;context&gt;...) whose values stand in a map instead of a connected device.
 */
final class ViewTestSupport {

    /** An XMLContext whose "device" is the map vars: get() reads it, set() writes it. */
    static final class MapContext extends XMLContext {
        /**
         * Shared with the tests: they write device values here before a refresh and read committed
         * values after a commit.
         */
        final Map<String, String> vars = new HashMap<String, String>();
        /**
         * Counts calls to get, so tests can tell when the view read this context.
         */
        int reads = 0;

        MapContext(String group, Element node) {
            super(true, true, group, node, null);
        }

        /**
         * Builds fresh Var objects from the map on every call, so each read sees the map's current
         * values.
         */
        protected HashMap get() {
            reads++;
            HashMap result = new HashMap();
            for (Map.Entry<String, String> e : vars.entrySet())
                result.put(e.getKey(), new Var(e.getKey(), e.getValue()));
            return result;
        }

        /**
         * Writes each outgoing Var into the map under its name, whatever the name is.
         */
        protected HashMap set(HashMap out) {
            for (Object var : out.values())
                vars.put(((Var) var).name, ((Var) var).value);
            return null;
        }
    }

    static final class TestDevice extends Device {
        TestDevice(String... strings) {
            super(new DeviceDescriptor(1.0, "Test", "hopf0001_0100_RS232_v0001", "", false), (DeviceDriver) null, null);
            // Arguments come in key/value pairs, and an odd count throws
            // ArrayIndexOutOfBoundsException. Keys get the "en-GB" prefix, so "_general" is stored
            // as "en-GB_general".
            for (int i = 0; i < strings.length; i += 2)
                m_strings.put("en-GB" + strings[i], strings[i + 1]);
        }
        public Icon getTreeIcon() { return null; }
        public Image getTreeIconImage() { return null; }
        public DeviceState getState() { return DeviceState.NORMAL; }
        public String getConnectionName() { return ""; }
        public DateTimeInfo getDateTime() { return null; }
        public void setDateTime(long timestamp) { }
        public void reset() { }
        protected void disposeImpl() { }
        public boolean isRemovable() { return true; }
        public boolean isDisconnectable() { return true; }
        public boolean isResettable() { return false; }
    }

    /** Builds, initializes and registers a MapContext for every context in the groups of xml. */
    static Map<String, MapContext> contexts(ContextManager conman, String xml) throws Exception {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        Map<String, MapContext> result = new HashMap<String, MapContext>();
        // getElementsByTagName finds group elements at any depth below the root.
        NodeList groups = root.getElementsByTagName("group");
        for (int i = 0; i < groups.getLength(); i++) {
            Element group = (Element) groups.item(i);
            NodeList children = group.getChildNodes();
            // Only element children of a group become contexts; whitespace text nodes are skipped.
            // A context nested inside another, like flags in BitmapContextTest, gets no MapContext
            // of its own.
            for (int j = 0; j < children.getLength(); j++) {
                if (!(children.item(j) instanceof Element))
                    continue;
                MapContext context = new MapContext(group.getAttribute("name"), (Element) children.item(j));
                // init runs before the context is handed to the ContextManager.
                context.init();
                conman.integrateContext(context);
                // Results are keyed by context name, so a second context with the same name
                // replaces the first.
                result.put(context.getName(), context);
            }
        }
        return result;
    }

    /** The index-th component (from 0) of the given type under c, in depth-first order. */
    static <T extends Component> T find(Container c, Class<T> type, int index) {
        // A one-element array, so the countdown is shared across all recursive calls.
        int[] left = {index};
        return type.cast(find(c, type, left));
    }

    private static Component find(Container c, Class<?> type, int[] left) {
        for (Component child : c.getComponents()) {
            // Only matches of the type decrement the counter, and the test happens before the
            // decrement. For index 1, the first match turns 1 into 0 and the second match returns.
            if (type.isInstance(child) && left[0]-- == 0)
                return child;
            // Each child's subtree is searched before its next sibling, matches included, which
            // gives depth-first pre-order.
            if (child instanceof Container) {
                Component found = find((Container) child, type, left);
                if (found != null)
                    return found;
            }
        }
        // Returns null when the tree holds no more than index matches.
        return null;
    }
}
