/*
 * Asks the user a yes/no question in a modal dialog and returns true only for Yes. The question is
 * shown in a read-only, word-wrapped text area inside a scroll pane. The Yes and No buttons are
 * placed by hand on the bottom panel. Each button stores a result code and closes the dialog.
 * Closing the window any other way leaves the result at RESULT_NONE, which showDialog treats as
 * no.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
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

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class YesNoDialog extends JDialog {

	private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
	private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
	/**
	 * Fully transparent, so the line border built from it acts as a plain 5-pixel margin around
	 * the text.
	 */
	private static final Color COLOR_Transparent = new Color(0, 0, 0, 0);
	private static final Color COLOR_F5F8FC = new Color(245, 248, 252);

	private static final Image IMG_HMCLOGO = ImageLoader
			.loadImageNoThrow("pics/logos/hmc_logo_small.gif");

	private static final Font FONT_MAIN = new Font("SansSerif", Font.PLAIN, 12);
	private static final Font FONT_TOP = new Font("SansSerif", Font.PLAIN, 18);

	private static final Color COLOR_FONT_TOP = JHMCTabbedPane.COLOR_333333;
	private static final Border BORDER_Margin = new LineBorder(
			COLOR_Transparent, 5);

	public static final int RESULT_NONE = 0;
	public static final int RESULT_YES = 1;
	public static final int RESULT_NO = 2;

	private int m_result = RESULT_NONE;

	public int getResult() {
		return m_result;
	}

	private YesNoDialog(final String question, final JFrame jframe) {
		super(jframe, Localizer.localize("@STR_ChangesPending"), true);

		setSize(400, 360);

		final Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

		// Centers a 400-pixel-wide dialog on the screen horizontally; the vertical offset is 200
		// although the height is 360.
		setLocation(dim.width / 2 - 200, dim.height / 2 - 200);

		final JPanel jpanel = new JPanel();

		jpanel.setLayout(new BorderLayout());

		// main:

		final JPanel jpanelMain = new JPanel();

		jpanelMain.setBackground(COLOR_AREA);
		jpanelMain.setBorder(null);

		final JTextArea jtextMain = new JTextArea(question);

		jtextMain.setLineWrap(true);
		jtextMain.setWrapStyleWord(true);
		jtextMain.setFont(FONT_MAIN);
		jtextMain.setEditable(false);
		jtextMain.setBorder(BORDER_Margin);

		// compose:

		jpanelMain.setLayout(new BorderLayout());
		jpanelMain.add(jtextMain);

		// scroll pane:

		final JScrollPane jspane = new JScrollPane();

		jspane.setBorder(new LineBorder(COLOR_FRAME, 1));
		jspane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		// Horizontal scrolling is off, so long lines wrap and only vertical scrolling is offered.
		jspane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		jspane.getViewport().add(jpanelMain);

		// put it all together:

		jpanel.add(BorderLayout.CENTER, jspane);

		// top:

		final JPanel jpanelTop = new JPanel();

		jpanelTop.setLayout(new BorderLayout());
		jpanelTop.setMinimumSize(new Dimension(40, 120));
		jpanelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE, 120));
		if (IMG_HMCLOGO != null)
			jpanelTop.setPreferredSize(new Dimension(40, IMG_HMCLOGO.getHeight(null)));
		jpanelTop.setBackground(Color.white);

		// bottom:

		final JPanel jpanelBottom = new JPanel();

		jpanelBottom.setMinimumSize(new Dimension(60, 60));
		jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE, 60));
		jpanelBottom.setPreferredSize(new Dimension(60, 60));
		jpanelBottom.setBackground(COLOR_F5F8FC);
		jpanelBottom.setLayout(null);

		jpanel.add(BorderLayout.SOUTH, jpanelBottom);

		// buttons:

		final JButton jbuttonYes = new JHMCButton(Localizer.localize("@STR_Yes"));

		final int w_Yes = jbuttonYes.getPreferredSize().width;

		jbuttonYes.setSize(w_Yes, 20);
		jbuttonYes.setLocation(20, 20);

		jpanelBottom.add(jbuttonYes);

		this.getRootPane().setDefaultButton(jbuttonYes);

		jbuttonYes.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				m_result = RESULT_YES;

				close();
			}
		});

		// no:

		final JButton jbuttonNo = new JHMCButton(Localizer.localize("@STR_No"));

		final int w_No = jbuttonNo.getPreferredSize().width;

		jbuttonNo.setSize(w_No, 20);
		// No sits 10 pixels to the right of Yes, whatever Yes's preferred width is.
		jbuttonNo.setLocation(20 + w_Yes + 10, 20);

		jpanelBottom.add(jbuttonNo);

		// This replaces Yes as the root pane's default button, so Enter triggers No.
		this.getRootPane().setDefaultButton(jbuttonNo);

		jbuttonNo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent evt) {
				m_result = RESULT_NO;

				close();
			}
		});

		// all together:

		getContentPane().add(jpanel);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(final WindowEvent evt) {
				// Closing through the window frame keeps m_result at RESULT_NONE.
				close();
			}
		});
	}

	/**
	 * The modal setVisible blocks until a button or the window close hides the dialog; only
	 * RESULT_YES gives true.
	 */
	public static boolean showDialog(final String question) {
		final YesNoDialog jdialog = new YesNoDialog(question,
				MainFrame.getInstance());

		jdialog.setModal(true);
		jdialog.setVisible(true);

		final boolean result = (jdialog.getResult() == RESULT_YES);

		jdialog.dispose();

		return result;
	}

	private void close() {
		setVisible(false);
		dispose();
	}
}
