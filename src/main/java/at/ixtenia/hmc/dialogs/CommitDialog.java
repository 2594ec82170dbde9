/*
 * Shows a modal Yes/No/Cancel question that names a device, and returns which button closed it.
 * showDialog builds the dialog over the main frame and blocks in setVisible until a button or the
 * window's close box hides it. It then reads m_result and disposes the dialog. Each button
 * listener stores its RESULT_ constant before calling close, so the value is set by the time the
 * blocking call returns. Closing through the window leaves the value at RESULT_NONE.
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
import javax.swing.ScrollPaneConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

public class CommitDialog extends JDialog {
   private static final Color     COLOR_AREA          = JHMCTabbedPane.COLOR_AREA;
   private static final Color     COLOR_FRAME         = JHMCTabbedPane.COLOR_FRAME;

   private static final Color     COLOR_Transparent   = new Color(0, 0, 0, 0);
   private static final Color     COLOR_F5F8FC        = new Color(245, 248, 252);

   private static final Image     IMG_HMCLOGO         = ImageLoader .loadImageNoThrow( "pics/logos/hmc_logo_small.gif" );

   private static final Font      FONT_MAIN           = new Font( "SansSerif", Font.PLAIN, 12 );
   private static final Font      FONT_TOP            = new Font( "SansSerif", Font.PLAIN, 18 );

   private static final Color     COLOR_FONT_TOP      = JHMCTabbedPane.COLOR_333333;

   /**
    * A fully transparent 15-pixel line border, used as an empty margin around the question text
    * rather than as a visible frame.
    */
   private static final Border    BORDER_Margin       = new LineBorder (COLOR_Transparent, 15);

   /**
    * Codes returned by showDialog. RESULT_NONE means no button was pressed, as when the window is
    * closed from its title bar.
    */
   public static final int        RESULT_NONE         = 0;
   public static final int        RESULT_YES          = 1;
   public static final int        RESULT_NO           = 2;
   public static final int        RESULT_CANCEL       = 3;

   /**
    * Written only by the three button listeners, just before close; read once by showDialog after
    * the modal wait ends.
    */
   private int                    m_result            = RESULT_NONE;

   public int getResult () {
      return m_result;
   }

   private CommitDialog(final String devID, final JFrame jframe) {

      super( jframe, Localizer.localize("@STR_ChangesPending"), true );

      setSize( 400, 360 );

      Dimension  dim = Toolkit.getDefaultToolkit().getScreenSize();
      // The horizontal offset of 200 centres the 400-pixel width, but the vertical offset uses 200
      // rather than half of 360. On a 1920x1080 screen the top-left corner lands at (760, 340), 20
      // pixels above exact centre.
      setLocation( dim.width/2 - 200, dim.height/2 - 200 );

      final JPanel jpanel = new JPanel();
      jpanel.setLayout( new BorderLayout() );

      final JPanel jpanelMain = new JPanel ();
      jpanelMain.setBackground( COLOR_AREA );
      jpanelMain.setBorder( null );
      // The localized question comes first, and the device id follows on its own line in a
      // read-only, word-wrapping area.
      JTextArea jtextMain = new JTextArea( Localizer.localize("@STR_CommitQuestion") +"\n"+ devID );
      jtextMain.setLineWrap( true );
      jtextMain.setWrapStyleWord( true );
      jtextMain.setFont( FONT_MAIN );
      jtextMain.setEditable( false );
      jtextMain.setBorder( BORDER_Margin );
      jpanelMain.setLayout( new BorderLayout() );
      jpanelMain.add( jtextMain );

      JScrollPane jspane = new JScrollPane();
      jspane.setBorder( new LineBorder (COLOR_FRAME, 1) );
      jspane.setVerticalScrollBarPolicy( ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED );
      jspane.setHorizontalScrollBarPolicy( ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER );
      // The text panel sits in a scroll pane with no horizontal bar, so long text wraps and
      // scrolls only vertically.
      jspane.getViewport().add( jpanelMain );

      jpanel.add( "Center", jspane );

      final JPanel jpanelTop = new JPanel();
      jpanelTop.setLayout( new BorderLayout() );
      jpanelTop.setMinimumSize( new Dimension( 40, 120 ) );
      jpanelTop.setMaximumSize( new Dimension( Integer.MAX_VALUE, 120 ) );
      if ( IMG_HMCLOGO != null )
         jpanelTop.setPreferredSize( new Dimension( 40, IMG_HMCLOGO.getHeight(null) ) );
      jpanelTop.setBackground( Color.white );

      final JPanel jpanelBottom = new JPanel();
      jpanelBottom.setMinimumSize( new Dimension( 60, 60 ) );
      jpanelBottom.setMaximumSize( new Dimension( Integer.MAX_VALUE, 60 ) );
      jpanelBottom.setPreferredSize( new Dimension( 60, 60 ) );
      jpanelBottom.setBackground( COLOR_F5F8FC );
      // A null layout, so the buttons keep the absolute sizes and positions set below.
      jpanelBottom.setLayout( null );
      jpanel.add( "South", jpanelBottom );

      final JButton jbuttonYes  = new JHMCButton (Localizer.localize("@STR_Yes"));
      // Each button takes its preferred width for its localized label, with a fixed height of 20.
      final int w_Yes = jbuttonYes.getPreferredSize().width;
      jbuttonYes.setSize( w_Yes , 20 );
      jbuttonYes.setLocation( 20, 20 );
      jpanelBottom.add( jbuttonYes );
      // Each button in turn is made the root pane's default button, and each later call replaces
      // the earlier one, so Cancel is the button Enter triggers once construction ends.
      getRootPane().setDefaultButton( jbuttonYes );
      jbuttonYes.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               m_result = RESULT_YES;
               close ();
            }
         }
      );

      final JButton jbuttonNo  = new JHMCButton (Localizer.localize("@STR_No"));
      final int w_No = jbuttonNo.getPreferredSize().width;
      jbuttonNo.setSize( w_No , 20 );
      // No starts 10 pixels right of Yes. With w_Yes 60 it sits at x 90, and with w_No 50 Cancel
      // then sits at x 150.
      jbuttonNo.setLocation( 20 + w_Yes + 10, 20 );
      jpanelBottom.add( jbuttonNo );
      getRootPane().setDefaultButton( jbuttonNo );
      jbuttonNo.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               m_result = RESULT_NO;
               close ();
            }
         }
      );

      final JButton jbuttonCancel  = new JHMCButton (Localizer.localize("@STR_Cancel"));
      final int w_Cancel = jbuttonCancel.getPreferredSize().width;
      jbuttonCancel.setSize( w_Cancel , 20 );
      jbuttonCancel.setLocation( 20 + w_Yes + 10 + w_No + 10, 20 );
      jpanelBottom.add( jbuttonCancel );
      getRootPane().setDefaultButton( jbuttonCancel );
      jbuttonCancel.addActionListener(
         new ActionListener() {
            public void actionPerformed( ActionEvent evt ) {
               m_result = RESULT_CANCEL;
               close ();
            }
         }
      );

      getContentPane ().add( jpanel );
      // The close box goes through close without touching m_result, so showDialog returns
      // RESULT_NONE.
      addWindowListener( new WindowAdapter(){
         public void windowClosing(WindowEvent evt){
            close ();
         }
      });
   }

   public static int showDialog (final String devID) {
      final CommitDialog  jdialog = new CommitDialog( devID, MainFrame.getInstance() );
      jdialog.setModal(true);
      // The dialog is modal, so this call blocks until close hides it; only then is the result
      // read.
      jdialog.setVisible(true);
      int result = jdialog.getResult();
      jdialog.dispose();
      return result;
   }

   /**
    * Hiding the dialog releases the modal wait in showDialog, and dispose frees its native
    * resources. showDialog calls dispose once more after reading the result.
    */
   private void close () {
      this.setVisible( false );
      this.dispose();
   }

}
