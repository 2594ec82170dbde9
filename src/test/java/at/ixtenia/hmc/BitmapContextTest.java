/*
 * Checks that a bitmap context nested inside a string context splits the hex value of variable f
 * into boolean attributes by bit position, and that clearing one of those bits is written back
 * into f on commit. ViewTestSupport.contexts builds the outer context as a MapContext, so f lives
 * in a plain map. Each bit is then read and set through the BooleanData proxy that the
 * ContextManager holds under "clock.<attribute name>".
 */
package at.ixtenia.hmc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.ixtenia.hmc.ViewTestSupport.MapContext;
import at.ixtenia.tools.dataclasses.BooleanData;

import org.junit.jupiter.api.Test;

/**
 * A &lt;context type="bitmap"&gt; nested in a context, as XMLContext builds it.
 */
class BitmapContextTest {

    /**
     * The set list names only b_sync at pos 3, and sync is the only attribute that is not
     * readonly, so it is the one bit the test changes.
     */
    static final String XML = "<grouplist><group name='clock'>"
        + "<context name='config' type='string' readonly='no' auto_update='off'><get/><set/>"
        + " <context name='flags' type='bitmap' format='hex' range='' readonly='no' auto_update='off'>"
        + "  <get_values><value varname='f'/></get_values><set_values><value varname='f'/></set_values>"
        + "  <get><bit name='b_sync' pos='3'/><bit name='b_low' pos='0'/><bit name='b_alarm' pos='6'/></get>"
        + "  <set><bit name='b_sync' pos='3'/></set>"
        + "  <attrib name='sync' type='boolean' format='' range='' readonly='no'>"
        + "   <get_values><value varname='b_sync'/></get_values><set_values><value varname='b_sync'/></set_values></attrib>"
        + "  <attrib name='low' type='boolean' format='' range='' readonly='yes'><get_values><value varname='b_low'/></get_values></attrib>"
        + "  <attrib name='alarm' type='boolean' format='' range='' readonly='yes'><get_values><value varname='b_alarm'/></get_values></attrib>"
        + " </context>"
        + "</context></group></grouplist>";

    @Test
    void splitsTheStringIntoBitsAndWritesAChangedBitBack() throws Exception {
        ContextManager conman = new ContextManager(new ViewTestSupport.TestDevice());
        MapContext config = ViewTestSupport.contexts(conman, XML).get("config");
        // Trace of "4a": 0x4a is 0100 1010, so bit 0 is 0 (low is false), bit 3 is 1 (sync is
        // true) and bit 6 is 1 (alarm is true).
        config.vars.put("f", "4a");
        config.refresh();
        assertTrue(bit(conman, "sync").getValue());    // a = 1010
        assertFalse(bit(conman, "low").getValue());
        assertTrue(bit(conman, "alarm").getValue());   // 4 = 0100

        // Clearing bit 3 of 0x4a gives 0x42, so the other set bits survive the write back, and the
        // commit stores the lowercase "42".
        bit(conman, "sync").setValue(false);
        assertTrue(config.isDirtyFlagged());
        assertTrue(config.commit());
        assertEquals("42", config.vars.get("f"));

        // "08" sets only bit 3, which shows that a refresh replaces the locally edited bits with
        // the map's value.
        config.vars.put("f", "08");
        config.refresh();
        assertTrue(bit(conman, "sync").getValue());
        assertFalse(bit(conman, "alarm").getValue());
    }

    /**
     * The cast fails with a ClassCastException if the attribute named is not boolean.
     */
    private static BooleanData.Proxy bit(ContextManager conman, String name) {
        return (BooleanData.Proxy) conman.get("clock." + name).attconProxy.aquireDataProxy();
    }
}
