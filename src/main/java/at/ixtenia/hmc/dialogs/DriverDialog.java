/*
 * Manages the .drv driver files kept in the drivers folder under the working directory: lists
 * them, shows details of the selected one, imports new ones and, in development mode, deletes
 * them. The list model holds driver names without their extension. refreshDriversInstalled
 * rebuilds it from the folder after construction, after every import and after every delete.
 * Selecting a name parses that file through readDocument and caches the formatted text in
 * m_descriptions. Add parses and checks the chosen file, then copies it into the folder under the
 * id it declares; showDialog blocks while the modal dialog is open and disposes it afterwards.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.HMCMain;
import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.hmc.controls.SubPanel;
import at.ixtenia.hmc.drivers.direct.MainDevice;
import at.ixtenia.hmc.internals.DriverManager;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.errors.HMCException_FileIO;
import at.ixtenia.tools.utilities.Helper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class DriverDialog
   extends JDialog
{
   /**
    * The size of the content area only; the constructor adds the window insets on top of it.
    */
   private static final int   WIDTH         = 600;
   private static final int   HEIGHT        = 400;
   private static final Color COLOR_F4F4F4  = JHMCTabbedPane.COLOR_F4F4F4;
   private static final Font  FONT          = Fonts.FONT;

   private JPanel             m_jpanelMain;
   private DefaultListModel   m_modelDriversInstalled;
   private JList              m_jlistDriversInstalled;
   private JTextArea          m_jtextDescription;
   /**
    * Maps a driver name to its description text. It is filled lazily on selection and kept for the
    * dialog's lifetime, including the error text when building the description failed.
    */
   private Map                m_descriptions = new HashMap();

   /**
    * Accepts names ending in .drv in any letter case, for example "Foo.DRV".
    */
   private static FilenameFilter filenameFilter = new FilenameFilter()
   {
      public boolean accept( File dir, String name ) {
         return name.toLowerCase().endsWith( ".drv" );
      }
   };
   

   
   private DriverDialog()
   {
      super (MainFrame.getInstance (), true); // Owner and Modal

      setTitle( Localizer.localize("@STR_DriverManagement") );
     
      setIconImage(MainFrame.IMAGE_HMCICON);
      
      // pack makes the dialog displayable, so getInsets then returns the real decoration sizes
      // used below to give the content area exactly 600x400.
      pack();
      
      Insets ins = getInsets ();
      setSize( WIDTH + ins.left + ins.right, HEIGHT + ins.top + ins.bottom );
      setResizable( false );
      
      Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
      // Centres the dialog using the final size computed above.
      setLocation( screenSize.width / 2 - getWidth () / 2, screenSize.height / 2 - getHeight () / 2 );

      m_jpanelMain = new JPanel();
      m_jpanelMain.setBackground( COLOR_F4F4F4 );
      getContentPane().setLayout( new BorderLayout() );
      getContentPane().add( m_jpanelMain, "Center" );

      int x = 20;
      // With a null layout, every child is placed by absolute size and location. The buttons share
      // row y 370, each 80 wide and 20 apart: OK at 20, Add at 120 and Delete at 220.
      m_jpanelMain.setLayout( null );

      JButton jbuttonOK = new JHMCButton(Localizer.localize("@STR_OK"));
      jbuttonOK.setSize( 80, 20 );
      jbuttonOK.setLocation( x, 370 );
      m_jpanelMain.add( jbuttonOK );
      x += jbuttonOK.getWidth() + 20;

      JButton jbuttonAdd = new JHMCButton(Localizer.localize("@STR_Add"));
      jbuttonAdd.setSize( 80, 20 );
      jbuttonAdd.setLocation( x, 370 );
      m_jpanelMain.add( jbuttonAdd );
      x += jbuttonAdd.getWidth() + 20;

      final JButton jbuttonDelete = new JHMCButton(Localizer.localize("@STR_Delete"));
      jbuttonDelete.setSize( 80, 20 );
      jbuttonDelete.setLocation( x, 370 );
      // Delete starts disabled, and the selection listener enables it only while a name is
      // selected. It is shown only in development mode.
      jbuttonDelete.setEnabled(false);
      jbuttonDelete.setVisible(HMCMain.DEVELOPMENT_MODE);
      m_jpanelMain.add(jbuttonDelete);
      x += jbuttonDelete.getWidth() + 20;
      
      jbuttonOK.addActionListener(
         new ActionListener()
         {
            public void actionPerformed( ActionEvent evt )
            {
               // Hiding the dialog ends the modal wait in showDialog, which then disposes it.
               setVisible( false );
            }
         }
      );

      jbuttonAdd.addActionListener(
         new ActionListener()
         {
            public void actionPerformed( ActionEvent evt )
            {
               FileDialog jfilechooser = new FileDialog (MainFrame.getInstance (), Localizer.localize("@STR_LoadConfiguration"), FileDialog.LOAD);

               jfilechooser.setFilenameFilter( filenameFilter );
               // The "*.drv" pattern in the file field and the filter both steer the choice toward
               // driver files.
               jfilechooser.setFile( "*.drv" );
               jfilechooser.setVisible( true );

               // getFile returns null when the chooser was cancelled, so nothing is imported.
               if ((jfilechooser.getFile () == null))
               {
                  return;
               }

               String filename = jfilechooser.getDirectory() + jfilechooser.getFile();

               Document doc;
               try
               {
                  // The raw bytes are loaded and parsed with validation. Any HMCException,
                  // including readDocument's corrupt-file error, aborts the import with an error
                  // dialog.
                  byte[]     xml = DriverManager.loadXML( filename);
                  doc = readDocument( xml, filename );
               }
               catch( HMCException exc )
               {
                  exc.printStackTrace();
                  ErrorDialog.show( exc.getError() );
                  return;
               } 

               String id = null;
               NodeList    nol = doc.getChildNodes ();
               // Expects a root driver element with an id attribute, containing desc and then
               // device, which carries min_hmc_version.
               Node driver_node = Helper.get_first( nol, "driver" );
               NamedNodeMap attribs = driver_node.getAttributes();
               id = attribs.getNamedItem( "id" ).getNodeValue();

               Node desc_node = Helper.get_first( driver_node.getChildNodes(), "desc" );

               Node device_node = Helper.get_first( desc_node.getChildNodes(), "device" );
               attribs = device_node.getAttributes();

               String min_hmc_version = attribs.getNamedItem("min_hmc_version").getNodeValue();
               // The version is read as two-digit fields at fixed positions. "01.13" gives major 1
               // and minor 13 and is accepted, while "01.14" or "02.00" exceed 1.13 and are
               // rejected. The string needs at least five characters, with digits at positions 0-1
               // and 3-4.
               int    hmc_major       = Integer.parseInt( min_hmc_version.substring( 0, 2 ) );
               int    hmc_minor       = Integer.parseInt( min_hmc_version.substring( 3, 5 ) );

               if( (hmc_major > 1) || ( (hmc_major==1) && (hmc_minor>13) ) )
               {
                  ErrorDialog.show( Localizer.localize("@STR_DriverError"),
                                    Localizer.localize("@STR_MisfitHMCVersion"),
                                    null, MainFrame.getInstance() );
                  return;
               }

               // The chosen file must be named after the id it declares, compared ignoring case.
               // Id "abc" accepts ".../ABC.drv" but rejects ".../abc_old.drv".
               if( !filename.toUpperCase().endsWith( (id+".drv").toUpperCase() ) )
               {
                  System.err.println( filename + " does not end on " + id + ".drv" );
                  ErrorDialog.show( Localizer.localize("@STR_DriverError"),
                                    Localizer.localize("@STR_MisfitDriverFileName")
                                    + "\n" +
                                    Localizer.localize("@STR_File")
                                    + ": " + filename
                                    + "\n" +
                                    Localizer.localize("@STR_DriverInFile")
                                    + ": " + id,
                                    null, MainFrame.getInstance() );
                  return;
               }

               // The destination is drivers/<id>.drv, resolved against the working directory.
               File file_dest = new File( "drivers/"+id+".drv" );
               try
               {
                  // Even when the name matches, an id with path parts such as "../x" could resolve
                  // outside drivers, so such an id is rejected with the same message.
                  if( !isInsideFolder( new File( "drivers/" ), file_dest ) )
                  {
                     ErrorDialog.show( Localizer.localize("@STR_DriverError"),
                                       Localizer.localize("@STR_MisfitDriverFileName")
                                       + "\n" +
                                       Localizer.localize("@STR_File")
                                       + ": " + filename
                                       + "\n" +
                                       Localizer.localize("@STR_DriverInFile")
                                       + ": " + id,
                                       null, MainFrame.getInstance() );
                     return;
                  }
               }
               catch( IOException exc )
               {
                  exc.printStackTrace();
                  ErrorDialog.show( new HMCException_FileIO( exc.toString() ).getError() );
                  return;
               }
               // An installed driver with the same id is never overwritten; it has to be deleted
               // first.
               if( file_dest.exists() )
               {
                  ErrorDialog.show( new HMCException_FileIO( Localizer.localize("@STR_FileExists")+"\n\n" + file_dest.getName() ).getError() );
                  return;
               }

               try
               {
                  // Copies the file byte for byte in 1024-byte chunks, so the parsed document
                  // serves only the checks above. read returns -1 at end of file, which ends the
                  // loop.
                  byte [] buffer = new byte [1024];
                  FileInputStream  in  = new FileInputStream( filename );
                  FileOutputStream out = new FileOutputStream( file_dest );

                  int     bytes_read;
                  while( ((bytes_read = in.read(buffer))>=0) )
                  {
                     out.write( buffer, 0, bytes_read );
                  }
                  out.close();
                  in.close();
               }
               catch( IOException exc )
               {
                  exc.printStackTrace();
                  ErrorDialog.show( new HMCException_FileIO( exc.toString() ).getError() );
                  return;
               }

               // Rebuilds the list so the new driver appears in its sorted position.
               refreshDriversInstalled();
            }
         }
      );

      m_modelDriversInstalled = new DefaultListModel();
      m_jlistDriversInstalled = new JList( m_modelDriversInstalled );
      m_jlistDriversInstalled.setFont( FONT );
      
      jbuttonDelete.addActionListener(
         new ActionListener()
         {
            public void actionPerformed( ActionEvent evt )
            {
               // Acts only after confirmation, and then handles every selected name, not only the
               // first.
               if( YesNoDialog.showDialog( Localizer.localize("@STR_DeleteDriverQuestion") ) )
               {
                  Object [] driver_names = m_jlistDriversInstalled.getSelectedValues();
                  int       size         = driver_names.length;
                  List      undeletedFiles = new ArrayList();
                  for( int i=0; i<size; ++i )
                  {
                     String    driver_name  = (String)driver_names[i];
                     File      file = new File( "drivers/" + driver_name +".drv" );
                     // A file already gone from disk is reported as undeleted rather than skipped
                     // silently.
                     if( !file.exists() )
                     {
                        undeletedFiles.add( driver_name + ".drv" );
                        continue;
                     }
                     
                     try
                     {
                        // A false return and an exception are both recorded, and the loop carries
                        // on with the remaining names.
                        if (!file.delete())
                        {
                           undeletedFiles.add( driver_name + ".drv" );
                        }
                     }
                     catch( Exception e )
                     {
                        e.printStackTrace();
                        undeletedFiles.add( driver_name + ".drv" );
                     }
                  }
                  // The list is rebuilt before any error is shown, so it reflects what is left on
                  // disk.
                  refreshDriversInstalled();

                  if( undeletedFiles.size() > 0 )
                  {
                     // The message is the localized heading followed by one file name per line.
                     StringBuilder formattedList = new StringBuilder( Localizer.localize("@STR_UnableToDelete") + '\n');
                     
                     Iterator iter = undeletedFiles.iterator();
                     
                     while (iter.hasNext())
                     {
                        String fileName = (String) iter.next();
                        
                        formattedList.append(fileName);
                        formattedList.append('\n');
                     }
                     
                     ErrorDialog.show( Localizer.localize("@STR_UnableToDelete"), formattedList.toString(), null, MainFrame.getInstance() );
                  }
               }
            }
         }
      );
      
      JScrollPane jspane = new JScrollPane( m_jlistDriversInstalled, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED );
      jspane.setBorder( null );

      SubPanel subpanel = new SubPanel( Localizer.localize("@STR_Drivers") );
      subpanel.setSize( 240, 350 );
      subpanel.setLocation( 10, 10 );
      // The scroll pane fills the subpanel less 7 pixels of width and 24 of height, giving 233x326
      // inside the 240x350 subpanel.
      jspane.setSize( subpanel.getWidth() - 7, subpanel.getHeight() - 24 );
      jspane.setLocation( 4, 0 );
      subpanel.add( jspane );
      m_jpanelMain.add( subpanel );

      subpanel = new SubPanel (Localizer.localize("@STR_Info"));
      subpanel.setSize( 330, 350 );
      subpanel.setLocation( 260, 10 );
      m_jpanelMain.add( subpanel );

      m_jtextDescription = new JTextArea ();
      m_jtextDescription.setFont( FONT );
      m_jtextDescription.setLineWrap( true );
      m_jtextDescription.setWrapStyleWord( true );
      // The same margins apply in the info panel, giving 323x326.
      m_jtextDescription.setSize( subpanel.getWidth() - 7, subpanel.getHeight() - 24 );
      m_jtextDescription.setLocation( 7, 0 );
      m_jtextDescription.setBorder( null );
      subpanel.add( m_jtextDescription );

      m_jlistDriversInstalled.addListSelectionListener( new ListSelectionListener() 
      {
         public void valueChanged( ListSelectionEvent evt ) 
         {
            // getSelectedValue returns the first selected name, or null when nothing is selected,
            // as after a refresh clears the model.
            Object key = m_jlistDriversInstalled.getSelectedValue();
            if( key==null )
            {
               jbuttonDelete.setEnabled(false);
               return;
            }

            jbuttonDelete.setEnabled(true);

            // The description is built only the first time a name is selected; later selections
            // reuse the cached text.
            String value = (String)m_descriptions.get( key );
            if( value == null )
            {
               value = createDescription( (String)key );
               m_descriptions.put( key, value );
            }
            m_jtextDescription.setText( value );
         }
      });
            
      refreshDriversInstalled();
   }
   
   /**
    * Keeps the entries whose names end in lowercase ".drv" (a case-sensitive match), strips those
    * four characters, sorts the names and replaces the model contents. For example, "b.drv",
    * "a.drv" and "notes.txt" yield ["a", "b"].
    */
   private void refreshDriversInstalled()
   {
      File dir = new File( "drivers/" );
      File [] drivers = dir.listFiles();

      int size = drivers.length;
      ArrayList list = new ArrayList();
      for( int i = 0; i<size; ++i )
      {
         String filename = drivers[i].getName();
         if( filename.endsWith( ".drv" ) )
         {
            list.add( filename.substring( 0, filename.length() - 4 ) );
         }
      }

      Collections.sort( list );

      Iterator iter = list.iterator();
      
      m_modelDriversInstalled.clear();
      while( iter.hasNext() )
      {
         m_modelDriversInstalled.addElement( iter.next() );
      }
   }
   
   /**
    * Canonical paths resolve "." and ".." parts, and the appended separator keeps a sibling such
    * as "drivers2/x.drv" from counting as inside "drivers". With folder /app/drivers, the file
    * drivers/../x.drv becomes /app/x.drv and gives false.
    */
   private static boolean isInsideFolder( File folder, File file )
   throws IOException
   {
      String base = folder.getCanonicalPath() + File.separator;
      return file.getCanonicalPath().startsWith( base );
   }

   public static void showDialog()
   {
      // The finally block disposes the dialog even if showing it throws.
      DriverDialog dd = new DriverDialog();
      try
      {
         dd.setVisible( true );
      }
      finally
      {
         dd.dispose();
      }
   }
   
   /**
    * Builds the info text: the driver name, then firmware, channel, minimum HMC version, driver
    * model and driver version, separated by blank lines. A missing attribute makes getNamedItem
    * return null, and the resulting exception reaches the generic catch. Both error paths return
    * the localized error text, which the selection listener then caches.
    */
   private String createDescription( String driver_name )
   {
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         factory.setValidating(true);

         byte [] xml = DriverManager.loadXML( "drivers/" + driver_name + ".drv" );
         Document doc = readDocument( xml, driver_name+".drv" );


         NodeList    nol = doc.getChildNodes ();
         Node driver_node = Helper.get_first( nol, "driver" );
         Node desc_node = Helper.get_first( driver_node.getChildNodes(), "desc" );

         Node device_node = Helper.get_first( desc_node.getChildNodes(), "device" );
         NamedNodeMap attribs = device_node.getAttributes();

         String name = attribs.getNamedItem("name").getNodeValue();
         String firmware = attribs.getNamedItem("firmware").getNodeValue();
         String channel = attribs.getNamedItem("channel").getNodeValue();
         String min_hmc_version = attribs.getNamedItem("min_hmc_version").getNodeValue();
         String driver_model = attribs.getNamedItem("driver_model").getNodeValue();
         String driver_version = attribs.getNamedItem("driver_version").getNodeValue();

         return
            "\n"            + driver_name                              + "\n\n"
            + Localizer.localize("@STR_Firmware") + ": "             + firmware                                 + "\n\n"
            + Localizer.localize("@STR_Channel") + ": "               + channel                                  + "\n\n"
            + Localizer.localize("@STR_MinHMCVersion") + ": "         + min_hmc_version                          + "\n\n"
            + Localizer.localize("@STR_DriverModel") + ": "           + driver_model                             + "\n\n"
            + Localizer.localize("@STR_DriverVersion") + ": "         + driver_version;
      }
      catch( HMCException exc )
      {
         exc.printStackTrace();
         // A load or parse failure is reported as a file I/O error that names only the driver
         // file.
         ErrorDialog.show( new HMCException_FileIO( driver_name + ".drv"  ).getError());
         return Localizer.localize("@STR_Error");
      }
      catch (Exception exc)
      {
      	ErrorDialog.showUnexpectedError (exc);
      	return Localizer.localize("@STR_Error");
      }
   }


