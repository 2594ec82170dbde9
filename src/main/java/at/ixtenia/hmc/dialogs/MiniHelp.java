/*
 * Shows a short text as a borderless, non-modal pop-up with word-wrapped text, white padding and a
 * black frame. The pop-up hides and disposes itself when it loses activation or the text is
 * pressed or clicked. Its owner is a Frame or Dialog, given directly or found by create, which
 * walks up the component's parents. A move listener pulls it back so that its right and bottom
 * edges stay within the screen.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.LineBorder;

/**
 * A balloon-text-style tool tip.
 * 
 */
public class MiniHelp extends JDialog {

	private static final Color COLOR_YELLOW = new Color(0xFFFFDD);
	private static final Color COLOR_FRAME = new Color(0x333333);

	private static final Font FONT = new Font("SansSerif", Font.PLAIN, 11);

	private String m_text;

	int m_ax, m_ay;

	public MiniHelp(String i_text) throws HeadlessException {
		// Uses the main frame as owner.
		this(MainFrame.getInstance(), i_text);
	}

	public MiniHelp(Frame i_frame, String i_text) {
		super(i_frame, false);
		init(i_text);
	}
	
	public MiniHelp(Dialog i_dialog, String i_text) {
		super(i_dialog, false);
		init(i_text);
	}
	
	/**
	 * A factory method that creates a MiniHelp owned by i_comp or by its
	 * nearest Frame or Dialog ancestor.
	 */
	public static MiniHelp create(Component i_comp, String i_text){
		// Walks up the parent chain until a Frame or Dialog is found. A component with neither as
		// an ancestor ends with a null parent, and then i_comp.getParent() throws
		// NullPointerException.
		if(i_comp instanceof Frame){
			return new MiniHelp((Frame) i_comp, i_text);
		} else if (i_comp instanceof Dialog){
			return new MiniHelp((Dialog) i_comp, i_text);
		} else {
			return create(i_comp.getParent(), i_text);
		}
	}
	
	private void init(String i_text){
		addWindowListener(new WindowAdapter() {
			// Losing focus, for example by clicking elsewhere, closes the tip.
			public void windowDeactivated(WindowEvent evt) {
				setVisible(false);
				dispose();
			}
		});

		setUndecorated(true);
		setResizable(false);

		JTextArea jtext = new JTextArea(i_text);
		jtext.setFont(FONT);
		jtext.setTabSize(4);
		jtext.setDisabledTextColor(COLOR_FRAME);
		// Disabled, so the text cannot be edited. The disabled text colour set above keeps it
		// readable in dark grey.
		jtext.setEnabled(false);
		jtext.setLineWrap(true);
		jtext.setWrapStyleWord(true);
		// 12 px of white padding inside the black frame.
		jtext.setBorder(new LineBorder(Color.white, 12));
		
		JPanel jpanel = new JPanel();
		jpanel.setLayout(new BorderLayout());
		jpanel.add(jtext, BorderLayout.CENTER);
		jpanel.setBorder(new LineBorder(Color.black, 2));

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(jpanel, BorderLayout.CENTER);

		// Adds 4 to cover the 2 px black border on each side of the panel.
		setSize((int) jtext.getPreferredSize().getWidth() + 4, (int) jtext.getPreferredSize().getHeight() + 4);

		jtext.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				setVisible(false);
				dispose();
			}

			// Handling the press as well closes the tip without waiting for the click to complete.
			public void mousePressed(MouseEvent evt) {
				setVisible(false);
				dispose();
			}
		});

		// keep the tip fully on screen
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent evt) {
				Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();

				int x = getX();
				int y = getY();
				int w = getWidth();
				int h = getHeight();

				// Only the right and bottom edges are clamped. For example, a 300 px wide tip at
				// x=1800 on a 1920 px screen moves to x=1620. Negative positions are left as they
				// are.
				if (x + w > screensize.width) {
					x = screensize.width - w;
				}
				if (y + h > screensize.height) {
					y = screensize.height - h;
				}

				setLocation(x, y);
			}
		});
	}

}
