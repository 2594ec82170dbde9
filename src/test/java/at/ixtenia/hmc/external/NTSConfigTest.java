package at.ixtenia.hmc.external;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.sun.jna.Library;
import com.sun.jna.Native;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.PasswordDialog;
import at.ixtenia.hmc.internals.Localizer;

/**
 * The network configuration assistant against two device stand-ins (stubs/nts_standin.py) in the
 * namespace hmc-dev; the assistant's side runs in hmc-host (stubs/nts_netns.sh), so no broadcast
 * leaves the machine. Needs root, iproute2, python3 and a display (xvfb-run).
 */
class NTSConfigTest {
	static final String A = "00:03:C7:00:00:01", B = "00:03:C7:00:00:02";

	/**
	 * Binds the three libc functions by name; C is loaded once, when the interface is first used.
	 */
	interface LibC extends Library {
		LibC C = Native.load("c", LibC.class);
		int open(String path, int flags);
		int setns(int fd, int nstype);
		int close(int fd);
	}

	/** moves the calling thread (only it) into the network namespace behind path */
	static void enter(String path) {
		// setns moves only the calling thread into the namespace the descriptor refers to; the
		// assertion fails when either open or setns fails, and closing the descriptor afterwards
		// leaves the thread where it is.
		int fd = LibC.C.open(path, 0);
		assertTrue(fd >= 0 && LibC.C.setns(fd, 0x40000000) == 0, path);
		LibC.C.close(fd);
	}

	static <T> T inHost(Callable<T> c) throws Exception {
		// The new thread enters the host namespace and then runs the call, leaving the test thread
		// in its own; get blocks until it ends and rethrows a failure wrapped in an
		// ExecutionException.
		FutureTask<T> task = new FutureTask<>(() -> { enter("/run/netns/hmc-host"); return c.call(); });
		new Thread(task).start();
		return task.get();
	}

	static void sh(String... cmd) throws Exception {
		// Waits for the command but ignores its exit code, so a failing down on a machine without
		// the namespaces does not stop setup.
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	@BeforeAll
	static void up() throws Exception {
		// Taking the namespaces down first clears anything an aborted run may have left before
		// they are built again.
		sh("sh", "stubs/nts_netns.sh", "down");
		sh("sh", "stubs/nts_netns.sh", "up");
	}

	@AfterAll
	static void down() throws Exception {
		sh("sh", "stubs/nts_netns.sh", "down");
	}

	List<Process> devices = new ArrayList<>();

	@BeforeEach
	void start() throws Exception {
		// Device A starts with a fixed address, a gateway and both passwords; device B uses DHCP,
		// protocol version 0 and firmware 1.3, and reads back without serial, address or mask.
		device("--mac", A, "--type", "NTS-A", "--serial", "SN1", "--host", "ntsa", "--ip", "10.77.0.50",
				"--gw", "10.77.0.254", "--pw-device", "device1", "--pw-master", "master1");
		device("--mac", B, "--type", "NTS-B", "--proto", "0", "--fw", "1.3", "--dhcp", "--host", "ntsb");
	}

	void device(String... args) throws Exception {
		List<String> cmd = new ArrayList<>(List.of("ip", "netns", "exec", "hmc-dev", "python3", "stubs/nts_standin.py"));
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).start();
		devices.add(p);
		assertTrue(new BufferedReader(new InputStreamReader(p.getInputStream())).readLine().startsWith("ready"));
	}

	@AfterEach
	void stop() {
		devices.forEach(Process::destroy);
	}

	static NTSConfig.DeviceInfo find(String mac) throws Exception {
		// Searches from the host namespace and returns the first device with that hardware
		// address, or null when none answers.
		for (Object o : inHost(NTSConfig::searchDevices))
			if (((NTSConfig.DeviceInfo)o).hw_addr.equals(mac))
				return (NTSConfig.DeviceInfo)o;
		return null;
	}