//----------------------- READ DOCUMENT --------------------------------------

   private Document readDocument (byte[] xml, String filename)
   throws HMCException
   {
      // Parses from the bytes already in memory, so the checks run on exactly what was loaded.
      InputStream source = new ByteArrayInputStream (xml);
      try
      {
         DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
         // The validating parser checks the file against the DTD it declares.
         factory.setValidating(true);

         DocumentBuilder  docb;
         try
         {
            // the DTD is still loaded for validation, but external entities are not resolved
            factory.setFeature ("http://xml.org/sax/features/external-general-entities", false);
            docb = factory.newDocumentBuilder ();
         }
         catch (ParserConfigurationException exc)
         {
            // A parser that cannot be configured raises an unchecked error instead of a
            // corrupt-file error.
            throw new RuntimeException (exc);
         }

         // The base URL for the parse is the folder holding driver.dtd on the classpath. A
         // relative DTD reference in a .drv file therefore resolves to that resource wherever the
         // file sits on disk. "driver.dtd" is 10 characters long, so the trailing slash remains.
         URL url = MainDevice.class.getResource ("/at/ixtenia/hmc/drivers/driver.dtd");
         String path = url.toString ();
         path = path.substring (0, path.length () - 10); // cut off filename
         return docb.parse (source, path);
      }
      catch (SAXException sax_exc)
      {
         sax_exc.printStackTrace ();
         // Malformed XML and read errors both surface as a corrupt-file error naming the given
         // file.
         throw new HMCException_CorruptFile (filename);
      }
      catch (IOException exc)
      {
         exc.printStackTrace ();
         throw new HMCException_CorruptFile (filename);
      }
   }
}
