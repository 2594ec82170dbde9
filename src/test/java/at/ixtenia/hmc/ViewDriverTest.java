/*
 * Builds the generic view with ViewDriver.createDummy from two XML groups and checks when their
 * contexts are read. A group is read only when its tab comes on top of an active pane. Edits to
 * the number field are checked against the attribute's range and committed with the Set button. An
 * auto-update context is read again and again while its tab stays on top. MapContext counts its
 * reads, which is how the tests tell when the view read a context.
 */
package at.ixtenia.hmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.ViewTestSupport.MapContext;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCPanel;
import at.ixtenia.hmc.controls.JHMCTabbedPane;

import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * The generic view (ViewDriver.createDummy) of a device whose contexts come from driver XML.
 */
class ViewDriverTest {

    /**
     * general holds a writable int limited to 0-9999 and a boolean. status holds a readonly
     * context with auto_update='50', the one the second test waits on.
     */
    static final String XML = "<grouplist>"
        + "<group name='general'><context name='config' type='string' readonly='no' auto_update='off'><get/><set/>"
        + " <attrib name='number' type='int' format='dec' range='0-9999' readonly='no'>"
        + "  <get_values><value varname='n'/></get_values><set_values><value varname='n'/></set_values></attrib>"
        + " <attrib name='enabled' type='boolean' format='' range='' readonly='no'>"
        + "  <get_values><value varname='e'/></get_values><set_values><value varname='e'/></set_values></attrib>"
        + "</context></group>"
        + "<group name='status'><context name='state' type='string' readonly='yes' auto_update='50'><get/>"
        + " <attrib name='text' type='string' format='' range='' readonly='yes'><get_values><value varname='t'/></get_values></attrib>"
        + "</context></group>"
        + "</grouplist>";

    @Test
    void readsAGroupWhenItsTabIsShownAndCommitsItsEdits() throws Exception {
        // TestDevice stores the pair as the localized string "en-GB_general" = "General".
        ContextManager conman = new ContextManager(new ViewTestSupport.TestDevice("_general", "General"));
        Map<String, MapContext> contexts = ViewTestSupport.contexts(conman, XML);
        MapContext config = contexts.get("config");
        // The map holds "0042" but the field shows "42", and a commit of 7 writes "0007". So the
        // view drops the leading zeros when showing the value and writes four digits back.
        config.vars.put("n", "0042");
        config.vars.put("e", "1");
        contexts.get("state").vars.put("t", "locked");

        JHMCTabbedPane pane = ViewDriver.createDummy(conman, conman.getDevice()).createControls();
        JHMCPanel general = ViewTestSupport.find(pane, JHMCPanel.class, 0);
        assertEquals("general", general.getName());
        // Building the controls alone reads nothing.
        assertEquals(0, config.reads);

        // Activating the pane reads only the group of the selected tab, general at index 0, so
        // state still has zero reads.
        pane.setActive(true);
        assertEquals(1, config.reads);
        assertEquals(0, contexts.get("state").reads);
        JTextField number = ViewTestSupport.find(general, JTextField.class, 0);
        assertEquals("42", number.getText());
        assertTrue(ViewTestSupport.find(general, JCheckBox.class, 0).isSelected());

        // 10000 is outside 0-9999, so the edit state is 2 (not committable). 7 is in range and
        // gives 1, a committable change.
        number.setText("10000");
        assertEquals(2, pane.getEditState());
        number.setText("7");
        assertEquals(1, pane.getEditState());
        ViewTestSupport.find(general, JHMCButton.class, 0).doClick(); // Set
        assertEquals("0007", config.vars.get("n"));
        // After the commit nothing is pending, so the edit state drops back to 0.
        assertEquals(0, pane.getEditState());

        // status comes on top for the first time, which reads state exactly once.
        pane.setSelected(1);
        assertEquals(1, contexts.get("state").reads);
        pane.dispose();
    }

    @Test
    void autoUpdateContextsAreReadAgainWhileTheirTabIsOnTop() throws Exception {
        ContextManager conman = new ContextManager(new ViewTestSupport.TestDevice());
        MapContext state = ViewTestSupport.contexts(conman, XML).get("state");
        state.vars.put("t", "locked");
        JHMCTabbedPane pane = ViewDriver.createDummy(conman, conman.getDevice()).createControls();
        // The pane is selected and activated on the event thread. The lambda rethrows setActive's
        // checked exception unchecked.
        SwingUtilities.invokeAndWait(() -> {
            pane.setSelected(1);
            try { pane.setActive(true); } catch (Exception exc) { throw new RuntimeException(exc); }
        });
        JTextField text = ViewTestSupport.find(ViewTestSupport.find(pane, JHMCPanel.class, 1), JTextField.class, 0);
        assertEquals("locked", text.getText());

        // The map is changed on the event thread, like the other accesses to the pane.
        SwingUtilities.invokeAndWait(() -> state.vars.put("t", "free"));
        // Polls up to 50 times at 100 ms. The empty invokeAndWait lets pending updates reach the
        // field before getText is read.
        for (int i = 0; i < 50 && !"free".equals(text.getText()); i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> { });
        }
        // More than two reads shows that the context was read again repeatedly after the first
        // read on activation.
        assertTrue(state.reads > 2, "reads: " + state.reads);
        assertEquals("free", text.getText());
        SwingUtilities.invokeAndWait(pane::dispose);
    }
}
