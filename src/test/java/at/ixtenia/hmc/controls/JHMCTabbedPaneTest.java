/*
 * Checks JHMCTabbedPane without a device: how the edit states of its panels combine, which tab
 * comes on top when the selected one is removed, and when initializeTab runs. The last test
 * overrides initializeTab to record each call and, while fail is set, to throw. That shows a
 * failed initialization is tried again, while a successful one is never repeated.
 */
package at.ixtenia.hmc.controls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.HMCAdapter;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JHMCTabbedPaneTest {

    @Test
    void editStateIsTheWorstOfThePanels() {
        JHMCTabbedPane pane = new JHMCTabbedPane("test");
        JHMCPanel a = new JHMCPanel();
        JHMCPanel b = new JHMCPanel();
        // A listener that reports the panel as not committable makes any change in b count as
        // state 2.
        b.addHMCListener(new HMCAdapter() {
            public boolean isCommittable() { return false; }
        });
        pane.addTab("A", a);
        pane.addTab("B", b);
        // Codes: 0 nothing pending, 1 changes that can be committed, 2 a change that cannot. The
        // pane reports the highest code of any panel.
        assertEquals(0, pane.getEditState());
        a.notifyOfChange();
        assertEquals(1, pane.getEditState());
        b.notifyOfChange();
        assertEquals(2, pane.getEditState());
        // refresh drops b's pending change, so only a's state 1 remains.
        b.refresh();
        assertEquals(1, pane.getEditState());
        a.setChangesPending(false);
        assertEquals(0, pane.getEditState());
        // With nothing pending, beforeDispose has nothing to ask and returns false.
        assertFalse(pane.beforeDispose()); // nothing to ask
    }

    /** removing the selected tab brings up the tab that slid into its place */
    @Test
    void removingTheSelectedTabShowsTheNextOne() throws Exception {
        JHMCTabbedPane pane = new JHMCTabbedPane("test");
        JHMCPanel a = new JHMCPanel(), b = new JHMCPanel(), c = new JHMCPanel();
        pane.addTab("A", a);
        pane.addTab("B", b);
        pane.addTab("C", c);
        pane.setActive(true);
        pane.setSelected(0);
        // After a is removed, b slides into index 0 and comes on top.
        pane.removeTab(a);
        assertTrue(b.isOnTop());
        assertFalse(c.isOnTop());
    }

    @Test
    void aTabIsInitializedTheFirstTimeItComesOnTop() throws Exception {
        List<String> initialized = new ArrayList<String>();
        // An array, so the anonymous subclass can see the flag change.
        boolean[] fail = {true};
        JHMCTabbedPane pane = new JHMCTabbedPane("test") {
            public void initializeTab(String name) throws HMCException_ConnectionFailure {
                initialized.add(name);
                if (fail[0])
                    throw new HMCException_ConnectionFailure("test");
            }
        };
        JHMCPanel a = new JHMCPanel();
        a.setName("a");
        JHMCPanel b = new JHMCPanel();
        b.setName("b");
        pane.addTab("A", a);
        pane.addTab("B", b);
        pane.setSelected(0);
        // Selecting a tab on an inactive pane initializes nothing.
        assertTrue(initialized.isEmpty());
        // Activation initializes a and the exception escapes. Because a is not marked as
        // initialized, the next activation calls it again, which gives "a", "a".
        assertThrows(HMCException_ConnectionFailure.class, () -> pane.setActive(true));
        fail[0] = false;
        pane.setActive(false);
        pane.setActive(true);  // tried again after the failure
        assertEquals(List.of("a", "a"), initialized);
        assertTrue(a.isOnTop());
        assertFalse(b.isOnTop());

        pane.setSelected(1);
        pane.setSelected(0);
        // b is initialized once, the first time it comes on top. Returning to a does not
        // initialize it again, since its second try succeeded.
        assertEquals(List.of("a", "a", "b"), initialized);
        assertFalse(b.isOnTop());
        pane.setActive(false);
        // Deactivating the pane takes even the selected tab off the top.
        assertFalse(a.isOnTop());
    }
}