	static byte[] enc(String pw) {
		// The password is copied into a zero-filled 16-byte buffer and encoded in place, giving
		// the form that pw_device and pw_master hold; it must fit in 16 bytes.
		byte[] b = new byte[16];
		System.arraycopy(pw.getBytes(), 0, b, 0, pw.length());
		NTSConfig.encode_pw(b);
		return b;
	}

	static NTSConfig.DeviceInfo with(NTSConfig.DeviceInfo d, String host, int conf, String ip, String mask) {
		// Copies a device and replaces host name, configuration type, address and mask, with a
		// fixed gateway; conf goes in twice, as the configuration type and again after the
		// protocol version, where configuresTcpipAndDhcp reads it back as dhcp_enabled.
		return new NTSConfig.DeviceInfo(d.dev_name, d.hw_addr, d.hw_addr_raw, d.ser_nr, d.fw_major, d.fw_minor, host,
				conf, ip, mask, "10.1.0.1", d.pw_device, d.pw_master, d.prot_version, conf, 0);
	}

	@Test
	void discoversEveryDevice() throws Exception {
		List<String> found = new ArrayList<>();
		for (Object o : inHost(NTSConfig::searchDevices))
			found.add(o.toString().replace("\r\n", "|"));
		// Sorting makes the comparison independent of the order in which the answers arrive; each
		// CR LF in toString became '|' so one device fits on one line.
		found.sort(null);
		assertEquals(List.of("device name: NTS-A|hw addr: 00:03:C7:00:00:01|serial: SN1|fw: 1.11|hostname: ntsa"
				+ "|conf type: 0|ip: 10.77.0.50|netmask: 255.255.255.0|gateway: 10.77.0.254|prot_version: 1"
				+ "|dhcp enabled: 0|bonding enabled: 0",
				"device name: NTS-B|hw addr: 00:03:C7:00:00:02|serial: N/A|fw: 1.3|hostname: ntsb|conf type: 1"
				+ "|ip: |netmask: |gateway: |prot_version: 0|dhcp enabled: 0|bonding enabled: 0"), found);
	}

	@Test
	void configuresTcpipAndDhcp() throws Exception {
		NTSConfig.DeviceInfo a = find(A), b = find(B);
		assertTrue(inHost(() -> NTSConfig.sendConfig(with(a, "dhcphost", 1, "", ""), "")));
		assertTrue(inHost(() -> NTSConfig.sendConfig(with(b, "newhost", 0, "10.1.2.3", "255.255.0.0"), "")));
		// The same change with a mask whose set bits are not contiguous returns false, and the
		// read-back below still shows the mask sent before it.
		assertFalse(inHost(() -> NTSConfig.sendConfig(with(b, "newhost", 0, "10.1.2.3", "255.0.255.0"), "")));
		NTSConfig.DeviceInfo a2 = find(A), b2 = find(B);
		assertEquals("dhcphost 1 1", a2.host_name + " " + a2.conf_type + " " + a2.dhcp_enabled);
		assertEquals("newhost 0 10.1.2.3 255.255.0.0 10.1.0.1",
				b2.host_name + " " + b2.conf_type + " " + b2.ip_addr + " " + b2.net_mask + " " + b2.gateway);
	}

	@Test
	void setsPasswords() throws Exception {
		NTSConfig.DeviceInfo a = find(A);
		assertArrayEquals(enc("device1"), a.pw_device);
		assertTrue(inHost(() -> NTSConfig.sendPassword_device(a, enc("device22"))));
		assertTrue(inHost(() -> NTSConfig.sendPassword_master(a, enc("master22"))));
		NTSConfig.DeviceInfo a2 = find(A);
		assertArrayEquals(enc("device22"), a2.pw_device);
		assertArrayEquals(enc("master22"), a2.pw_master);
	}

