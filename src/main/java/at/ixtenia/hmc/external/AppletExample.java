package at.ixtenia.hmc.external;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example: does an applet host's part for NTPStatViewApplet and LoopStatViewApplet, as no applet
 * host runs here. Gives the applet its parameters through an AppletStub, calls init and start and
 * shows it in a frame. Usage:
 * AppletExample at.ixtenia.hmc.external.NTPStatViewApplet mode=loops "files=FILE1;FILE2"
 */
public class AppletExample {

	/**
	 * Minimal host stub: the applet reads its parameters from the given map, and the document base
	 * equals the code base, which is the working directory as a file URL.
	 */
	static AppletStub stub(final Map<String, String> params) {
		return new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return getCodeBase(); }
			public URL getCodeBase() {
				try {
					return new File(".").toURI().toURL();
				} catch (MalformedURLException exc) {
					throw new RuntimeException(exc);
				}
			}
			public String getParameter(String name) { return params.get(name); }
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		};
	}

	public static void main(final String[] args) throws Exception {
		final Map<String, String> params = new HashMap<String, String>();
		// Arguments after the class name are name=value pairs split at the first '=', so a value
		// may itself contain '='. An argument without '=' throws, and a repeated name keeps the
		// last value.
		for (int i = 1; i < args.length; i++)
			params.put(args[i].substring(0, args[i].indexOf('=')), args[i].substring(args[i].indexOf('=') + 1));
		final Applet applet = (Applet) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		applet.setStub(stub(params));
		// Frame building, init and start all run on the event dispatch thread. invokeAndWait keeps
		// main blocked until the frame is visible.
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				JFrame jframe = new JFrame(args[0]);
				jframe.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				applet.setPreferredSize(new Dimension(NTPStatView.CONTENT_W, NTPStatView.CONTENT_H));
				jframe.add(applet);
				applet.init();
				applet.start();
				jframe.pack();
				jframe.setVisible(true);
			}
		});
	}
}
