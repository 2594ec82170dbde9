/*
 * Shows a plain help text in a fixed-size modal dialog with a white heading strip, a scrolling
 * word-wrapped text area and an OK button strip. The whole UI is built in the constructor, so show
 * only has to make the dialog visible. setVisible blocks until OK or the close box calls close,
 * which hides and disposes the window. The heading is a rendered image of the localized help
 * string, with the logo on the right when it loaded.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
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
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

////////////////////////////////////////////////////////////////////////////////
/// HelpDialog
/// 
/// information dialog to display help text
///////////////////////////////////////////////////////////////////////////////
public class HelpDialog extends JDialog {

    
//---------------------------------------------------------------------------
// CONSTANTS
//---------------------------------------------------------------------------
    private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
    private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
    private static final Color COLOR_Transparent = new Color(0,0,0,0);
    private static final Color COLOR_F5F8FC = new Color(0xf5, 0xf8, 0xfc);
    /**
     * May be null when the logo cannot be loaded; the constructor checks it before both uses.
     */
    private static final Image IMG_HMCLOGO = ImageLoader.loadImageNoThrow("pics/logos/hmc_logo_small.gif");
    private static final Font FONT_MAIN = new Font("SansSerif,SansSerif", Font.PLAIN, 12);
    private static final Font FONT_TOP = new Font("SansSerif,SansSerif", Font.PLAIN, 18);
    private static final Color COLOR_FONT_TOP = JHMCTabbedPane.COLOR_333333;
    private static final Border BORDER_Margin = new LineBorder(COLOR_Transparent, 5);    
    
//---------------------------------------------------------------------------
// CONSTRUCTOR
//---------------------------------------------------------------------------
    /**
     * private Constructor
     * @param name
     * @param text
     */
    private HelpDialog(final String name, final String text) {
	
	super(MainFrame.getInstance(), Localizer.localize("@STR_Help"), true);

        Dimension dim = null;
	
        //
        // create ui
        //
	setSize(480, 420);
	dim = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation(dim.width/2-200, dim.height/2-200);
	
	/**
	 * internal frame
	 */
	final JPanel jpanel = new JPanel();
	jpanel.setLayout(new BorderLayout());
	
	// 
	// main area holds the text
	//
	final JPanel jpanelMain = new JPanel();
	jpanelMain.setBackground(COLOR_AREA);
	jpanelMain.setBorder(null);
	// Line wrap at word boundaries, together with the horizontal scroll bar that is never shown,
	// keeps long text flowing downward; the transparent 5-pixel line border acts as an inner
	// margin.
	final JTextArea jtextMain = new JTextArea(text);
	jtextMain.setLineWrap(true);
	jtextMain.setWrapStyleWord(true);
	jtextMain.setFont(FONT_MAIN);
	jtextMain.setEditable(false);
	jtextMain.setBorder(BORDER_Margin);
	jpanelMain.setLayout(new BorderLayout());
	jpanelMain.add(jtextMain);
	
	/**
	 * scroll pane
	 */
	final JScrollPane jspane = new JScrollPane();
	jspane.setBorder(new LineBorder(COLOR_FRAME, 1));
	jspane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        jspane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
	jspane.getViewport().add(jpanelMain);
	jpanel.add(BorderLayout.CENTER, jspane);

	/**
	 * top panel ( title bar )
	 */
	JPanel jpanelTop =  new JPanel();
	jpanelTop.setLayout(new BorderLayout());
	// BorderLayout sizes the NORTH panel by its preferred height, which is set below only when the
	// logo loaded; otherwise it comes from the heading label.
	jpanelTop.setMinimumSize(new Dimension(40,120));
	jpanelTop.setMaximumSize(new Dimension(Integer.MAX_VALUE,120));
	// When the logo is loaded, the header height follows the height of the logo image.
	if(IMG_HMCLOGO != null) {
	    jpanelTop.setPreferredSize(new Dimension(40,IMG_HMCLOGO.getHeight(null)));
	}
	jpanelTop.setBackground(Color.white);
	
	// The heading is drawn as an image in FONT_TOP on white to match the panel, and the three
	// leading spaces indent it from the left edge.
	Image text_img = HeadingMaker.createImage("   "+Localizer.localize("@STR_Help"), FONT_TOP, COLOR_FONT_TOP, Color.white);
	JLabel jlabel = new JLabel(new ImageIcon(text_img));
	jpanelTop.add(jlabel, BorderLayout.WEST);
	if(IMG_HMCLOGO != null) {
	    jlabel = new JLabel(new ImageIcon(IMG_HMCLOGO));
	    jpanelTop.add(jlabel, BorderLayout.EAST);
	}
	jpanel.add(jpanelTop, BorderLayout.NORTH);

	/**
	 * bottom panel
	 */
	JPanel jpanelBottom =  new JPanel();
	jpanelBottom.setMinimumSize(new Dimension(60,60));
	jpanelBottom.setMaximumSize(new Dimension(Integer.MAX_VALUE,60));
	jpanelBottom.setPreferredSize(new Dimension(60,60));
	jpanelBottom.setBackground(COLOR_F5F8FC);
	// Null layout means the button needs both setSize and setLocation; with a 60-pixel strip and a
	// 20-pixel button at y = 20, it sits 20 pixels from both the top and the bottom.
	jpanelBottom.setLayout(null);
	jpanel.add(BorderLayout.SOUTH, jpanelBottom);

	/**
	 * OK button and connect it to its Listener
	 */
	JButton jbuttonOK = new JButton(Localizer.localize("@STR_OK"));
	int w_OK = jbuttonOK.getPreferredSize().width;
	jbuttonOK.setSize(w_OK, 20);
	jbuttonOK.setLocation(20, 20);
	jpanelBottom.add(jbuttonOK);
	// Enter activates OK.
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
	
    }
    
    /**
     * shows dialog
     * @param name
     * @param text
     */
    public static void show(final String name, final String text) {

	// Nothing here disposes the dialog; that happens in close before the modal setVisible returns.
	JDialog jdialog = new HelpDialog(name, text);
	jdialog.setModal(true);
	jdialog.setVisible(true);
    }
    
//---------------------------------------------------------------------------
// PRIVATE helpers
//---------------------------------------------------------------------------
    /**
     * helper routine to close the dialog
     */
    private void close() {
	
	// Hiding first ends the modal setVisible call in show, and dispose then releases the native
	// window.
	setVisible(false);
	dispose();
    }
   
}
