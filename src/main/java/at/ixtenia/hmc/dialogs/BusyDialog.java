/*
 * Shows a modal dialog telling the user that a device is busy, with the device ID under the
 * localized message, and asks for a Yes or No answer. showDialog builds it over the main frame and
 * blocks in setVisible until a button or the window close hides it, then reads the stored result
 * code and disposes. Content sits in a BorderLayout panel. A white heading strip with a rendered
 * title image and optional logo is at the top, the scrollable message in the centre, and an
 * absolutely positioned button bar at the bottom. Each button writes m_result before closing.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.HeadingMaker;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * Zeigt einen "Gerät busy-Dialog"
 */
public class BusyDialog extends JDialog
{
	private final static Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
	private final static Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
	/**
	 * Fully transparent colour, used for an invisible 5-pixel line border that acts as an inner
	 * margin around the message text.
	 */
	private final static Color COLOR_Transparent = new Color(0, 0, 0, 0);
	private final static Color COLOR_F5F8FC = new Color(0xF5f8Fc);


	/**
	 * May be null when the logo cannot be loaded; the header then neither takes its height from it
	 * nor shows it.
	 */
	private final static Image IMG_HMCLOGO = ImageLoader.loadImageNoThrow("pics/logos/hmc_logo_small.gif");

	private final static Font FONT_MAIN = new Font("SansSerif", Font.PLAIN, 12);
	private final static Font FONT_TOP = new Font("SansSerif", Font.PLAIN, 18);

	private final static Color COLOR_FONT_TOP = JHMCTabbedPane.COLOR_333333;

