/*
 * Shows the fixed info screen image with the program version drawn over it, in a modal dialog
 * sized to the image plus a 30-pixel OK strip. As in the other dialogs, the constructor only
 * registers a componentShown listener, and init builds the UI once the window is on screen and its
 * insets are known. The version is painted in an overridden paint of the content panel after its
 * children, so it lands on top of the image label. showDialog blocks until OK or the close box
 * calls close, then disposes the dialog.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

////////////////////////////////////////////////////////////////////////////////
/// InfoDialog
/// 
/// information dialog 
///////////////////////////////////////////////////////////////////////////////
public class InfoDialog extends JDialog {
    
    
//---------------------------------------------------------------------------
// CONSTANTS
//---------------------------------------------------------------------------
    private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
    private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
    private static final Color COLOR_Transparent = new Color(0,0,0,0);
    private static final Color COLOR_F5F8FC = new Color(0xf5, 0xf8, 0xfc);
    /**
     * One image serves every language and is loaded once when the class initialises; init reads
     * its width and height directly.
     */
    private static final Image IMG = ImageLoader.loadImageNoThrow("pics/infoscreen/infoscreen_en.png");
    private static final Font FONT_Main = new Font("SansSerif,SansSerif", Font.PLAIN, 12);

    private static final Font FONT_Top = new Font("SansSerif,SansSerif", Font.BOLD, 20);
    
    
//---------------------------------------------------------------------------
// CONSTRUCTOR
//---------------------------------------------------------------------------
    /**
     * private Constructor
     */
    private InfoDialog() {
	
	super(MainFrame.getInstance(), Localizer.localize("@STR_Info"), true);
	addComponentListener(new ComponentAdapter() {
	    
            @Override
	    public final void componentShown(final ComponentEvent evt) {
		init();
	    }
	});

    }
    
    /**
     * init
     */
    private void init() {
	
	// Sets the title bar icon to the main frame's icon image.
	setIconImage(MainFrame.IMAGE_HMCICON);
	Insets insets = getInsets();
	// Window size is the image plus the insets plus 30 for the bottom strip; e.g. a 400 x 250
	// image with insets 4/30/4/4 gives 408 x 314, placed at (756, 383) on a 1920 x 1080 screen.
	setSize(IMG.getWidth(null)+insets.left + insets.right, IMG.getHeight(null)+insets.top+insets.bottom+30);
	Dimension dim;

	dim = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation((dim.width/2)-(getWidth()/2), (dim.height/2)-(getHeight()/2));
		
	/**
	 * internal frame
	 */
	final JPanel jpanel = new JPanel() {
	    
	    // super.paint draws the background and the image label first, and the version text is then
	    // drawn on top; antialiasing is set again after super.paint so it is on for the text
	    // drawing.
	    public void paint(Graphics g) {
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		// paint background
		super.paint(g);
		((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		// paint version number
		g.setColor(ViewDriver.COLOR_333333);
		g.setFont(Fonts.FONT_ITALIC);
		// Built from the major, minor and build numbers, each formatted by the Helper methods.
		final String versionText = 
		    "version "+Helper.two_digits_dec(HMCMain.VER_MAJOR)+"."+
		    Helper.two_digits_dec(HMCMain.VER_MINOR)+" build "+
		    Helper.four_digits_dec(HMCMain.VER_BUILD);
		
		// Right-aligned: the measured width is subtracted, so the string's right end is at x = 388
		// and its baseline at y = 100; e.g. a 120-pixel string starts at x = 268.
		int w = (int)Math.ceil(Fonts.FONT_ITALIC.getStringBounds(versionText, ((Graphics2D)g).getFontRenderContext()).getWidth());
                g.drawString(versionText, 380-w+8, 100);

       
		
		// copyright text
		g.setColor(JHMCTabbedPane.COLOR_FRAME);
		g.setFont(Fonts.FONT_SMALLER);
		String company_string = "© 2005 - 2016";
		
		w = (int)Math.ceil(Fonts.FONT_SMALLER.getStringBounds(company_string, ((Graphics2D)g).getFontRenderContext()).getWidth());
                
	    }
	    
	};
	jpanel.setLayout(new BorderLayout());	
	final JLabel jlabel = new JLabel(new ImageIcon(IMG));
	jpanel.add(jlabel, BorderLayout.CENTER);

	/**
	 * bottom panel
	 */
	JPanel jpanelBottom =  new JPanel();
	// Null layout with a 30-pixel height that matches the 30 added in setSize; the button is
	// placed at (20, 5).
	jpanelBottom.setPreferredSize(new Dimension(30,30));
	jpanelBottom.setBackground(COLOR_F5F8FC);
	jpanelBottom.setLayout(null);
	jpanel.add(BorderLayout.SOUTH, jpanelBottom);

	/**
	 * OK button and connect it to its Listener
	 */
	JButton jbuttonOK = ViewDriver.createNavButton(Localizer.localize("@STR_OK"));
	int w_OK = jbuttonOK.getPreferredSize().width;
	jbuttonOK.setLocation(20, 5);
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
    
//---------------------------------------------------------------------------
// PUBLIC helpers
//---------------------------------------------------------------------------
    /**
     * shows this dialog
     */
    public static void showDialog() {

	JDialog jdialog = new InfoDialog();
	jdialog.setModal(true);
	jdialog.setVisible(true);
	// Runs once the modal setVisible has returned after close.
	jdialog.dispose();
    }
    
//---------------------------------------------------------------------------
// PRIVATE helpers
//---------------------------------------------------------------------------
    /**
     * helper routine to close the dialog
     */
    private void close() {
	
	// Hiding ends the blocking setVisible in showDialog.
	setVisible(false);
	dispose();
    }

}
