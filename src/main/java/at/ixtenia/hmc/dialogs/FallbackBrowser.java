/*
 * A minimal HTML viewer window built on a JEditorPane, with a single back button. The constructor
 * only stores the start page. The UI is built and that page loaded in init, which runs from
 * componentShown once the frame is displayed. Activating a link pushes the current page onto
 * m_history and loads the target. Back loads the last history entry and removes it only after
 * loading succeeds. Every load goes through setPage, which records m_activePage and then tries to
 * take the window title from the page's head title.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;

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
import java.io.IOException;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.EditorKit;
import javax.swing.text.html.HTMLEditorKit;

public class FallbackBrowser extends JFrame {

	// ************************************************************************
	//
	// FIELDS
	//
	// ************************************************************************

	private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
	private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
	private static final Color COLOR_Transparent = new Color(0, 0, 0, 0);
	private static final Color COLOR_F5F8FC = new Color(245, 248, 252);
	private static final Font FONT_Main = new Font(
			"SansSerif,SansSerif", Font.PLAIN, 12);
	private static final Font FONT_Top = new Font(
			"SansSerif,SansSerif", Font.BOLD, 20);
	/**
	 * Size of the content area; init adds the frame insets plus 30 px for the navigation strip.
	 */
	private static int WIDTH = 800, HEIGHT = 600;

	// extracts the page title from the HTML head
	Pattern pattern = Pattern
			.compile(".*<[hH][eE][aA][dD][^>]*>.*<[tT][iI][tT][lL][eE][^>]*>(.*)</[tT][iI][tT][lL][eE][^>]*>.*</[hH][eE][aA][dD][^>]*>.*");

	private JEditorPane m_jeditorPane;
	private HTMLHelpDialog.LinkProvider m_linkProvider;
	private String m_page;
	/**
	 * Visited page URLs as strings, used as a stack: the last element is the most recent page.
	 */
	private LinkedList m_history = new LinkedList();
	/**
	 * URL of the page last passed to setPage; it is pushed onto the history when a link is
	 * followed.
	 */
	private String m_activePage;

	// ************************************************************************
	//
	// CONSTRUCTOR
	//
	// ************************************************************************

	public FallbackBrowser(String i_page) {
		if (i_page == null)
			i_page = "";
		this.m_page = i_page;

		// Construction of the UI waits until the frame is shown; by then getInsets reports the
		// real frame decorations that init uses for sizing.
		this.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				init();
			}
		});
	}

	// ************************************************************************
	//
	// METHODS
	//
	// ************************************************************************

	private void init() {
		// size this window
		Insets insets = this.getInsets();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		this.setLocation((screenSize.width / 2), (screenSize.height / 2));
		// With insets of 31 top and 8 on the other sides, the frame becomes 816 x 669.
		this.setSize(WIDTH + insets.left + insets.right, HEIGHT + insets.top
				+ insets.bottom + 30);

		// Re-centres on the screen using the final size.
		this.setLocation(((screenSize.width / 2) - (this.getWidth() / 2)),
				((screenSize.height / 2) - (this.getHeight() / 2)));

		// text pane
		this.getContentPane().setLayout(new BorderLayout());
		m_jeditorPane = new JEditorPane();

		EditorKit editorKit = new HTMLEditorKit();
		m_jeditorPane.setEditorKit(editorKit);
		m_jeditorPane.setEditable(false);
		// Tells the HTML loader to ignore charset declarations inside the page instead of aborting
		// the load with a charset change.
		m_jeditorPane.getDocument().putProperty("IgnoreCharsetDirective",
				Boolean.TRUE);
		m_jeditorPane.setBackground(Color.white);
		m_jeditorPane.setForeground(Color.black);
		m_jeditorPane.setFont(FONT_Main);
		JScrollPane jspane = new JScrollPane(m_jeditorPane);
		this.getContentPane().add(jspane, BorderLayout.CENTER);

		// navigation panel
		JPanel jpanelTop = new JPanel();
		jpanelTop.setPreferredSize(new Dimension(30, 30));
		this.getContentPane().add(jpanelTop, BorderLayout.NORTH);

		// create buttons
		final JButton jbuttonBack = new JHMCButton("<-");
		jbuttonBack.setSize(jbuttonBack.getPreferredSize().width, 20);
		// Starts disabled because the history is empty until a link has been followed.
		jbuttonBack.setEnabled(false);
		jpanelTop.add(jbuttonBack);

		// add eventlisteners
		jbuttonBack.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent evt) {
				// The entry is removed only after the load succeeds; on an IOException it stays
				// and the button remains enabled. Loading from here does not push onto the
				// history.
				if (!m_history.isEmpty()) {
					String page = (String) m_history.getLast();
					try {
						setPage(page);
					} catch (IOException exc) {
						exc.printStackTrace();
						ErrorDialog.showUnexpectedError(exc);
						return;
					}
					m_history.removeLast();
				}

				if (m_history.isEmpty()) {
					jbuttonBack.setEnabled(false);
				}
			}
		});

		m_jeditorPane.addHyperlinkListener(new HyperlinkListener() {
			public void hyperlinkUpdate(HyperlinkEvent evt) {
				if (evt.getEventType().equals(
						HyperlinkEvent.EventType.ACTIVATED)) {
					try {
						// Turns a link without a resolvable URL into an exception so that it
						// reaches the error dialog below.
						if (evt.getURL() == null) {
							throw new NullPointerException("url == null");
						}
						String page = evt.getURL().toString();

						// store actual page onto history stack
						m_history.addLast(m_activePage);

						jbuttonBack.setEnabled(true);

						setPage(page);
					} catch (RuntimeException exc) {
						// Wrapped exceptions are reported by their cause, which carries the
						// underlying failure.
						if (exc.getCause() != null) {
							ErrorDialog.showUnexpectedError(exc.getCause());
						} else {
							ErrorDialog.showUnexpectedError(exc);
						}
					} catch (Exception exc) {
						ErrorDialog.showUnexpectedError(exc);
					}
				}
			}
		});

		try {
			this.setPage(this.m_page);
		} catch (IOException exc) {
			exc.printStackTrace();
			ErrorDialog.showUnexpectedError(exc);
		}
	}

	/**
	 * Set the visible URL
	 */
	private void setPage(String url) throws IOException {
		// Set before loading, so if the load throws, this still holds the attempted URL.
		m_activePage = url;

		m_jeditorPane.setPage(url);

		this.setTitle();
	}

	/**
	 * No-argument overload; it calls the inherited setTitle(String) with the extracted title.
	 */
	private void setTitle() {
		Matcher matcher = pattern.matcher(m_jeditorPane.getText());
		// When the text does not match the pattern, the window title is left unchanged.
		if (matcher.matches()) {
			String title = matcher.group(1).trim();
			if (title.length() > 0) {
				setTitle(title);
			} else {
				// An empty title element falls back to the page URL as the window title.
				setTitle(m_jeditorPane.getPage().toString());
			}
		}
	}

}
