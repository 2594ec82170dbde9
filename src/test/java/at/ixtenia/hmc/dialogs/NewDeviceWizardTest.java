/*
 * Drives the New device wizard and the Connect and Remove menu items of the single MainFrame in
 * this JVM, against a device process started by StringConnectionTest.startStandin. start()
 * installs two drivers, picks two free ports and starts that process with a plain TCP port and a
 * TCP/IP port that asks for a login; it creates MainFrame only if none exists yet. stop() ends the
 * process and uninstalls the drivers. The static helpers find showing components, click buttons by
 * localized text, read and close error dialogs, and locate device nodes in the tree; other test
 * classes import find and error from here. Each test removes or cancels what it adds, so the
 * shared frame stays usable.
 */
package at.ixtenia.hmc.dialogs;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.devices.DeviceNode;
import at.ixtenia.hmc.drivers.MainDeviceTest;
import at.ixtenia.hmc.drivers.StringConnectionTest;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Devices > New, Connect and Remove in the main frame (built in this JVM as MainFrameTest does),
 * against the device stand-in. Needs a display (xvfb-run).
 */
class NewDeviceWizardTest {
	/**
	 * Driver ids for the RS232 and TCP/IP channels; the RS232 id is expected in the wizard's
	 * driver list after probing.
	 */
	static final String RS232 = "hopf0001_0100_RS232_v0001", TCPIP = "hopf0001_0100_TCPIP_v0001";
	static int tcp, tcpip;
	static Process standin;
	static Runnable uninstall;

	@BeforeAll
	static void start() throws Exception {
		uninstall = MainDeviceTest.install(RS232, TCPIP);
		tcp = StringConnectionTest.freePort();
		tcpip = StringConnectionTest.freePort();
		standin = StringConnectionTest.startStandin("--tcp", "" + tcp, "--tcpip", "" + tcpip, "--user", "admin", "--password", "secret");
		// MainFrame is one instance per JVM shared by the test classes, so it is initialized once,
		// on the event thread, with empty lists.
		if (MainFrame.getInstance() == null)
			EventQueue.invokeAndWait(() -> MainFrame.init(new ArrayList(), new ArrayList()));
	}

	@AfterAll
	static void stop() {
		standin.destroy();
		uninstall.run();
	}