	@Test
	void resetsToDefaults() throws Exception {
		NTSConfig.DeviceInfo a = find(A);
		assertTrue(inHost(() -> NTSConfig.sendConfig(with(a, "other", 1, "", ""), "")));
		assertTrue(inHost(() -> NTSConfig.sendPassword_master(a, enc("master22"))));
		// The reset follows a changed configuration and master password, and the read-back shows
		// both back at the values A was started with.
		assertTrue(inHost(() -> NTSConfig.sendResetToDefaults(a)));
		NTSConfig.DeviceInfo a2 = find(A);
		assertEquals("ntsa 0 10.77.0.50", a2.host_name + " " + a2.conf_type + " " + a2.ip_addr);
		assertArrayEquals(enc("master1"), a2.pw_master);
	}

	static <T extends Component> T comp(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			// Depth-first search returning the first component of the type; with text given, the
			// child is cast to AbstractButton and matched on its label, so text works only for
			// button types.
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton)child).getText())))
				return type.cast(child);
			if (child instanceof Container) {
				T t = comp((Container)child, type, text);
				if (t != null)
					return t;
			}
		}
		return null;
	}

	/** The assistant lists the devices it finds; a wrong master password is refused before anything is sent. */
	@Test
	void assistantRefusesWrongMasterPassword() throws Exception {
		if (MainFrame.getInstance() == null)
			EventQueue.invokeAndWait(() -> MainFrame.init(new ArrayList(), new ArrayList()));
		// Keeps a descriptor for the test thread's own namespace, used in finally to bring the
		// event thread back.
		int root = LibC.C.open("/proc/thread-self/ns/net", 0);
		// The dialog does its work on the event thread, so that thread is moved into the host
		// namespace for the whole test.
		EventQueue.invokeAndWait(() -> enter("/run/netns/hmc-host"));
		try {
			EventQueue.invokeAndWait(NTSConfig::showDialog);
			JDialog assistant = window(JDialog.class);
			assertEquals(Localizer.localize("@STR_NCA_HMC_Network_Configuration_Assistant"), assistant.getTitle());
			JList jlist = null;
			// Polls up to 200 times, 50 ms apart (ten seconds in all), until the list shows both
			// devices, looking the list up again on each pass.
			for (int i = 0; i < 200 && (jlist == null || jlist.getModel().getSize() < 2); i++, Thread.sleep(50))
				jlist = comp(assistant, JList.class, null);
			assertEquals(2, jlist.getModel().getSize());
			final JList list = jlist;
			EventQueue.invokeAndWait(() -> {
				for (int i = 0; i < 2; i++)
					if (((NTSConfig.DeviceInfo)list.getModel().getElementAt(i)).hw_addr.equals(A))
						list.setSelectedIndex(i);
			});
			EventQueue.invokeAndWait(() -> assertTrue(comp(assistant, JCheckBox.class, Localizer.localize("@STR_NCA_BONDING_ENABLED")).isEnabled()));
			AbstractButton set = comp(assistant, AbstractButton.class, Localizer.localize("@STR_NCA_Set_Master_Password"));
			// The click is queued, not awaited, so the test thread goes on to find the password
			// dialog the click opens.
			EventQueue.invokeLater(set::doClick);
			PasswordDialog pwd = window(PasswordDialog.class);
			EventQueue.invokeAndWait(() -> {
				comp(pwd, JPasswordField.class, null).setText("wrong1");
				comp(pwd, AbstractButton.class, Localizer.localize("@STR_OK")).doClick();
			});
			ErrorDialog error = window(ErrorDialog.class);
			String text = comp(error, JTextArea.class, null).getText();
			EventQueue.invokeAndWait(() -> error.dispose());
			// The error text ends with the wrong master password message, which shows the password
			// was refused.
			assertTrue(text.endsWith(Localizer.localize("@STR_NCA_Wrong_master_password")), text);
			EventQueue.invokeAndWait(() -> assistant.dispose());
		} finally {
			// Returns the event thread to the namespace saved above, so later tests on the same
			// event thread do not run in the host namespace.
			EventQueue.invokeAndWait(() -> LibC.C.setns(root, 0x40000000));
			LibC.C.close(root);
		}
	}
}
