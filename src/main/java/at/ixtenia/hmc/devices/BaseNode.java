/*
 * Root of the device tree: it keeps the top-level DeviceNode children in a Vector, answers the
 * Swing TreeNode queries from that list, and passes dispose checks, disposal, localization and
 * disconnects on to each child. Its own state and edit state are combined from the children's
 * values. add and remove keep each child's parent link in step with the list and fire a status
 * change so listeners can refresh.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.HMCTreeNode;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Image;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.tree.TreeNode;

public final class BaseNode extends HMCTreeNode {
    /**
     * Kontrollbild
     */
    public static final Image IMAGE_BASENODE = ImageLoader.loadImageFromResource(
        "pics/buttons/tree/home_inaktiv.gif");

    /**
     * Kontrollsymbol (BildICON)
     */
    private static final Icon ICON_BASENODE = new ImageIcon(IMAGE_BASENODE);

    /**
     * Gibt das Kontrollsymbol zur?ck
     */
    public Icon getIcon() {
        return ICON_BASENODE;
    }

    /**
     * Gibt das Kontrollbild zur?ck
     */
    public Image getIconImage() {
        return IMAGE_BASENODE;
    }

    /**
     * Liste der untergeordneten Kontrollen
     */
    Vector m_children = new Vector();

    public boolean beforeDispose() {
        // Asks each child in list order and stops at the first one that returns true, which
        // becomes the result; later children are not asked. With no children the answer is false.
        Iterator iter = m_children.iterator();

        while (iter.hasNext()) {
            DeviceNode devnode = (DeviceNode) iter.next();

            if (devnode.beforeDispose()) {
                return true;
            }
        }

        return false;
    }

    public void dispose() {
        Iterator iter = m_children.iterator();

        while (iter.hasNext()) {
            DeviceNode devnode = (DeviceNode) iter.next();

            // Each child is disposed in its own try, so an exception from one is logged and the
            // remaining children are still disposed.
            try {
                devnode.dispose();
            } catch (Exception exc) {
                System.err.println("Error on disposing device node " + devnode);
                exc.printStackTrace();
            }
        }
    }

    /**
     * F?gt ein Ger?t zu den untergeordneten hinzu
     */
    public void add(DeviceNode i_devnode) {
        // A node may hang under only one parent; a node that already has one is rejected before
        // the list or the node is changed.
        if (i_devnode.getParent() != null) {
            throw new RuntimeException("device node parent != null");
        }

        m_children.add(i_devnode);
        i_devnode.set_parent(this);
        // Fired after the parent link is set, so listeners see the node fully attached.
        fireStatusChanged();
    }

    /**
     * Entfernt ein Ger?t von den untergeordneten
     */
    public void remove(DeviceNode i_devnode) {
        // There is no membership check: the parent is cleared and a status change fired even if
        // the node was not in the list.
        m_children.remove(i_devnode);
        i_devnode.set_parent(null);
        fireStatusChanged();
    }

    public Enumeration children() {
        return m_children.elements();
    }

    public boolean getAllowsChildren() {
        return true;
    }

    /**
     * Gibt ein untergebeordnetes Ger?t zur?ck
     */
    public TreeNode getChildAt(int idx) {
        // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to size-1.
        return (DeviceNode) m_children.elementAt(idx);
    }

    /**
     * Gibt die Anzahl der untergeordneten Ger?te zur?ck
     */
    public int getChildCount() {
        return m_children.size();
    }

    public int getIndex(TreeNode node) {
        return m_children.indexOf(node);
    }

    public TreeNode getParent() {
        return null; // has no parent
    }

    public boolean isLeaf() {
        return false; // can have children
    }

    public String toString() {
        return "";
    }

    public DeviceState getState() {
        int size = m_children.size();

        if (size == 0) {
            // An empty root reports NORMAL.
            return DeviceState.NORMAL;
        }

        DeviceState devState = ((DeviceNode) (m_children.get(0))).getState();

        // Folds the children's states left to right, e.g. with three children the result is
        // unite(unite(s0, s1), s2).
        for (int i = 1; i < size; i++)
            devState = DeviceState.unite(devState,
                    ((DeviceNode) (m_children.get(i))).getState());

        return devState;
    }

    public int getEditState() {
        int size = m_children.size();
        // Starting at 0 makes the result the largest child edit state, or 0 when there are no
        // children or none is above 0.
        int editState = 0;

        for (int i = 0; i < size; i++) {
            int es = ((DeviceNode) (m_children.get(i))).getEditState();

            if (es > editState) {
                editState = es;
            }
        }

        return editState;
    }

    public void localize() throws HMCException_ConnectionFailure {
        // A ConnectionFailure from one child ends the loop, leaving later children unlocalized,
        // and reaches the caller.
        for (int i = 0; i < m_children.size(); i++) {
            ((DeviceNode) (m_children.get(i))).localize();
        }
    }

    /**
     * Returns alternating entries: a device descriptor followed by a Boolean
     * telling whether the device is connected.
     */
    public List getDeviceDescriptorsToSave() {
        // Entries come in pairs, e.g. a connected real device and a virtual one with a physical
        // parent give [descA, TRUE, descParent, TRUE].
        LinkedList todo = new LinkedList();

        Iterator iter = m_children.iterator();

        while (iter.hasNext()) {
            Object next = iter.next();

            if (next instanceof DeviceNode) {
                DeviceNode devnode = (DeviceNode) next;
                DeviceDescriptor devdesc = devnode.getDeviceDescriptor();

                // For a virtual node the physical parent's descriptor is stored, always flagged as
                // connected; if the node has no device or the device has no physical parent,
                // nothing is added for that node.
                if (devdesc.channelID.equals("virtual")) {
                    // virtual devices are saved through their physical parent
                    Device dev = devnode.getDevice();

                    if (dev != null) {
                        // The cast requires the device of a node on the virtual channel to be a
                        // VirtualDevice.
                        Device pp = ((VirtualDevice) dev).getPhysicalParent();

                        if (pp != null) {
                            todo.add(pp.deviceDescriptor);
                            todo.add(Boolean.valueOf(true));
                        }
                    }
                } else {
                    todo.add(devdesc);
                    // Real devices are flagged connected exactly when their node currently holds a
                    // device.
                    todo.add(Boolean.valueOf(devnode.getDevice() != null));
                }
            } else {
                System.err.println("Error: BaseNode's child node " + next
                    + "is not a DeviceNode!");
            }
        }

        return todo;
    }

    protected void selectionStateChanged() {
    }

    public void disconnectDevice(Device i_device) {
        for (int i = 0, size = m_children.size(); i < size; i++) {
            Object object = m_children.get(i);

            if (object instanceof DeviceNode) {
                DeviceNode devnode = (DeviceNode) object;

                // Matches by identity, and every child holding this device is disconnected, not
                // only the first.
                if (devnode.getDevice() == i_device) {
                    devnode.disconnectByError();
                }
            }
        }
    }
}
