/*
 * Shows a language-specific icon legend image in a modal dialog sized exactly to the image plus a
 * 30-pixel OK strip. Construction only registers a componentShown listener; the image is loaded
 * and the UI built in init once the window is on screen, so the window insets are known.
 * showDialog blocks in setVisible until OK or the close box calls close, then disposes the dialog.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.awt.Insets;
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
/// IconHelpDialog
/// 
/// information dialog to display the icon help image
///////////////////////////////////////////////////////////////////////////////
public class IconHelpDialog extends JDialog {
    
    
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
// CONSTRUCTOR
//---------------------------------------------------------------------------
    private IconHelpDialog() {
	
	super(MainFrame.getInstance(), Localizer.localize("@STR_Info"), true);
	// Deferred so that getInsets returns the real decoration sizes used in init's setSize.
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
	
	// Only the part of the language ID before the first '-' selects the image; e.g. "de-AT" gives
	// "pics/infoscreen/icon_help_de.png".
	final String image_name = 
	    "pics/infoscreen/icon_help_"+Localizer.getLangID().split("-")[0]+".png";
	Image image = ImageLoader.loadImageNoThrow(image_name);
	
	Insets insets = getInsets();
	// Window size is the image plus the insets, plus 30 for the bottom strip; e.g. a 500 x 300
	// image with insets 4/30/4/4 gives 508 x 364, which the next call centres on the screen.
	setSize(image.getWidth(null)+insets.left + insets.right, image.getHeight(null)+insets.top+insets.bottom+30);
	Dimension dim;

	dim = Toolkit.getDefaultToolkit().getScreenSize();
	setLocation((dim.width/2)-(getWidth()/2), (dim.height/2)-(getHeight()/2));
	
	/**
	 * internal frame
	 */
	final JPanel jpanel = new JPanel();
	jpanel.setLayout(new BorderLayout());
	
	// The label shows the image at its natural size in the centre region, which the size set above
	// leaves exactly room for.
	final JLabel jlabel = new JLabel(new ImageIcon(image));
	jpanel.add(jlabel, BorderLayout.CENTER);

	/**
	 * bottom panel
	 */
	JPanel jpanelBottom =  new JPanel();
	// Null layout with a 30-pixel preferred height that matches the 30 added to the window height;
	// the button is placed absolutely at (20, 5).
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

	JDialog jdialog = new IconHelpDialog();
	jdialog.setModal(true);
	jdialog.setVisible(true);
	// Runs after the modal setVisible returns, that is, once close has hidden the dialog.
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