	/** the first showing component of the type in c, with the text unless that is null */
	static <T> T find(Container c, Class<T> type, String text) {
		// Unlike ReinitializeDialogTest.find, hidden components and everything under them are
		// skipped, so only the wizard's current page is searched.
		for (Component child : c.getComponents()) {
			if (!child.isShowing())
				continue;
			// When text is given the child is cast to AbstractButton, so a text is only meaningful
			// for button types.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText())))
				return type.cast(child);
			T t = child instanceof Container ? find((Container) child, type, text) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	static void click(Container c, String key) throws Exception {
		AbstractButton button = find(c, AbstractButton.class, Localizer.localize(key));
		EventQueue.invokeAndWait(button::doClick);
	}

	/** the error dialog's text; closes it */
	static String error() throws Exception {
		ErrorDialog error = window(ErrorDialog.class, d -> true);
		String text = find(error, JTextArea.class, null).getText();
		EventQueue.invokeAndWait(error::dispose);
		return text;
	}

	static JDialog openWizard(int channel) throws Exception {
		// Queued so this thread can look for the wizard while it opens; the wizard is recognized
		// by its localized title, and Forward leaves the channel page.
		EventQueue.invokeLater(MainFrame.getInstance()::openDevice);
		JDialog wizard = window(JDialog.class, d -> Localizer.localize("@STR_NewDevice").equals(d.getTitle()));
		EventQueue.invokeAndWait(() -> find(wizard, JComboBox.class, null).setSelectedIndex(channel));
		click(wizard, "@STR_Button_Forward");
		return wizard;
	}

	/** the index-th showing text field of the wizard's current page */
	static JTextField field(Container c, int index) {
		// The page is the parent of the first showing text field; counting only JTextFields among
		// its direct children yields the index-th one, or null when there are fewer.
		Container page = find(c, JTextField.class, null).getParent();
		for (Component child : page.getComponents())
			if (child instanceof JTextField && index-- == 0)
				return (JTextField) child;
		return null;
	}

	static void type(JTextField field, String text) throws Exception {
		EventQueue.invokeAndWait(() -> field.setText(text));
	}

	static DeviceNode node(String connectionID) {
		TreeNode root = (TreeNode) find(MainFrame.getInstance(), JTree.class, null).getModel().getRoot();
		// Every child of the root is cast to DeviceNode; null is returned once the node is gone,
		// which the Remove test polls for.
		for (int i = 0; i < root.getChildCount(); i++)
			if (((DeviceNode) root.getChildAt(i)).getDeviceDescriptor().connectionID.equals(connectionID))
				return (DeviceNode) root.getChildAt(i);
		return null;
	}

	static void menu(String key) throws Exception {
		// Menu index 1 is taken as Devices; getItem gives null for entries that are not menu
		// items, and each matching item's click is queued so a dialog it opens cannot stall this
		// thread.
		JMenu devices = MainFrame.getInstance().getJMenuBar().getMenu(1);
		for (int i = 0; i < devices.getItemCount(); i++) {
			JMenuItem item = devices.getItem(i);
			if (item != null && item.getText().equals(Localizer.localize(key)))
				EventQueue.invokeLater(item::doClick);
		}
	}

	/** RS232 via TCP/IP: the host and firmware checks, Probe, the driver list, Finish with Connect off */
	@Test
	void addsADisconnectedDevice() throws Exception {
		JDialog wizard = openWizard(3);
		click(wizard, "@STR_Button_Forward");
		// Forward with empty host fields must fail with error 20007, whose text ends with :12000.
		String text = error();
		assertTrue(text.startsWith(Localizer.localize("@STR_Error") + " 20007") && text.endsWith(":12000"), text);

		// The first field takes the host, the second the port.
		type(field(wizard, 0), "localhost");
		type(field(wizard, 1), "" + tcp);
		click(wizard, "@STR_Button_Forward");
		// Probe fills the two fields with the device id and the firmware version.
		click(wizard, "@STR_Probe");
		assertEquals("hopf0001", field(wizard, 0).getText());
		assertEquals("01.00", field(wizard, 1).getText());

		// 1.00 is not in the two-digit form 01.00 and is refused with the same error 20007.
		type(field(wizard, 1), "1.00");
		click(wizard, "@STR_Button_Forward");
		assertTrue(error().startsWith(Localizer.localize("@STR_Error") + " 20007"));
		type(field(wizard, 1), "01.00");
		click(wizard, "@STR_Button_Forward");

		// List entries carry a leading space before the driver id.
		assertEquals(" " + RS232, find(wizard, JList.class, null).getSelectedValue());
		// Clicking the Connect box turns connecting off, so Finish adds the node without a device,
		// hence getDevice is null below.
		EventQueue.invokeAndWait(find(wizard, JCheckBox.class, Localizer.localize("@STR_Connect"))::doClick);
		click(wizard, "@STR_Button_Finish");
		assertFalse(wizard.isShowing());
		DeviceNode node = node("netcat://localhost:" + tcp);
		assertEquals(RS232, node.getDeviceDescriptor().driverID);
		assertEquals(null, node.getDevice());
		// Closing the node leaves no leftover for the later tests.
		EventQueue.invokeAndWait(() -> MainFrame.getInstance().closeDeviceNode(node));
	}

	/** a host name with a hyphen passes the host check */
	@Test
	void acceptsAHostNameWithAHyphen() throws Exception {
		JDialog wizard = openWizard(3);
		type(field(wizard, 0), "time-server.local");
		type(field(wizard, 1), "" + tcp);
		click(wizard, "@STR_Button_Forward");
		// Reaching a page with a Probe button shows that Forward accepted the hyphenated host;
		// Cancel then leaves without probing.
		assertTrue(find(wizard, AbstractButton.class, Localizer.localize("@STR_Probe")) != null);
		click(wizard, "@STR_Cancel");
	}

	/** TCP/IP Probe asks for the login; a wrong password is refused, the right one fills in the device */
	@Test
	void probesOverTCPIPWithLogin() throws Exception {
		JDialog wizard = openWizard(2);
		type(field(wizard, 0), "localhost");
		type(field(wizard, 1), "" + tcpip);
		click(wizard, "@STR_Button_Forward");
		for (String password : new String[] {"wrong", "secret"}) {
			// Queued because Probe opens a LoginDialog that this thread fills in.
			EventQueue.invokeLater(find(wizard, AbstractButton.class, Localizer.localize("@STR_Probe"))::doClick);
			LoginDialog login = window(LoginDialog.class, d -> true);
			EventQueue.invokeAndWait(() -> {
				find(login, JTextField.class, null).setText("admin");
				find(login, JPasswordField.class, null).setText(password);
			});
			click(login, "@STR_OK");
			// Only the wrong password produces an error dialog; the second round goes through.
			if (password.equals("wrong"))
				assertTrue(error().endsWith(Localizer.localize("@STR_WrongUsernameOrPassword")));
		}
		// The probe answer may fill the fields later, so this polls for up to 5 s.
		for (int i = 0; i < 100 && field(wizard, 0).getText().isEmpty(); i++)
			Thread.sleep(50);
		assertEquals("hopf0001", field(wizard, 0).getText());
		assertEquals("01.00", field(wizard, 1).getText());
		click(wizard, "@STR_Cancel");
	}

	/** Devices > Connect on a disconnected node runs DeviceDescriptor.load and ends at the channel test; Remove takes the node away */
	@Test
	void connectEndsAtTheChannelTestAndRemoveTakesTheNodeAway() throws Exception {
		String conn = "netcat://localhost:" + tcp;
		// Adds a disconnected RS232 node straight into the tree, then selects it so the Devices
		// menu acts on it.
		EventQueue.invokeAndWait(() -> MainFrame.getInstance().addDisconnectedDevice(new DeviceDescriptor(5.0, "", RS232, conn, true)));
		EventQueue.invokeAndWait(() -> {
			JTree tree = find(MainFrame.getInstance(), JTree.class, null);
			tree.setSelectionPath(new TreePath(new Object[] {tree.getModel().getRoot(), node(conn)}));
		});
		menu("@STR_Connect");
		// The third paragraph of the error text names the unknown channel RS232, and no device is
		// attached to the node afterwards.
		assertEquals(Localizer.localize("@STR_UnknownChannel") + "\nRS232", error().split("\n\n")[2]);
		assertEquals(null, node(conn).getDevice());

		menu("@STR_Remove");
		// Remove may finish later, so this polls for up to 5 s.
		for (int i = 0; i < 100 && node(conn) != null; i++)
			Thread.sleep(50);
		assertEquals(null, node(conn));
	}
}
