/*
 * Drives the single MainFrame of this JVM through its menus, toolbar, language combo and device
 * tree, always on the event thread. frame creates the frame once, and every test then shares it.
 * That is why each test undoes what it changed (language, verbose log, added device) in a finally
 * block. selectLanguage, texts and openAndClose are the shared steps. openAndClose also relies on
 * ReinitializeDialogTest.window to pick up the modal dialog.
 */
package at.ixtenia.hmc;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.controls.JHMCToolbarButton;
import at.ixtenia.hmc.controls.JMultiPane;
import at.ixtenia.hmc.devices.DeviceNode;
import at.ixtenia.hmc.dialogs.IconHelpDialog;
import at.ixtenia.hmc.dialogs.InfoDialog;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.Component;
import java.awt.EventQueue;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTree;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;

/**
 * The main frame as MainFrame.init builds it (in this JVM, as NTSConfigTest does): language combo,
 * Help > Info, the toolbar "?", Tools > Verbose log, the overview and welcome cards.
 */
class MainFrameTest {

	/**
	 * MainFrame.init runs at most once per JVM; later calls reuse getInstance, so state left
	 * behind by one test is seen by the next.
	 */
	static MainFrame frame() throws Exception {
		if (MainFrame.getInstance() == null)
			EventQueue.invokeAndWait(() -> MainFrame.init(new ArrayList(), new ArrayList()));
		return MainFrame.getInstance();
	}

	/**
	 * Picks the combo entry whose langID matches. If no entry matches, nothing is selected and the
	 * language stays as it was.
	 */
	static void selectLanguage(MainFrame f, String langID) throws Exception {
		EventQueue.invokeAndWait(() -> {
			JComboBox combo = ViewTestSupport.find(f.status_bar, JComboBox.class, 0);
			for (int i = 0; i < combo.getItemCount(); i++)
				if (((MainFrame.LangItem) combo.getItemAt(i)).langID.equals(langID))
					combo.setSelectedIndex(i);
		});
	}

	/** menu, menu item and toolbar tooltip texts */
	static List<String> texts(MainFrame f) {
		// Order of the list: each menu's title followed by its item texts, then the toolbar
		// tooltips. Separators and other non-item components are skipped.
		List<String> texts = new ArrayList<>();
		for (int m = 0; m < f.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = f.getJMenuBar().getMenu(m);
			texts.add(menu.getText());
			for (Component item : menu.getMenuComponents())
				if (item instanceof JMenuItem) texts.add(((JMenuItem) item).getText());
		}
		// Counts buttons upward from index 0 and stops at the first index where find returns null.
		for (int i = 0; ViewTestSupport.find(f.getContentPane(), JHMCToolbarButton.class, i) != null; i++)
			texts.add(ViewTestSupport.find(f.getContentPane(), JHMCToolbarButton.class, i).getToolTipText());
		return texts;
	}

	/** opens the modal dialog by button, checks its title and leaves it with its OK button */
	static void openAndClose(AbstractButton opener, Class<? extends JDialog> type) throws Exception {
		// invokeLater rather than invokeAndWait: the click opens a modal dialog, so doClick only
		// returns once the dialog closes, and waiting on it here would hang the test.
		EventQueue.invokeLater(opener::doClick);
		// The predicate accepts the dialog only once its first button exists, because the OK
		// button is looked up right after.
		JDialog dialog = window(type, d -> ViewTestSupport.find(d, JButton.class, 0) != null);
		// Both dialogs opened here carry the Info title.
		assertEquals(Localizer.localize("@STR_Info"), dialog.getTitle());
		JButton ok = ViewTestSupport.find(dialog, JButton.class, 0);
		assertEquals(Localizer.localize("@STR_OK"), ok.getText());
		// invokeAndWait, so the dialog has finished closing before isShowing is checked.
		EventQueue.invokeAndWait(ok::doClick);
		assertFalse(dialog.isShowing());
	}

	@Test
	void languageComboSwitchesEveryText() throws Exception {
		MainFrame f = frame();
		try {
			// The finally block switches back to en-GB, since later tests share this frame.
			selectLanguage(f, "de-DE");
			assertEquals("de-DE", MainFrame.getLangID());
			List<String> german = texts(f);
			assertEquals("Datei", german.get(0));
			assertTrue(german.contains("Neues Gerät"), german.toString());
			assertTrue(german.stream().noneMatch(t -> t.startsWith("#")), german.toString());
		} finally {
			selectLanguage(f, "en-GB");
		}
		List<String> english = texts(f);
		assertEquals("File", english.get(0));
		assertTrue(english.stream().noneMatch(t -> t.startsWith("#")), english.toString());
	}

