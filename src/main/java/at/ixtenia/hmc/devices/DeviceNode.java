/*
 * Represents one device in the device tree and switches the shared multi pane between that
 * device's tabbed controls and a lazily built "disconnected" info panel. A node is either
 * connected, holding a Device, a view driver and a tabbed pane, or unconnected, holding only a
 * descriptor and, for subdevices, the token under which its parent's subdevice manager lists it.
 * connect, disconnect, disconnectByError and dispose move the node between these states and add or
 * remove the panes they own from the multi pane. Child nodes come from the subdevice manager and
 * are cached in m_lazy_childNodes, so that disconnecting or disposing a parent can cascade to the
 * children built last.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.Disposable;
import at.ixtenia.hmc.HMCTreeNode;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.SubdeviceManager;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.controls.JMultiPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.tree.TreeNode;

public final class DeviceNode
extends HMCTreeNode
implements Disposable
{
	private final static Image IMAGE_DISCONNECTED = ImageLoader.loadImageFromResource("pics/buttons/tree/uhr_nc_01.png");
	private final static Icon  ICON_DISCONNECTED  = new ImageIcon(IMAGE_DISCONNECTED);
	private final static Color fishermans_friend = new Color(204, 238, 255); // hellblau
	private final static Icon ICON_DEVICENODE = new ImageIcon(ImageLoader.loadImageFromResource("pics/buttons/tree/uhr_c_02.png"));

	private final JMultiPane m_jmultiPane;
	private DeviceDescriptor m_devdesc;
	private String           m_shadowString;
	private final DeviceNode            m_parentNode;
	private final SubdeviceManager.Token m_subdeviceToken;
	private ViewDriver       m_viewDriver;
	private Device           m_device;
	private TreeNode         m_parent;
	private Vector           m_lazy_childNodes;
	private JHMCTabbedPane m_tabbedPane;
	private JPanel           m_disconnectedPane;
	private boolean          m_disconnectedByError;
	private boolean          m_disposed;

	public Icon getIcon()
	{
		if(m_device != null)
			return m_device.getTreeIcon();
		else
			return ICON_DISCONNECTED;
	}
	public java.awt.Image getIconImage()
	{
		if(m_device != null)
			return m_device.getTreeIconImage();
		else
			return IMAGE_DISCONNECTED;
	}

	/**
	 * Returns an empty list for an unconnected node. If the subdevice manager throws, the cache is
	 * reset to an empty list, so the tree shows no children rather than failing.
	 */
	private final Vector childNodes()
	{
		if(m_device == null)
			return new Vector();
		try
		{
		// Child nodes are rebuilt from the subdevice manager on every call, and the result is
		// cached in m_lazy_childNodes so that disconnect, dispose and beforeDispose can reach the
		// nodes built last, and the next call can reuse them.
		SubdeviceManager.Token[] devs = m_device.getSubdeviceManager().getSubdevices();
		Vector nodes = new Vector(devs.length);
		for(int i = 0; i < devs.length; i++)
		{
			Device subdev = m_device.getSubdeviceManager().getSubdevice(devs[i]);
			DeviceNode devnode;
			// A loaded subdevice reuses the node it already registered, so expanding the tree
			// again keeps its tabbed pane. An unloaded subdevice keeps the disconnected node built
			// last time from its token, or gets a fresh one.
			if(subdev != null)
			{
				devnode = subdev.getDeviceNode();
				if(devnode == null)
					devnode = new DeviceNode(subdev, m_jmultiPane, this);
			}
			else
			{
				// Only an unconnected, undisposed node with an equal token is reused, so children
				// disposed by an earlier disconnect are replaced with fresh nodes.
				devnode = findLazyChildNode(devs[i]);
				if(devnode == null)
					devnode = new DeviceNode(devs[i].deviceDescriptor, m_jmultiPane, this, devs[i]);
			}
			// A reused node may have been found through its device rather than through this tree,
			// so its parent link is set again on every rebuild.
			devnode.set_parent(this);
			nodes.add(devnode);
		}
		// Returning reused instances keeps getIndex working on nodes that the tree obtained from
		// an earlier call.
		m_lazy_childNodes = nodes;
		}
		catch(HMCException exc)
		{
			exc.printStackTrace();
			m_lazy_childNodes = new Vector();
		}
		return m_lazy_childNodes;
	}

	/**
	 * Searches the previous child list for the disconnected node that represents the given
	 * subdevice token, or returns null if there is none.
	 */
	private DeviceNode findLazyChildNode(SubdeviceManager.Token token)
	{
		if(m_lazy_childNodes == null)
			return null;
		for(int i = 0; i < m_lazy_childNodes.size(); i++)
		{
			Object next = m_lazy_childNodes.get(i);
			if(!(next instanceof DeviceNode))
				continue;
			DeviceNode node = (DeviceNode)next;
			if(node.m_device == null && !node.m_disposed && token.equals(node.m_subdeviceToken))
				return node;
		}
		return null;
	}

	/**
	 *  Create a new device node for a physical or virtual (aggregated) device.
	 *  @param i_device     A connected device.
	 *  @param i_jmultiPane The multi pane to which the device's controls are attached.
	 *  @param i_parentNode The node's parent (may be null).
	 */
	public DeviceNode(Device i_device, JMultiPane i_jmultiPane, DeviceNode i_parentNode)
	throws HMCException_ConnectionFailure
	{
		super();
		m_parent        = null;
		m_lazy_childNodes = null;
		m_device        = i_device;
		m_jmultiPane    = i_jmultiPane;
		m_parentNode    = i_parentNode;
		m_subdeviceToken = null;
		// The device is told about its node before the controls are built, so a later childNodes
		// call on the parent returns this node instead of creating another one.
		m_device.setDeviceNode(this);
		m_devdesc       = m_device.deviceDescriptor;
		m_disconnectedByError = false;
		m_shadowString = null;
		m_disconnectedPane = null;
		m_disposed = false;
		setDeviceDescription(m_devdesc);
		// If building the controls fails, the error is only printed, and the node stays with a
		// null tabbed pane, so show_controls falls back to the disconnected panel.
		try
		{
			m_viewDriver = m_device.getViewDriver();
			m_tabbedPane = m_viewDriver.createControls();
			m_tabbedPane.setName("tabbed pane");
			m_jmultiPane.add(m_tabbedPane, JMultiPane.SCROLLING_OFF);
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
	}

	/**
	 *  Create a new device node with no current connection.
	 *  @param i_devdesc    Device description for future saving to configuration.
	 *  @param i_jmultiPane The multi pane to which the device's controls are attached.
	 *  @param i_parentNode The node's parent (may be null).
	 *  @param i_token      The subdevice associated with this node (one of parent's children).
	 */
	public DeviceNode(DeviceDescriptor i_devdesc, JMultiPane i_jmultiPane, DeviceNode i_parentNode, SubdeviceManager.Token i_token)
	{
		super();
		this.m_parent        = null;
		this.m_lazy_childNodes = null;
		m_device        = null;
		m_jmultiPane    = i_jmultiPane;
		m_parentNode = i_parentNode;
		// The token is what lets connect fetch the subdevice from the parent's subdevice manager
		// later on.
		m_subdeviceToken = i_token;
		m_disconnectedByError = false;
		m_shadowString = null;
		m_disconnectedPane = null;
		m_disposed = false;
		m_devdesc       = i_devdesc;
		setDeviceDescription(m_devdesc);
		m_tabbedPane = null;
	}
	void setDeviceName(final String name)
	{
		setDeviceDescription(m_devdesc, name);
	}
	private void setDeviceDescription(final DeviceDescriptor devDesc)
	{
		setDeviceDescription(devDesc, null);
	}
	private void setDeviceDescription(final DeviceDescriptor devDesc, final String name)
	{
		// yes, devDesc must be non-null!
		String devname;
		if(name != null)
			devname = name;
		else
		{
			if(m_device != null)
				devname = m_device.getTreeName();
			else
				devname = devDesc.deviceName;
			if(devname.toLowerCase().startsWith("hopf"))
				devname = devname.substring(4);
		}
		devname = devname.trim();
		String[] parts;
		if(devDesc.connectionID.startsWith("netcat://"))
			parts = devDesc.connectionID.substring(9).split(":");
		else
			parts = devDesc.connectionID.split(":");
		final String trimmed = parts[0].trim();
		Errors._assert(parts.length > 0);
		if(trimmed.length() > 0)
			m_shadowString = devname + ", " + trimmed;
		else
			m_shadowString = devname;
	}
	public void show_controls()
	{
		if(m_disposed)
			return;
		// A connected node shows its tabbed pane and activates it. Otherwise the disconnected
		// panel is built once, cached, and reused on later calls.
		if(m_tabbedPane != null)
		{
			m_jmultiPane.setVisibleComponent(m_tabbedPane);
			try
			{
				m_tabbedPane.setActive(true);
			}
			catch(HMCException exc)
			{
				exc.printStackTrace();
			}
		}
		else
		{
			if(m_disconnectedPane == null)
			{
				// The plain and error variants differ in their image and in how the connection ID
				// is printed, which is why disconnectByError and connect discard a cached panel
				// that is of the wrong kind.
				if(!m_disconnectedByError)
				{
					Image loadedImg;
					try
					{
						// The image is looked up by the first two characters of the language ID,
						// then in English. If both are missing, the panel draws a localized text
						// instead.
						try
						{
							loadedImg = ImageLoader.loadImageFromResource("pics/infoscreen/disconnected_" + Localizer.getLangID().substring(0, 2) + ".png");
						}
						catch(Throwable thr)
						{
							System.err.println("not found: " + "pics/infoscreen/disconnected_" + Localizer.getLangID().substring(0, 2) + ".png");
							loadedImg = ImageLoader.loadImageFromResource("pics/infoscreen/disconnected_en.png");
						}
					}
					catch(Throwable thr)
					{
						System.err.println("not found: " + "pics/infoscreen/disconnected_en.png");
						loadedImg = null; // no image at all...
					}
					final Image img = loadedImg;
					m_disconnectedPane = new JPanel() {
						public void paintComponent(Graphics g)
						{
							((Graphics2D)(g)).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
							g.setColor(java.awt.Color.white);
							g.fillRect(0, 0, this.getWidth(), this.getHeight());
							g.setColor(JHMCTabbedPane.COLOR_FRAME);
							g.setFont(ViewDriver.FONT_BIG_BOLD);
							if(img != null)
								g.drawImage(img, 0, -34, null);
							else
								g.drawString(Localizer.localize("@STR_Disconnected"), 90, 90);
							int y = 135;
							g.drawString(Localizer.localize("@STR_Device"), 95, y);
							g.drawString(m_devdesc.deviceName, 200, y);
							final String[] split;
							if(m_devdesc.connectionID.startsWith("netcat://"))
								split = m_devdesc.connectionID.substring(9).split(":");
							else
								split = m_devdesc.connectionID.split(":");
							if(split.length < 1) return;
							y += 20;
							g.drawString(Localizer.localize("@STR_Connection"), 95, y);
							g.drawString(split[0],200, y);
							if(split.length < 2) return;
							y += 20;
							g.drawString(split[1],200, y);
						}
					};
					m_disconnectedPane.setLayout(null);
					m_disconnectedPane.setName("disconnected pane");
					m_disconnectedPane.setPreferredSize(new Dimension(700, 550));
					m_jmultiPane.add(m_disconnectedPane);
				}
				else
				{ // disconnected by error
					final Image img;
					Image loadedImg;
					try
					{
						try
						{
							loadedImg = ImageLoader.loadImageFromResource("pics/infoscreen/disconnected_err_" + Localizer.getLangID().substring(0, 2) + ".png");
						}
						catch(Throwable thr)
						{
							System.err.println("not found: " + "pics/infoscreen/disconnected_err_" + Localizer.getLangID().substring(0, 2) + ".png");
							loadedImg = ImageLoader.loadImageFromResource("pics/infoscreen/disconnected_err_en.png");
						}
					}
					catch(Throwable thr)
					{
						System.err.println("not found: " + "pics/infoscreen/disconnected_err_en.png");
						loadedImg = null; // no image at all...
					}
					img = loadedImg;
					m_disconnectedPane = new JPanel() {
						public void paintComponent(Graphics g)
						{
							g.setColor(java.awt.Color.white);
							g.fillRect(0, 0, this.getWidth(), this.getHeight());
							g.setColor(JHMCTabbedPane.COLOR_FRAME);
							g.setFont(ViewDriver.FONT_BIG_BOLD);
							if(img != null)
								g.drawImage(img, 0, -34, null);
							else
								g.drawString(Localizer.localize("@STR_Disconnected"), 90, 90);
							g.drawString(Localizer.localize("@STR_Device"), 95, 145);
							g.drawString(m_devdesc.deviceName, 200, 145);
							g.drawString(Localizer.localize("@STR_ConnectionID"), 95, 165);
							// The error variant prints the full connection ID on one line,
							// including any scheme prefix.
							g.drawString(m_devdesc.connectionID,200, 165);
						}
					};
					m_disconnectedPane.setLayout(null);
					m_disconnectedPane.setName("disconnected pane");
					m_jmultiPane.add(m_disconnectedPane);
				}
			}
			m_jmultiPane.setVisibleComponent(m_disconnectedPane);
		}
	}
	public void set_parent(TreeNode treenode)
	{
		m_parent = treenode;
	}

	//override
	public Enumeration children()
	{
		return
			childNodes().elements();
	}
	//override
	public boolean getAllowsChildren()
	{
		return
			true;
	}
	//override
	public TreeNode getChildAt(int idx)
	{
		// Each tree call rebuilds the child list through childNodes, so indexes are only valid
		// while the subdevice manager's list stays the same.
		return
			(TreeNode)childNodes().elementAt(idx);
	}
	//override
	public int getChildCount()
	{
		return
			childNodes().size();
	}
	//override
	public int getIndex(TreeNode tree_node)
	{
		if(!(tree_node instanceof DeviceNode))
			return -1;
		return
			childNodes().indexOf((DeviceNode)tree_node);
	}
	//override
	public TreeNode getParent()
	{
		return
			m_parent;
	}
	//override
	public boolean isLeaf()
	{
		if(getChildCount() == 0)
			return true;
		else
			return false;
	}
	/**
	 *  @return     The combined state of this device and its subdevices, or NORMAL if there's no device loaded in this node.
	 */
	public DeviceState getState()
	{
		if(m_device == null)
			return DeviceState.NORMAL;
		DeviceState devState = m_device.getState();
		int size = childNodes().size();
		for(int i = 0; i < size; i++)
			devState = DeviceState.unite(devState, ((DeviceNode)childNodes().get(i)).getState());
		return devState;
	}
	/**
	 *  @return     The highest edit state of this node's controls and those of its subdevice nodes.
	 */
	public int getEditState()
	{
		if(m_tabbedPane == null) // device is disconnected
			return 0;
		int myEditState = m_tabbedPane.getEditState();
		SubdeviceManager subdeviceManager = m_device.getSubdeviceManager();
		SubdeviceManager.Token[] tokens;
		try
		{
			tokens = subdeviceManager.getSubdevices();
		}
		catch(HMCException exc)
		{
			exc.printStackTrace();
			return myEditState;
		}
		int size = tokens.length;
		for(int i = 0; i < size; i++)
		{
			Device subdevice;
			try
			{
				subdevice = subdeviceManager.getSubdevice(tokens[i]);
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
				continue;
			}
			if(subdevice == null) // subdevice not loaded
				continue;
			DeviceNode subdevicenode = subdevice.getDeviceNode();
			if(subdevicenode != null)
			{
				int subdeviceEditState = subdevicenode.getEditState();
				if(subdeviceEditState > myEditState)
					myEditState = subdeviceEditState;
			}
		}
		return myEditState;
	}
	public Device getDevice()
	{
		return
			m_device;
	}
	/**
	 * Drops the cached disconnected panel so that it is rebuilt in the new language the next time
	 * it is shown.
	 */
	public void localize()
	throws HMCException_ConnectionFailure {
		System.err.println("devicenode.localize()...");
		if(m_disconnectedPane != null)
		{
			System.err.println("removing disconnected pane in localize()...");
			m_jmultiPane.remove(m_disconnectedPane);
			m_disconnectedPane = null;
		}
		if(m_device == null)
		{
			Errors._assert(m_tabbedPane == null);
			return;
		}
		JHMCTabbedPane oldTabbedPane = m_tabbedPane;
		int idx = oldTabbedPane.getSelected();
		m_device.localize();
		// The tabbed pane is completely recreated (labels etc.),
		//  then the current tab is reverted to its old value.
		m_tabbedPane = m_viewDriver.createControls();
		m_tabbedPane.setName("tabbed pane");
		m_tabbedPane.setActive(m_selected);
		m_jmultiPane.add(m_tabbedPane, JMultiPane.SCROLLING_OFF);
		m_jmultiPane.remove(oldTabbedPane);
		oldTabbedPane.dispose();
		// restore field display comfort.
		try
		{
			// The previously selected tab index is reapplied. If the rebuilt pane has fewer tabs,
			// the error is only logged.
			if(idx >= 0)
				m_tabbedPane.setSelected(idx);
		}
		catch(ArrayIndexOutOfBoundsException exc)
		{
			System.err.println("Error setting tab index: " + idx);
		}
		// getChildAt is used here, so child nodes are rebuilt from the subdevice manager and each
		// connected child relocalizes its own panes in turn.
		int size = getChildCount();
		for(int i = 0; i < size; i++)
		{
			DeviceNode childNode = (DeviceNode)getChildAt(i);
			// this may also be a virtual device (aggregated device)
			childNode.localize();
		}
	}

	/**
	 * Keeps the tabbed pane's active flag in step with the tree selection flag inherited from
	 * HMCTreeNode.
	 */
	protected void selectionStateChanged()
	{
		if(m_tabbedPane != null)
			try { m_tabbedPane.setActive(m_selected); }
			catch(HMCException exc) { exc.printStackTrace(); }
	}
	/**
	 *  Check operations whether they allow navigation within the program, which does not back up changes yet.
	 *  @return     True iff dispose should be canceled. (a dialog may have been shown to the user for confirmation)
	 */
	public boolean beforeDispose()
	{
		// Child nodes are asked first, and the first one that vetoes stops the walk, so this
		// node's own pane is only asked when no child objects.
		if(m_lazy_childNodes != null)
		{
			Iterator iter = m_lazy_childNodes.iterator();
			while(iter.hasNext())
			{
				Object next = iter.next();
				if(next instanceof DeviceNode)
				{
					DeviceNode subdevnode = (DeviceNode)next;
					boolean cancelNodeDispose = subdevnode.beforeDispose();
					if(cancelNodeDispose)
						return true;
				}
			}
		}
		if(m_tabbedPane != null)
			return m_tabbedPane.beforeDispose();
		return false; // no objection to disconnect.
	}
	public void disconnect()
	{
		try
		{
			// a disconnect disconnects all terminals
			//  (so another set of subterminals has to be displayed next time).
			if(m_lazy_childNodes != null)
			{
				// Only the children built by the last childNodes call are disposed; subdevices
				// never expanded in the tree have no node here.
				Iterator iter = m_lazy_childNodes.iterator();
				while(iter.hasNext())
				{
					Object next = iter.next();
					if(next instanceof DeviceNode)
					{
						DeviceNode subdevnode = (DeviceNode)next;
						try
						{
							subdevnode.dispose();
						}
						catch(Exception exc)
						{
							exc.printStackTrace();
						}
					}
				}
			}
			if(m_tabbedPane != null)
			{
				m_jmultiPane.remove(m_tabbedPane);
				m_tabbedPane.dispose();
				m_tabbedPane = null;
				m_viewDriver = null;
			}
		}
		catch(Exception exc)
		{
			exc.printStackTrace();
		}
		finally
		{
			// A device without a virtual parent is owned by this node and is disposed. A device
			// belonging to an aggregated device only loses its reference, because the aggregate
			// still uses it.
			if (m_device != null && m_device.getSubdeviceManager().getVirtualParent() == null)
			{
				if(!m_device.isDisposed())
                    m_device.dispose();
				m_device = null;
			}// else the device is part of an aggregated device
			else if (m_device != null)
				m_device = null;
			// With the tabbed pane gone, this shows the disconnected panel in place of the
			// controls, unless the node is already disposed.
			show_controls();
		}
	}
	public String toString()
	{
		return
			m_shadowString;
	}

	/**
	 * disconnect's show_controls may add a disconnected panel, which is removed again here. The
	 * disposed flag is set even if disconnecting throws, so show_controls and findLazyChildNode
	 * ignore this node from then on.
	 */
	public void dispose()
	{
		try
		{
			disconnect();
			if(m_disconnectedPane != null)
			{
				m_jmultiPane.remove(m_disconnectedPane);
				m_disconnectedPane = null;
			}
		}
		finally
		{
			m_disposed = true;
		}
	}

	public void disconnectByError()
	{
		System.err.println("Device " + m_device + " disconnected by error @ system local time " + new Date());
		// The first error disconnect discards a plain disconnected panel, so that show_controls
		// builds the error variant in its place.
		if(!m_disconnectedByError)
		{
			if(m_disconnectedPane != null)
			{
				m_jmultiPane.remove(m_disconnectedPane);
				m_disconnectedPane = null;
			}
		}
		m_disconnectedByError = true;
		try
		{
			// a disconnect disconnects all terminals
			//  (so another set of subterminals has to be displayed next time).
			if(m_lazy_childNodes != null)
			{
				Iterator iter = m_lazy_childNodes.iterator();
				while(iter.hasNext())
				{
					Object next = iter.next();
					if(next instanceof DeviceNode)
					{
						DeviceNode subdevnode = (DeviceNode)next;
						try
						{
							subdevnode.dispose();
						}
						catch(Exception exc)
						{
							exc.printStackTrace();
						}
					}
				}
			}
			if(m_tabbedPane != null)
			{
				m_jmultiPane.remove(m_tabbedPane);
				m_tabbedPane.dispose();
				m_tabbedPane = null;
				m_viewDriver = null;
			}
		}
		finally
		{
			// Unlike disconnect, this disposes the device even when it belongs to an aggregated
			// device.
			if(!m_device.isDisposed())
                m_device.dispose();
            m_device = null;
		}
		// The error panel is shown at once only when this node is selected in the tree; otherwise
		// it appears when the node is next selected.
		if(m_selected)
			show_controls();
	}
	public void connect()
	throws HMCException
	{
		if(m_device != null) // devnode is already connected.
			return;
		// A subdevice node connects its parent first, then fetches its device from the parent's
		// subdevice manager by its token. Any other node loads its device from the descriptor.
		if(m_devdesc.channelID.startsWith("subdevice"))
		{
			if(m_parentNode.m_device == null)
				m_parentNode.connect();
			m_device = m_parentNode.m_device.getSubdeviceManager().getSubdevice(m_subdeviceToken);
		}
		else
			m_device = m_devdesc.load();
		m_device.setDeviceNode(this);
		setDeviceDescription(m_device.deviceDescriptor);
		ViewDriver vd = m_device.getViewDriver();
		if(vd == null)
			vd = ViewDriver.createDummy(m_device.getContextManager(), m_device);
		m_viewDriver = vd;
		boolean success = false;
		try
		{
			m_tabbedPane = m_viewDriver.createControls();
			m_tabbedPane.setName("tabbed pane");
			success = true;
		}
		finally
		{
			// If creating the controls throws, the freshly loaded device is disposed and the node
			// is reset to unconnected before the exception propagates.
			if(!success)
			{
				if(!m_device.isDisposed())
                    m_device.dispose();
                m_device = null;
				m_tabbedPane = null;
			}
		}
		m_jmultiPane.add(m_tabbedPane, JMultiPane.SCROLLING_OFF);
		// After an error disconnect, the cached error panel is dropped so that a later plain
		// disconnect builds the plain variant. A plain panel is kept, because it is still correct.
		if(m_disconnectedByError)
		{
			if(m_disconnectedPane != null)
				m_jmultiPane.remove(m_disconnectedPane);
			m_disconnectedPane = null;
		} // else disconnect pane will be lazily loaded to multipane if needed...
		m_disconnectedByError = false;
	}
	public DeviceDescriptor getDeviceDescriptor()
	{
		return m_devdesc;
	}
	public void refresh()
	{
		MainFrame.getInstance().repaint();
	}
	/**
	 * Unregisters this node's cached children from their devices, so the next childNodes call
	 * builds new nodes for them. It then has the main frame rebuild its tree.
	 */
	public void refreshChildNodes()
	{
		if(m_lazy_childNodes != null)
		{
			Iterator iter = m_lazy_childNodes.iterator();
			while(iter.hasNext())
			{
				DeviceNode devnode = (DeviceNode)iter.next();
				Device device = devnode.getDevice();
				if(device != null)
					device.setDeviceNode(null);
			}
		}
		m_lazy_childNodes = null;
		MainFrame.getInstance().recreate();
	}
	private void printMultiPaneComponents()
	{
		Component[] components = m_jmultiPane.getComponents();
		System.err.println("number of components on multipane: " + components.length);
		for(int i = 0; i < components.length; i++)
			System.err.println("component on multipane: " + components[i]);
	}
	public JHMCTabbedPane getTabbedPane() {
		return m_tabbedPane;
	}
}
