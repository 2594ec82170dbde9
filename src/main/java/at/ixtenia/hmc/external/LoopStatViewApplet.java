/*
 * Applet whose init reads only the "url" page parameter.
 */
package at.ixtenia.hmc.external;

import java.applet.Applet;

public class LoopStatViewApplet extends Applet {
    public void init() {
        String url = getParameter("url");
    }
}
