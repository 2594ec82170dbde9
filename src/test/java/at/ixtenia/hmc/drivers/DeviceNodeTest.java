/*
 * Builds a DeviceNode on the event thread for a MainDevice made over a netcat connection to a
 * local device process, then checks the round trip of its generic controls. The name field must
 * first show the device's current name. After a new name is typed and Set is clicked, a direct
 * :CFG request on the same connection must report it. Another name is then written through that
 * connection, and Refresh must show it. The finally block disposes node, connection, process and
 * driver in the reverse order of their creation.
 */
package at.ixtenia.hmc.drivers;

import static at.ixtenia.hmc.dialogs.ReinitializeDialogTest.find;
import static org.junit.jupiter.api.Assertions.assertEquals;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.controls.JMultiPane;
import at.ixtenia.hmc.devices.DeviceNode;
import at.ixtenia.hmc.drivers.hopf_string.MainDevice;
import at.ixtenia.hmc.drivers.hopf_string.SerialStringConnection;
import at.ixtenia.hmc.drivers.hopf_string.StringConnection;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.EventQueue;

import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * The node MainFrame.addDevice builds for a device that MainDevice.create made on a netcat
 * connection to the device stand-in: the generic controls read the device, Set writes to it and
 * Refresh reads it again.
 */
class DeviceNodeTest {

    @Test
    void genericControlsSetAndRefresh() throws Exception {
        String id = MainDeviceTest.DRIVER;
        Runnable uninstall = MainDeviceTest.install(id);
        int port = StringConnectionTest.freePort();
        Process standin = StringConnectionTest.startStandin("--tcp", "" + port);
        SerialStringConnection conn = new SerialStringConnection("netcat://localhost:" + port);
        // A one-element array lets the lambda on the event thread hand the node back.
        DeviceNode[] node = new DeviceNode[1];
        try {
            MainDevice device = MainDevice.create(new DeviceDescriptor(5.0, "", id, "netcat://localhost:" + port, true), conn);
            // The constructor and show_controls can throw checked exceptions, which
            // invokeAndWait's Runnable cannot pass on, so they are rethrown unchecked.
            EventQueue.invokeAndWait(() -> {
                try {
                    node[0] = new DeviceNode(device, new JMultiPane(), null);
                    node[0].show_controls();
                } catch (Exception exc) {
                    throw new RuntimeException(exc);
                }
            });
            JHMCTabbedPane pane = node[0].getTabbedPane();
            // The first text field in the tabbed pane holds the name that was read from the
            // device.
            JTextField name = find(pane, JTextField.class, null);
            assertEquals("Clock 1", name.getText());

            EventQueue.invokeAndWait(() -> {
                name.setText("Hall");
                find(pane, JHMCButton.class, Localizer.localize("@STR_Set")).doClick();
            });
            // Asked on the test's own connection with a 3000 ms timeout; after the name, the other
            // fields 0042;1;2 must be unchanged.
            StringConnection.Answer answer = conn.request(1, SerialStringConnection.decorateString(":CFG"), 3000);
            assertEquals(":CFG;Hall;0042;1;2", answer.text);

            // Changes the device behind the node's back, so only Refresh can bring Desk into the
            // field.
            conn.request(1, SerialStringConnection.decorateString(":CFG;Desk;0042;1;2"), 3000);
            EventQueue.invokeAndWait(() -> find(pane, JHMCButton.class, Localizer.localize("@STR_Refresh")).doClick());
            assertEquals("Desk", name.getText());
        } finally {
            if (node[0] != null)
                EventQueue.invokeAndWait(node[0]::dispose);
            conn.dispose();
            standin.destroy();
            uninstall.run();
        }
    }
}
