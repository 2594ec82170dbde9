/*
 * Shows an HTML string in a modal, read-only editor pane and lets the user follow links inside it,
 * replacing the shown page each time. A public showDialog builds the dialog with either a
 * caller-supplied LinkProvider or one that reads pages from a device's stored files. The UI itself
 * is built only in init, which runs from the componentShown callback once the window is on screen.
 * Activated links go through hyperlinkUpdate, which picks defaultLinkProvider for URLs containing
 * a slash and the instance provider otherwise. init_text then loads the returned HTML, copies any
 * head title into the window title, and provider failures are reported through ErrorDialog instead
 * of escaping the listener.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

////////////////////////////////////////////////////////////////////////////////
/// HTMLHelpDialog
/// 
/// information dialog to display html
///////////////////////////////////////////////////////////////////////////////
public class HTMLHelpDialog extends JDialog {
    
    
//---------------------------------------------------------------------------
// CONSTANTS
//---------------------------------------------------------------------------
    private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
    private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
    private static final Color COLOR_Transparent = new Color(0,0,0,0);
    private static final Color COLOR_F5F8FC = new Color(0xf5, 0xf8, 0xfc);
    private static final Font FONT_Main = new Font("SansSerif,SansSerif", Font.PLAIN, 12);
    private static final Font FONT_Top = new Font("SansSerif,SansSerif", Font.BOLD, 20);
    
//---------------------------------------------------------------------------
// INTERFACES
//---------------------------------------------------------------------------
    public interface LinkProvider {
        String getHTML(URL url);
    }

//---------------------------------------------------------------------------
// CONSTRUCTOR
//---------------------------------------------------------------------------
    /**
     * private Constructor
     * @param html
     * @param linkProvider
     */
    private HTMLHelpDialog(final String html, final LinkProvider linkProvider) {
	
	// The main frame owns this modal dialog; linkProvider may be null, in which case links whose
	// text has no slash are ignored.
	super(MainFrame.getInstance(), Localizer.localize("@STR_Info"), true);
	m_linkProvider = linkProvider;
	// Layout waits until the dialog is shown because getInsets reports the real window decorations
	// only once the window has a native peer, and init uses them to size the content area.
	addComponentListener(new ComponentAdapter() {
	    
            @Override
	    public final void componentShown(final ComponentEvent evt) {
		init(html);
	    }
	});

    }
    
    /**
     * private Constructor
     * @param html
     * @param device
     */
    private HTMLHelpDialog(final String html, final Device device) {

        super(MainFrame.getInstance(), Localizer.localize("@STR_Info"), true);
	// Device-backed provider: every link resolved through it is looked up in that device's stored
	// files.
	m_linkProvider = new LinkProvider() {
	    public String getHTML(URL url) {
		return getHTMLFromDevice(url, device);
	    }
	};
	addComponentListener(new ComponentAdapter() {
	    
            @Override
	    public final void componentShown(final ComponentEvent evt) {
		init(html);
	    }
	});
    }
    
/**
 * Used with matches(), so the whole page must fit the pattern; group 1 captures the text between
 * the title tags, and upper or lower case is handled by the character classes rather than by a
 * flag.
 */