	@Test
	void infoIconHelpAndVerboseLog() throws Exception {
		MainFrame f = frame();
		// Menu 3, item 0 is Help > Info.
		openAndClose(f.getJMenuBar().getMenu(3).getItem(0), InfoDialog.class);
		JHMCToolbarButton help;
		// Walks the toolbar buttons until one has the Help tooltip. If none matches, find returns
		// null and the loop throws a NullPointerException.
		for (int i = 0; !Localizer.localize("@STR_Help").equals(
				(help = ViewTestSupport.find(f.getContentPane(), JHMCToolbarButton.class, i)).getToolTipText()); i++) { }
		openAndClose(help, IconHelpDialog.class);

		// Menu 2 is Tools, and its first check box item is Verbose log.
		JCheckBoxMenuItem verbose = ViewTestSupport.find(f.getJMenuBar().getMenu(2).getPopupMenu(), JCheckBoxMenuItem.class, 0);
		assertEquals(Localizer.localize("@STR_Verbose_Log"), verbose.getText());
		EventQueue.invokeAndWait(verbose::doClick);
		// The empty task lets any events queued by the click run before the asserts.
		EventQueue.invokeAndWait(() -> { });
		try {
			assertTrue(Errors.getDebugMode());
			assertEquals(Errors.DEVMODE_DL, Errors.DEBUG_LEVEL);
			// the menus are built again on every language switch or device change
			EventQueue.invokeAndWait(f::recreate);
			// recreate replaced the menu items, so the check box is looked up again. Its selected
			// state must reflect the current debug mode.
			verbose = ViewTestSupport.find(f.getJMenuBar().getMenu(2).getPopupMenu(), JCheckBoxMenuItem.class, 0);
			assertTrue(verbose.isSelected());
		} finally {
			// The second click turns verbose logging off again, so later tests run without debug
			// mode.
			EventQueue.invokeAndWait(verbose::doClick);
			EventQueue.invokeAndWait(() -> { });
		}
		assertFalse(Errors.getDebugMode());
	}

	@Test
	void rootShowsOverviewAndNoSelectionTheWelcomeCard() throws Exception {
		MainFrame f = frame();
		DeviceDescriptor devdesc = new DeviceDescriptor(1.0, "", "hopf0001_0100_RS232_v0001", "/dev/ttyS0:9600-8-N-1", false);
		EventQueue.invokeAndWait(() -> f.addDisconnectedDevice(devdesc));
		JTree tree = ViewTestSupport.find(f.getContentPane(), JTree.class, 0);
		Object root = tree.getModel().getRoot();
		// Assumes that addDisconnectedDevice appends the new node as the root's last child.
		DeviceNode node = (DeviceNode) tree.getModel().getChild(root, tree.getModel().getChildCount(root) - 1);
		try {
			assertSame(devdesc, node.getDeviceDescriptor());
			JMultiPane cards = ViewTestSupport.find(f.getContentPane(), JMultiPane.class, 0);
			EventQueue.invokeAndWait(() -> tree.setSelectionPath(new TreePath(root)));
			OverviewPanel overview = ViewTestSupport.find(f.getContentPane(), OverviewPanel.class, 0);
			// The overview panel sits inside the card that is shown while the root is selected.
			assertSame(overview.getParent(), cards.getVisibleComponent());
			EventQueue.invokeAndWait(() -> tree.setSelectionPath(null));
			// With no selection, the visible card is the welcome panel.
			WelcomePanel welcome = (WelcomePanel) cards.getVisibleComponent();
			// pics/welcome/startbild_en.xml: one link at 40,40 sized 200x30, opened from run/
			assertTrue(new java.io.File("run", welcome.getLink(40, 40)).isFile());
			// The link spans x 40 to 239 (40 + 200), so x 240 lies just past its right edge and
			// finds no link.
			assertNull(welcome.getLink(240, 40));
		} finally {
			// The added device is closed again so the tree looks the same for the other tests.
			EventQueue.invokeAndWait(() -> f.closeDeviceNode(node));
		}
	}
}