	private final static Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);

	public static final int RESULT_NONE = 0;
	public static final int RESULT_YES = 1;
	public static final int RESULT_NO = 2;
	public static final int RESULT_CANCEL = 3;

	/**
	 * Starts as RESULT_NONE and is changed only by the Yes and No handlers. RESULT_NONE is
	 * therefore what showDialog returns when the dialog is closed from the title bar.
	 */
	private int m_result = RESULT_NONE;

	public int getResult()
	{
		return m_result;
	}

	private BusyDialog(String devID, JFrame jframe)
	{
		// ** Args: owner, title, modal
		super(jframe, Localizer.localize("@STR_DeviceBusy"), true);

		// ** neue Größe setzen
		this.setSize(480, 420);

		// ** zentrieren
		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
		// Places the top-left corner 200 pixels left of and above the screen centre. For example,
		// on a 1920x1080 screen the dialog sits at (760, 340).
		this.setLocation((dim.width / 2) - 200, (dim.height / 2) - 200);

		// ****************************************************************************
		// *                  Langer Text Panel /Image                                *
		// ****************************************************************************

		final JPanel jpanel = new JPanel();
		{
			jpanel.setLayout(new BorderLayout());


			// ** Panel wo der Text reinkommt


			final JPanel jpanelMain = new JPanel();

			jpanelMain.setBackground(COLOR_AREA);
			jpanelMain.setBorder(null);

			// Label
			final JTextArea jtextMain = new JTextArea (Localizer.localize("@STR_DeviceBusyText") + "\n" + devID);
			// Word wrap, together with the horizontal scroll bar being turned off below, makes
			// long messages and device IDs break into lines inside the dialog's width.
			jtextMain.setLineWrap (true);
			jtextMain.setWrapStyleWord (true);
			jtextMain.setFont (FONT_MAIN);
			jtextMain.setEditable (false);
			jtextMain.setBorder (BORDER_Margin);

			// ** Layout innerhalb des Panels
			jpanelMain.setLayout(new BorderLayout());
			jpanelMain.add(jtextMain);

			// Scrollpane
			final JScrollPane jspane = new JScrollPane ();
			{
				jspane.setBorder (new LineBorder (COLOR_FRAME, 1));
				jspane.setVerticalScrollBarPolicy (JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
				jspane.setHorizontalScrollBarPolicy (JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
				jspane.getViewport().add(jpanelMain);
			}

			jpanel.add ("Center", jspane);
		}

		// **************************************
		// ** das obere Panel mit Titel          *
		// **************************************

		// ** Das eigentliche Panel
		final JPanel jpanelTop = new JPanel();
		{
			jpanelTop.setLayout (new BorderLayout ());

			// ** Mindest, max Size vorgeben
			jpanelTop.setMinimumSize (new Dimension (40, 120));
			// Height is capped at 120. When the logo loaded, the preferred height follows the
			// image height instead.
			jpanelTop.setMaximumSize (new Dimension (Integer.MAX_VALUE, 120));
			// The header height follows the logo image height, when the logo loaded.
			if (IMG_HMCLOGO != null)
				jpanelTop.setPreferredSize (new Dimension (40, IMG_HMCLOGO.getHeight(null)));

			// ** Hintergrundfarbe
			jpanelTop.setBackground (Color.white);

			// ** Text zum Bild konvertieren
			final Image text_img = HeadingMaker.createImage ("   "+Localizer.localize("@STR_Error"), FONT_TOP, COLOR_FONT_TOP, Color.white);
			// ** in Java Label-Komponente verwandeln...:-/
			JLabel jlabel = new JLabel(new ImageIcon(text_img));

			// The heading text is rendered into an image first and shown as an icon label on the
			// left, with the logo, if present, on the right.
			jpanelTop.add(jlabel, "West");

			// ** HMC Logo
			if (IMG_HMCLOGO != null)
			{
				jlabel = new JLabel(new ImageIcon(IMG_HMCLOGO));
				jpanelTop.add(jlabel, "East");
			}
		}

		jpanel.add(jpanelTop, "North");

		// **************************************
		// ** das untere Panel (Ja / Nein)       *
		// **************************************

		// ** Panel generieren
		final JPanel jpanelBottom = new JPanel();
		{
			jpanelBottom.setMinimumSize (new Dimension (60, 60));
			jpanelBottom.setMaximumSize (new Dimension (Integer.MAX_VALUE, 60));
			jpanelBottom.setPreferredSize (new Dimension (60, 60));
			jpanelBottom.setBackground (COLOR_F5F8FC);
			// Null layout: the buttons below are placed at fixed pixel coordinates inside this
			// 60-pixel-high bar.
			jpanelBottom.setLayout (null);
		}

		jpanel.add ("South", jpanelBottom);


		// **************************************
		// ** JButtons erzeugen + darstellen     *
		// **************************************

		final JButton jbuttonYes = new JHMCButton (Localizer.localize("@STR_Yes"));
		// Button widths come from their preferred sizes, and No is placed after Yes with a
		// 10-pixel gap. For example, a 50-pixel Yes puts No at x = 80.
		final int w_Yes = jbuttonYes.getPreferredSize().width;
		jbuttonYes.setSize (w_Yes, 20);
		jbuttonYes.setLocation(20, 20);
		jpanelBottom.add(jbuttonYes);
		this.getRootPane().setDefaultButton(jbuttonYes);

		jbuttonYes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				m_result = RESULT_YES;
				close();
			}
		});


		// ** Button anlegen
		final JButton jbuttonNo = new JHMCButton (Localizer.localize("@STR_No"));
		final int w_No = jbuttonNo.getPreferredSize().width;
		jbuttonNo.setSize (w_No, 20);
		jbuttonNo.setLocation(20+w_Yes+10, 20);
		jpanelBottom.add(jbuttonNo);
		// This second call replaces Yes as the root pane's default button, so the Enter key
		// triggers No.
		this.getRootPane().setDefaultButton(jbuttonNo);

		jbuttonNo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				m_result = RESULT_NO;
				close();
			}
		});


		// ** Panel anzeigen, dem Dialog eintrichtern, "the end"
		getContentPane().add(jpanel);

		// Listener, dass das Fenster wieder verschwindet
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent event) {
				// Closing from the title bar hides and disposes the dialog without touching
				// m_result.
				close();
			}
		});
	}

	public static int showDialog(String devID)
	{
		final BusyDialog jdialog = new BusyDialog(devID, MainFrame.getInstance());
		// Because the dialog is modal, setVisible blocks here and returns once close hides it. The
		// result is read only after that.
		jdialog.setModal(true);
		jdialog.setVisible(true);

		// Ressource wieder freimachen
		int result = jdialog.getResult();

		// close has already disposed the dialog; disposing again is permitted, and the result
		// field stays readable after disposal.
		jdialog.dispose();
		return result;
	}

	/**
	 * schließt das Fenster...
	 */
	private void close()
	{
		// ** schließt das Fenster
		this.setVisible(false);
		// Hiding first ends the modal wait in showDialog; dispose then releases the native window
		// resources.
		this.dispose();
	}
}