Pattern pattern = Pattern.compile(".*<[hH][eE][aA][dD][^>]*>.*<[tT][iI][tT][lL][eE][^>]*>(.*)</[tT][iI][tT][lL][eE][^>]*>.*</[hH][eE][aA][dD][^>]*>.*");
    
    
    /**
     * init
     */
    private void init(final String html) {
	// Size is the content area WIDTH x HEIGHT plus the window insets plus 30 for the bottom button
	// strip; e.g. insets 4/30/4/4 give 608 x 464, and on a 1920 x 1080 screen the second
	// setLocation puts the corner at (656, 308), centring the window.
	Insets insets = getInsets();
	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation(screenSize.width/2, screenSize.height/2);
	setSize(WIDTH+insets.left+insets.right, HEIGHT+insets.top+insets.bottom+30);
	setLocation((screenSize.width/2)-(getWidth()/2), (screenSize.height/2)-(getHeight()/2));

	final JPanel jpanel = new JPanel();
	jpanel.setLayout(new BorderLayout());

	/**
	 * create scroll pane, add halp text and add to ourself
	 */
	m_jeditorPane = new JEditorPane();
	final EditorKit ek = new HTMLEditorKit();
	m_jeditorPane.setEditorKit(ek);
	m_jeditorPane.setEditable(false);
	// Tells the HTML document to ignore a charset meta tag in the page, so such a tag does not
	// interrupt loading text that is already supplied as a Java string.
	m_jeditorPane.getDocument().putProperty("IgnoreCharsetDirective", Boolean.TRUE);
	m_jeditorPane.setForeground(Color.black);
	m_jeditorPane.setFont(FONT_Main);
	jpanel.add(new JScrollPane(m_jeditorPane), BorderLayout.CENTER);

	m_jeditorPane.addHyperlinkListener(new HyperlinkListener() {

	    /**
	     * Occurs on a hyperlink event. Loads the linked page and
	     * shows errors in an error dialog
	     * @param evt
	     */
	    public void hyperlinkUpdate(final HyperlinkEvent evt) {

	        // RuntimeExceptions from the providers usually wrap an IOException, so the cause is
	        // shown when there is one; any other exception is shown as is.
	        try {
		    HTMLHelpDialog.this.hyperlinkUpdate(evt);
		} catch (RuntimeException exc) {
		    if (exc.getCause() != null)
			ErrorDialog.showUnexpectedError(exc.getCause());
		    else
			ErrorDialog.showUnexpectedError(exc);
		} catch (Exception exc) {
		    ErrorDialog.showUnexpectedError(exc);
		}
	    }	    
	});

	/**
	 * bottom panel
	 */
	JPanel jpanelBottom =  new JPanel();
	jpanelBottom.setPreferredSize(new Dimension(30,30));
	jpanelBottom.setBackground(COLOR_F5F8FC);
	// Null layout, so the OK button keeps the absolute position set below; the 30-pixel preferred
	// height is the same 30 that was added to the dialog height above.
	jpanelBottom.setLayout(null);
	jpanel.add(BorderLayout.SOUTH, jpanelBottom);

	/**
	 * OK button and connect it to its Listener
	 */
	JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));

	int w_OK = jbuttonOK.getPreferredSize().width;
	jbuttonOK.setLocation(20, 5);
	jpanelBottom.add(jbuttonOK);
	// Enter triggers OK; both the OK button and the window close box end in close.
	getRootPane().setDefaultButton(jbuttonOK);

	getContentPane().add(jpanel);
	
	jbuttonOK.addActionListener(new ActionListener() {
	    
            /**
	     * Occurrs when ok button is clicked
	     * @param evt
	     */
	    public final void actionPerformed(final ActionEvent evt) {
		
		close();
	    }
	});
	//
	// if dialog is closed by window icon, let the button clic
	addWindowListener(new WindowAdapter() {
	    
            /**
	     * Occurrs on windowClosing
	     * @param evt
	     */
	    public final void windowClosing(final WindowEvent evt) {
		
	    	close();
	    }
	});
	
	// Needs m_jeditorPane, so it must come after the editor pane has been created.
	init_text(html);
    }

    /**
     * These static fields hide the WIDTH and HEIGHT constants inherited through ImageObserver, so
     * init reads 600 and 400 here.
     */
    private static int WIDTH = 600;
    private static int HEIGHT = 400;
    
    /**
     * shows dialog
     * @param html
     * @param device
     */
    public static void showDialog(final String html, final Device device) {

	// setVisible blocks on the modal dialog until close hides it; dispose then runs on the already
	// closed window.
	JDialog jdialog = new HTMLHelpDialog(html, device);
	jdialog.setModal(true);
	jdialog.setVisible(true);
	jdialog.dispose();
    }
    
    /**
     * shows dialog
     * @param html
     * @param linkProvider
     */
    public static void showDialog(final String html, final LinkProvider linkProvider) {

	JDialog jdialog = new HTMLHelpDialog(html, linkProvider);
	jdialog.setModal(true);
	jdialog.setVisible(true);
	jdialog.dispose();
    }
    
//---------------------------------------------------------------------------
// PRIVATE helpers
//---------------------------------------------------------------------------
    /**
     * helper routine to close the dialog
     */
    private void close() {
	
	setVisible(false);
	dispose();
    }
    
    /**
     * Only clicks (ACTIVATED) load pages; hover enter and exit events are ignored. A URL whose
     * text contains a slash is read from its own location by defaultLinkProvider, and any other
     * URL is passed to m_linkProvider.
     */
    private void hyperlinkUpdate(HyperlinkEvent evt) {
	if (evt.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
	    return;
	URL url = evt.getURL();
	if (url.toString().contains("/"))
		init_text(HTMLHelpDialog.defaultLinkProvider.getHTML(url));
	else if (m_linkProvider != null)
	    init_text(m_linkProvider.getHTML(url));
    }
    
    private void init_text(String html) {
	// If the title is empty or only whitespace, the previous title stays, e.g. the localized Info
	// string.
	Matcher matcher = pattern.matcher(html);
	if (matcher.matches())
	{
	    String title = matcher.group(1).trim();
	    if (title.length() > 0)
		setTitle(title);
	}
	// setText replaces the whole document, so each followed link swaps the page rather than
	// appending to it.
	m_jeditorPane.setText(html);
    }
    
    private LinkProvider m_linkProvider;
    private JEditorPane m_jeditorPane;
    
    /**
     * The URL text is the key into the driver's files map; the stored bytes are decoded with the
     * platform default charset and rebuilt line by line with '\n' endings. A missing key gives a
     * null array and a NullPointerException, which the listener reports directly.
     */
    private String getHTMLFromDevice(URL url, Device device) {
	try {
	    System.out.println("fetching html from device:"+device+"//"+url);
	    byte[] dat = (byte[])device.getDeviceDriver().files.get(url.toString());
	    BufferedReader readIn = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(dat)));
	    StringBuilder html = new StringBuilder();
	    while (readIn.ready()) {
		html.append(readIn.readLine());
		html.append('\n');
	    }
	    return html.toString();
	} catch (IOException exc) {
	    throw new RuntimeException(exc);
	}
    }
    
    /**
     * Reads the whole resource behind the URL with the platform default charset and normalises
     * every line end to '\n'; an IOException is rethrown wrapped, so the listener shows its cause.
     */
    public static final LinkProvider defaultLinkProvider = new LinkProvider() {
	public String getHTML(URL url) {
	    try {
		BufferedReader readIn = new BufferedReader(new InputStreamReader(url.openStream()));
		StringBuilder html = new StringBuilder();
		String line;
		while ((line = readIn.readLine()) != null) {
		    html.append(line);
		    html.append('\n');
		}
		return html.toString();
	    } catch (IOException exc) {
		throw new RuntimeException(exc);
	    }
	}
    };
}
