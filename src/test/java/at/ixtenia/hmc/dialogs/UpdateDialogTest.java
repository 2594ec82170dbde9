package at.ixtenia.hmc.dialogs;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.choose;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.find;
import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.window;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.control_managers.ControlManager;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.EventQueue;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Devices > Update with no device selected: the device list comes from config/update_method.cfg,
 * a firmware file is picked and checked. The check ends at the blanked S-record prefixes of
 * UpdateHelper, so every line counts as an S0 record and a second line is refused.
 * Needs a display (xvfb-run).
 */
class UpdateDialogTest
{
	@TempDir
	Path dir;

	@Test
	void firmwareFileIsChecked() throws Exception
	{
		// what MainFrame reads from run/config/update_method.cfg (the tests run outside run/)
		Field field = MainFrame.class.getDeclaredField("m_updateTypeForDevice");
		field.setAccessible(true);
		Object old = field.get(null);
		HashMap<Integer, List<String>> map = new HashMap<>();
		map.put(1, Arrays.asList("0001"));
		field.set(null, map);
		// null means no device selected. invokeLater keeps this thread free to find the dialog.
		EventQueue.invokeLater(() -> UpdateDialog.showDialog(null));
		UpdateDialog dialog = window(UpdateDialog.class);
		try
		{
			assertEquals("0001", find(dialog, JComboBox.class, null).getSelectedItem());
			JTextField file = find(dialog, JTextField.class, null);
			AbstractButton select = find(dialog, AbstractButton.class, Localizer.localize("@STR_Select_File"));
			AbstractButton start = find(dialog, AbstractButton.class, Localizer.localize("@STR_Start"));

			// A single S0 line passes: the field turns VALID_COLOR and Start is enabled.
			Path one = Files.writeString(dir.resolve("one.a20"), "S00600004844521B\n");
			choose(select::doClick, one.toFile());
			assertEquals(ControlManager.VALID_COLOR, file.getBackground());
			assertTrue(start.isEnabled());

			// A second line is refused with -2, and Start must turn off.
			Path two = Files.writeString(dir.resolve("two.a20"), "S00600004844521B\nS9030000FC\n");
			choose(select::doClick, two.toFile());
			ErrorDialog error = window(ErrorDialog.class);
			String text = find(error, JTextArea.class, null).getText();
			EventQueue.invokeAndWait(error::dispose);
			assertTrue(text.endsWith("Selected file is not a valid update-file!\n\n-2"), text);
			assertFalse(start.isEnabled());
		}
		finally
		{
			EventQueue.invokeAndWait(dialog::dispose);
			field.set(null, old);
		}
	}
}
