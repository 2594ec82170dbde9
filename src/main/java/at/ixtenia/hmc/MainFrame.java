/*
 * Builds and runs the single main window: a device tree on the left, a card area on the right
 * showing the welcome panel, an overview of all devices or one device's controls, plus a menu bar,
 * toolbar and status bar. start() prepares look settings and the database and shows a splash
 * screen, and init() creates the one instance, which init_frame() fills from the given devices and
 * tokens. Structural changes such as adding, removing, connecting, disconnecting or switching
 * language end in recreate(), which rebuilds menus, toolbar and tree. setToolbarStates() then
 * enables the actions that fit the selected node. Closing saves the device list and database,
 * disposes everything and exits.
 */
package at.ixtenia.hmc;

import at.ixtenia.hmc.controls.JHMCStatusBar;
import at.ixtenia.hmc.controls.JHMCToolbarButton;
import at.ixtenia.hmc.controls.JMultiPane;
import at.ixtenia.hmc.devices.BaseNode;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.devices.DeviceNode;
import at.ixtenia.hmc.devices.HMCLangCellRenderer;
import at.ixtenia.hmc.devices.HMCTreeCellRenderer;
import at.ixtenia.hmc.devices.VirtualDevice;
import at.ixtenia.hmc.dialogs.DriverDialog;
import at.ixtenia.hmc.dialogs.ErrorDialog;
import at.ixtenia.hmc.dialogs.GPSRecordDialog;
import at.ixtenia.hmc.dialogs.GenerateDriverDialog;
import at.ixtenia.hmc.dialogs.IconHelpDialog;
import at.ixtenia.hmc.dialogs.InfoDialog;
import at.ixtenia.hmc.dialogs.NewDeviceWizard;
import at.ixtenia.hmc.dialogs.ReinitializeDialog;
import at.ixtenia.hmc.dialogs.SplashScreen;
import at.ixtenia.hmc.dialogs.UpdateDialog;
import at.ixtenia.hmc.drivers.hopf_string.Hopf7001RC_BoardDevice;
import at.ixtenia.hmc.external.DCF77RecordView;
import at.ixtenia.hmc.external.NTPStatView;
import at.ixtenia.hmc.external.NTSConfig;
import at.ixtenia.hmc.internals.CryptoServices;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCExceptionBase;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.errors.HMCException_FileIO;
import at.ixtenia.tools.errors.HMCException_FileNotFound;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FileDialog;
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
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Static fields hold state shared by the whole process: the singleton, the start and init flags,
 * the update-method table, the current language and the splash screen. Instance fields hold the
 * widgets, many of which recreate() and createMenus() replace on each call, so references to them
 * must be read again after those calls rather than kept.
 */
public class MainFrame extends JFrame {
    public static final int TABFIELD_HEIGHT = 36;
    /**
     * Images are loaded once when the class is initialised and are shared by every paint and by
     * the frame icon.
     */
    public static final Image IMAGE_HMCICON = ImageLoader.loadImageFromResource("pics/logos/hmc_icon.gif");
    private static MainFrame instance = null;
    /**
     * Set by start() and checked there, so a second start() throws instead of creating a second
     * splash screen and running Database.init() again.
     */
    private static boolean started = false;
    /**
     * Set on the first init_frame() call so that a second call throws rather than building the
     * window twice.
     */
    private static boolean initialized = false;
    public static final Image IMG_HMC = ImageLoader.loadImageFromResource("pics/logos/hmc_logo_bg.png");
    protected static final Image IMAGE_HELP = ImageLoader.loadImageFromResource("pics/buttons/fragezeichen.gif");
    protected static final Image IMAGE_VERBOSE_LOG = ImageLoader.loadImageFromResource("pics/buttons/verbose_log.png");
    private static final Border ETCHED_BORDER = new EtchedBorder();
    private static final Image IMAGE_BLUEBAR = ImageLoader.loadImageFromResource("pics/bildleiste.png");
    private static final Color COLOR_F4F4F4 = new Color(244, 244, 244);
    private static final Color COLOR_CCCCCC = new Color(204, 204, 204);
    private static final Color COLOR_333333 = new Color(51, 51, 51);
    private static final Color COLOR_FRAME = new Color(118, 118, 118);
    private static final Color COLOR_ACTIVETEXT = new Color(51, 51, 51);
    public static final Font FONT = Fonts.FONT;
    public static final Font FONT_BIG = Fonts.FONT_BIG;
    /**
     * Created in the constructor, so it exists before init_frame() runs; init_frame() places the
     * language combo box on it, and the connect methods write progress and error text to it.
     */
    public final JHMCStatusBar status_bar;
    private JPanel m_jpanelControls;
    private JMultiPane m_controlField;
    private JPanel m_jpanelMain;
    private JTree m_jtree;
    private JScrollPane m_jspane;
    /**
     * Root of the device tree. It is created only on the first recreate() and kept afterwards, so
     * later rebuilds wrap the same node objects in a new JTree.
     */
    private BaseNode m_basenode;
    private JPanel m_jpanelWelcome;
    private JPanel m_overviewContainer;
    /**
     * Overview panel over all top-level nodes. handleTreeSelectionChange() replaces it whenever
     * the root is newly selected, and the 30-second timer refreshes it while its container is the
     * visible card.
     */
    private OverviewPanel m_ovp;
    private JToolBar m_jtoolbar;
    private JComboBox m_jcomboLang;
    private JHMCToolbarButton m_jtbClose;
    private JHMCToolbarButton m_jtbOpen;
    private JHMCToolbarButton m_jtbReconnect;
    private JHMCToolbarButton m_jtbConnect;
    private JHMCToolbarButton m_jtbDisconnect;
    private JHMCToolbarButton m_jtbInfo;
    private JMenuItem m_jmenuitemExit;
    private JMenuItem m_jmenuitemClose;
    private JMenuItem m_jmenuitemOpen;
    private JMenuItem m_jmenuitemReconnect;
    private JMenuItem m_jmenuitemUpdate;
    private JMenuItem m_jmenuitemConnect;
    private JMenuItem m_jmenuitemDisconnect;
    private JMenuItem m_jmenuitemInfo;
    private JMenuItem m_jmenuitemGC;
    private JMenuItem m_jmenuitemDCF77;
    private JMenuItem m_jmenuitemNetworkConfigurationAssistant;
    private JMenuItem m_jmenuitemNTPStatView;
    private JMenuItem m_jmenuitemGenerateDriver;
    private JMenuItem m_jmenuitemCompileDrivers;
    private JMenuItem m_jmenuitemDriverManagement;
    private JMenuItem m_jmenuitemViewGPSRecord;
    private JMenuItem m_jmenuitemReinitializeDialog;
    private JCheckBoxMenuItem m_jmenuitemVerboseLog;
    private JMenuItem m_jmenuitemClose_p;
    private JMenuItem m_jmenuitemConnect_p;
    private JMenuItem m_jmenuitemDisconnect_p;
    private JMenuItem m_jmenuitemUpdate_p;
    private JMenuItem m_jmenuitemRecordGPS_p;
    /**
     * Context menu for device nodes. setToolbarStates() builds a fresh one on every call, so its
     * contents always match the node selected at that moment.
     */
    private JPopupMenu m_jpopupDeviceNode;
    /**
     * Created once, together with the base node, and attached to every JTree that recreate()
     * builds; it routes each selection change to handleTreeSelectionChange().
     */
    private TreeSelectionListener m_treeSelectionListener;
    private static SplashScreen splashscreen = null;

    public static SplashScreen getSplashScreen() {
        return MainFrame.splashscreen;
    }

    /**
     * Current language ID, first taken from the Localizer; setLang() changes it, and the combo box
     * listener uses it to put the previous selection back.
     */
    private static String m_langID = Localizer.getLangID();
    /**
     * Maps a language ID such as "de-DE" to the LangItem shown in the combo box, so a selection
     * can be restored from an ID alone.
     */
    private HashMap m_langItems = new HashMap();
    private String m_IDString = "";
    /**
     * Live devices, with a virtual parent standing in for each of its subdevices. addDevice() can
     * append the same device more than once, which is why closeDeviceNode() removes in a loop.
     */
    private final LinkedList<Device> m_devices = new LinkedList<Device>();
    /**
     * Pairs of descriptor and connected flag. addDevice() adds them with true and
     * addDisconnectedDevice() with false, and reconnectDevices() tries again only the descriptors
     * whose token says connected.
     */
    private final LinkedList<DeviceManager.Token> m_tokens = new LinkedList<DeviceManager.Token>();
    /**
     * Tree node currently marked as selected through setSelected(); handleTreeSelectionChange()
     * moves the mark and compares against it to skip rebuilding the overview.
     */
    HMCTreeNode m_visibleNode;
    /**
     * Becomes true on the first reconnectDevices() call; from then on setToolbarStates() keeps the
     * reconnect button and menu item disabled.
     */
    private boolean m_reconnected = false;

    /**
     * Private, so the only instance comes from init(). It creates the status bar and window
     * listeners but no content; init_frame() builds the rest.
     */
    private MainFrame() {
        super("Hopf Management Console");
        // The window never closes by itself. Every close goes through closeHMC(), which can veto
        // it.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.addWindowListener(new WindowAdapter() {
			@Override
            public void windowClosing(final WindowEvent evt) {
                MainFrame.this.closeHMC();
            }
        });
        final JComponent contentPane = (JComponent)this.getContentPane();
        contentPane.setDoubleBuffered(true);
        this.status_bar = new JHMCStatusBar();
        // On every resize the content pane is invalidated and repainted, so its layout and
        // painting are redone at the new size.
        this.addComponentListener(new ComponentAdapter() {
            @Override
            public void componentResized(final ComponentEvent evt) {
                contentPane.invalidate();
                contentPane.repaint();
            }
        });
    }

    public boolean blinkState() {
        return true;
    }

    public static MainFrame getInstance() {
        return MainFrame.instance;
    }

    /**
     * Update-method number to the list of four-digit device numbers it applies to, read from
     * config/update_method.cfg in init_frame(). It stays null when that file is absent, and
     * setToolbarStates() then treats no device as updateable.
     */
    private static HashMap<Integer, List<String>> m_updateTypeForDevice = null;

    public static HashMap<Integer, List<String>> getTypesForDevice() {
        return MainFrame.m_updateTypeForDevice;
    }

    /**
     * Must run once per process. It sets the disabled colours for combo boxes before any combo box
     * is created, initialises the database and shows the splash screen that getSplashScreen()
     * later returns.
     */
    public static void start() {
        if (MainFrame.started) {
            throw new RuntimeException("The MainFrame Instance has already been started.");
        }
        UIManager.put("ComboBox.disabledBackground", Color.white);
        UIManager.put("ComboBox.disabledForeground", ViewDriver.COLOR_FRAME);
        System.out.println("initializing database...");
        Database.init();
        // A splash screen left from an earlier call would mean start() ran twice, which the
        // started flag above already rejects.
        Errors._assert(MainFrame.splashscreen == null, "splashscreen == null");
        (MainFrame.splashscreen = new SplashScreen()).setVisible(true);
        MainFrame.started = true;
    }

    /**
     * Does nothing once an instance exists. Otherwise it creates the frame, packs it so that
     * native insets are known, and then lets init_frame() fill and show it.
     */
    public static void init(final List i_devices, final List i_tokens) {
        if (MainFrame.instance != null) {
            return;
        }
        synchronized (MainFrame.class) {
            MainFrame.instance = new MainFrame();
            MainFrame.instance.pack();
            MainFrame.instance.init_frame(i_devices, i_tokens);
        }
    }

    /**
     * Builds the whole window from the given devices and tokens, reads the update-method table,
     * places the frame on screen, creates menus, toolbar and tree through recreate(), and starts
     * the overview refresh timer. Any Throwable on the way is reported and ends the process with
     * status 1.
     */
    private void init_frame(final List i_devices, final List i_tokens) {
        if (MainFrame.initialized) {
            throw new RuntimeException("Unexpected second call of init() in MainFrame.");
        }
        MainFrame.initialized = true;
        try {
            this.setIconImage(MainFrame.IMAGE_HMCICON);
            (this.m_jpanelMain = new JPanel()).setLayout(new BorderLayout());
            this.m_jpanelMain.setBackground(MainFrame.COLOR_F4F4F4);
            final JPanel leftPanel = new JPanel();
            leftPanel.setBorder(new LineBorder(MainFrame.COLOR_FRAME));
            // A width of 275 and an unbounded height give the West region of the BorderLayout a
            // fixed width while it takes the full height.
            leftPanel.setPreferredSize(new Dimension(275, Integer.MAX_VALUE));
            leftPanel.setBackground(Color.white);
            leftPanel.setLayout(new BorderLayout());
            final JPanel logoPanel = new JPanel() {
                @Override
                public void paintComponent(final Graphics g) {
                    ((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                    final Dimension size = this.getSize();
                    g.drawImage(MainFrame.IMG_HMC, 0, 0, null);
                    g.setColor(MainFrame.COLOR_333333);
                    g.setFont(Fonts.FONT_ITALIC);
                    // The version text is right-aligned so that it ends at x = 178 with its
                    // baseline at y = 112. For example, a string 90 pixels wide is drawn from x =
                    // 88.
                    final String text = "version " + Helper.two_digits_dec(HMCMain.VER_MAJOR) + "." + Helper.two_digits_dec(HMCMain.VER_MINOR) + " build " + Helper.four_digits_dec(HMCMain.VER_BUILD);
                    final int w = (int)Math.ceil(Fonts.FONT_ITALIC.getStringBounds(text, ((Graphics2D)g).getFontRenderContext()).getWidth());
                    g.drawString(text, 178 - w, 112);
                    g.setColor(MainFrame.COLOR_FRAME);
                    g.drawLine(0, size.height - 1, size.width - 1, size.height - 1);
                }
            };
            logoPanel.setDoubleBuffered(true);
            // One pixel taller than the logo image, leaving room for the separating line that
            // paintComponent draws on the last row.
            logoPanel.setPreferredSize(new Dimension(275, MainFrame.IMG_HMC.getHeight(null) + 1));
            // Clicking the logo clears the tree selection, which shows the welcome card.
            logoPanel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            logoPanel.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(final MouseEvent evt) {
                    MainFrame.this.m_jtree.setSelectionPath(null);
                    // Called directly because clearing a selection that is already empty fires no
                    // selection event, and the welcome card would then not appear.
                    MainFrame.this.handleTreeSelectionChange();
                }
            });
            leftPanel.add("North", logoPanel);
            (this.m_jspane = new JScrollPane()).setPreferredSize(new Dimension(275, Integer.MAX_VALUE));
            this.m_jspane.setBorder(null);
            // Subdevices are replaced by their virtual parent, which is added only once.
            for (final Object element : i_devices) {
                final Device device = (Device)element;
                final Device vParent = device.getSubdeviceManager().getVirtualParent();
                if (vParent != null) {
                    // contains() tests by equals(), so several subdevices that share one virtual
                    // parent add that parent only once.
                    if (!this.m_devices.contains(vParent)) {
                        this.m_devices.add(vParent);
                    }
                }
                else {
                    this.m_devices.add(device);
                }
            }
            this.m_tokens.addAll(i_tokens);
            // The path is relative to the working directory. When the file is missing the update
            // table stays null and no update entry is shown in the popup.
            final File conf = new File("config/update_method.cfg");
            if (conf.exists()) {
                BufferedReader br = null;
                try {
                    MainFrame.m_updateTypeForDevice = new HashMap<Integer, List<String>>();
                    br = new BufferedReader(new FileReader(conf));
                    String line = null;
                    int curType = 0;
                    // header lines select the update method, the following lines start with a 4-digit device number
                    while ((line = br.readLine()) != null) {
                        if (line.length() == 0) {
                            continue;
                        }
                        int device_id = 0;
                        // Each header line switches the current method: 1 for the first header
                        // text, 2 for the second. Lines before any header keep curType at 0 and
                        // are ignored.
                        if (line.startsWith("Firmware-Update_H8-325")) {
                            curType = 1;
                        }
                        else if (line.startsWith("Update-Verfahren B_v0102")) {
                            curType = 2;
                        }
                        else {
                            try {
                                // The first four characters must be the device number. A line
                                // shorter than four characters makes substring() throw, which the
                                // outer catch reports; reading then stops, keeping the entries
                                // read so far.
                                device_id = Integer.parseInt(line.substring(0, 4));
                            }
                            catch (NumberFormatException exc) {
                                // On a parse failure device_id stays 0 and the line is still
                                // handled below as a device line.
                                System.err.format("calc_sr_checksum: could not parse value for string %s", line);
                            }
                        }
                        // The first line seen for a type, normally its header, only creates an
                        // empty list, and each later line for that type adds its formatted number.
                        // Example: a header for method 1 gives 1 → [], and a following line "6870
                        // ..." gives 1 → [four_digits_dec(6870)]. A repeated header for a type
                        // that already has a list adds the formatted value of 0.
                        if (curType != 0) {
                            if (!MainFrame.m_updateTypeForDevice.containsKey(curType)) {
                                MainFrame.m_updateTypeForDevice.put(curType, new ArrayList<String>());
                            }
                            else {
                                MainFrame.m_updateTypeForDevice.get(curType).add(Helper.four_digits_dec(device_id));
                            }
                        }
                    }
                }
                catch (Exception exc) {
                    ErrorDialog.showUnexpectedError(exc);
                }
                finally {
                    if (br != null) {
                        // An IOException from close() is not caught here and reaches the outer
                        // catch of init_frame(), which ends the process.
                        br.close();
                    }
                }
                // Prints the table read, including the partial table left when reading failed
                // after it was created.
                for (final Map.Entry<Integer, List<String>> entry : MainFrame.m_updateTypeForDevice.entrySet()) {
                    System.out.printf("found devices for update method %d\r\n", entry.getKey());
                    for (final String method : entry.getValue()) {
                        System.out.println(method);
                    }
                }
            }
            final JPanel jpanelRight = new JPanel();
            jpanelRight.setLayout(new BorderLayout());
            this.m_jpanelMain.add(jpanelRight, "Center");
            this.m_jpanelControls = new JPanel();
            this.m_jpanelControls.setLayout(new BorderLayout());
            jpanelRight.add("Center", this.m_jpanelControls);
            leftPanel.add("Center", this.m_jspane);
            this.m_jpanelMain.add("West", leftPanel);
            this.m_jpanelMain.add(this.status_bar, "South");
            this.getContentPane().add(this.m_jpanelMain, "Center");
            this.getContentPane().setBackground(MainFrame.COLOR_F4F4F4);
            this.setBackground(MainFrame.COLOR_F4F4F4);
            final Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
            // On screens larger than 1024x768, the client area is 1100x730 and the frame is
            // centred. For example, on 1280x1024 with zero insets it is placed at (90, 147).
            // Smaller screens get 1024x735 at the origin and are then maximised.
            if (screensize.width > 1024 && screensize.height > 768) {
                final Insets insets = this.getInsets();
                this.setSize(1100 + insets.left + insets.right, 730 + insets.top + insets.bottom);
                this.setLocation(screensize.width / 2 - this.getWidth() / 2, screensize.height / 2 - this.getHeight() / 2);
            }
            else {
                this.setSize(1024, 735);
                this.setLocation(0, 0);
                this.setExtendedState(this.getExtendedState() | MAXIMIZED_BOTH);
            }
            // recreate() must come before setToolbarStates(), because the latter reads the tree
            // and enables the menu items and toolbar buttons that recreate() creates through
            // createMenus().
            this.recreate();
            this.setToolbarStates();
            final LangItem langItem_en_GB = new LangItem("en-GB", "English");
            this.m_langItems.put("en-GB", langItem_en_GB);
            final LangItem langItem_de_DE = new LangItem("de-DE", "Deutsch");
            this.m_langItems.put("de-DE", langItem_de_DE);
            this.m_jcomboLang = new JComboBox<LangItem>(new LangItem[] { langItem_en_GB, langItem_de_DE });
            this.m_jcomboLang.setRenderer(new HMCLangCellRenderer());
            this.m_jcomboLang.setFont(MainFrame.FONT_BIG);
            this.m_jcomboLang.setBorder(null);
            this.m_jcomboLang.setSize(120, 20);
            // Preselects the item for the current language. An ID not in the map gives null from
            // get(), which leaves the selection unchanged.
            this.m_jcomboLang.setSelectedItem(this.m_langItems.get(MainFrame.m_langID));
            this.m_jcomboLang.setBackground(MainFrame.COLOR_F4F4F4);
            // Switches the language when the user picks another item. If setLang() refuses, the
            // previous item is selected again.
            this.m_jcomboLang.addItemListener(new ItemListener() {
                boolean block = false;

                @Override
                public void itemStateChanged(final ItemEvent evt) {
                    // The matching DESELECTED event for the old item is ignored.
                    if (evt.getStateChange() != ItemEvent.SELECTED) {
                        return;
                    }
                    if (this.block) {
                        return;
                    }
                    // setLang() returns false when the language is unchanged or the device tree
                    // vetoes disposal. The revert calls setSelectedItem(), which fires this
                    // listener again; the block flag makes that nested call return at once.
                    if (!MainFrame.this.setLang(((LangItem)evt.getItem()).langID)) {
                        this.block = true;
                        try {
                            MainFrame.this.m_jcomboLang.setSelectedItem(MainFrame.this.m_langItems.get(MainFrame.m_langID));
                        }
                        finally {
                            this.block = false;
                        }
                    }
                }
            });
            // Positioned 170 pixels left of the toolbar's right edge and moved again whenever the
            // status bar is resized. For example, a toolbar width of 1100 puts the combo box at x
            // = 930, y = 4.
            this.m_jcomboLang.setLocation(this.m_jtoolbar.getWidth() - 170, 4);
            this.status_bar.add(this.m_jcomboLang);
            this.status_bar.addComponentListener(new ComponentAdapter() {
                @Override
                public void componentResized(final ComponentEvent evt) {
                    MainFrame.this.m_jcomboLang.setLocation(MainFrame.this.m_jtoolbar.getWidth() - 170, 4);
                }
            });
            this.setVisible(true);
            // Every 30 seconds the overview panel is updated, but only while the overview card is
            // showing and a panel exists, so hidden overviews do no work.
            final Timer timer = new Timer(30000, new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    if (MainFrame.this.m_controlField.getVisibleComponent() == MainFrame.this.m_overviewContainer && MainFrame.this.m_ovp != null) {
                        MainFrame.this.m_ovp.update();
                    }
                }
            });
            timer.start();
        }
        catch (Throwable exc) {
            try {
                System.out.flush();
                System.err.flush();
                System.err.println("Exiting upon failure during initialization");
                System.err.println(exc.toString());
                System.err.println("Stack Trace:");
                exc.printStackTrace();
                final String message = Localizer.localize("@STR_InitializatonFailed");
                System.err.println(message);
                if (exc instanceof HMCExceptionBase) {
                    ErrorDialog.show(((HMCExceptionBase)exc).getError());
                }
                else {
                    exc.printStackTrace();
                    ErrorDialog.showUnexpectedError(exc);
                }
            }
            catch (Throwable thr) {
                System.err.println("Failed to display an initialization exception in MainFrame.init()");
            }
            finally {
                System.out.flush();
                System.err.println(exc);
                System.err.flush();
                System.exit(1);
            }
        }
    }

    /**
     * Rebuilds the menu bar, toolbar, the welcome and overview cards and the JTree. The first call
     * also builds the base node and its device nodes, and each later call restores the previous
     * tree's selection and expanded paths on the new tree.
     */
    public void recreate() {
        // Runs first, so the menu items and toolbar buttons that later code and setToolbarStates()
        // use already exist.
        this.createMenus();
        if (this.m_controlField == null) {
            (this.m_controlField = new JMultiPane()).setBackground(Color.white);
            this.m_jpanelControls.add(this.m_controlField, "Center");
        }
        // The old welcome and overview cards are removed before the new ones are added, so the
        // multi-pane never holds two copies of either.
        if (this.m_jpanelWelcome != null) {
            this.m_controlField.remove(this.m_jpanelWelcome);
        }
        if (this.m_overviewContainer != null) {
            this.m_controlField.remove(this.m_overviewContainer);
        }
        this.m_jpanelWelcome = new WelcomePanel();
        this.m_jpanelWelcome.setName("WelcomePane");
        this.m_controlField.add(this.m_jpanelWelcome, JMultiPane.SCROLLING_OFF);
        (this.m_overviewContainer = new JPanel()).setBackground(Color.white);
        this.m_overviewContainer.setLayout(new BorderLayout());
        this.m_controlField.add(this.m_overviewContainer, JMultiPane.SCROLLING_ON);
        if (this.m_basenode == null) {
            this.m_basenode = new BaseNode();
            DeviceNode visibleNode = null;
            // Iterates over a copy of the device list, so nodes built here cannot disturb the
            // iteration.
            Iterator iter = ((List)this.m_devices.clone()).iterator();
            boolean firstRun = true;
            while (iter.hasNext()) {
                final Device dev = (Device)iter.next();
                try {
                    // A device whose node cannot be built is reported and left out of the tree,
                    // and the loop goes on with the other devices.
                    final DeviceNode devnode = new DeviceNode(dev, this.m_controlField, null);
                    this.m_basenode.add(devnode);
                    // The first node built, device or token, gets its controls shown and is marked
                    // selected, so the window opens on the first device rather than on the welcome
                    // card.
                    if (firstRun) {
                        firstRun = false;
                        devnode.show_controls();
                        if (visibleNode != null) {
                            visibleNode.setSelected(false);
                        }
                        visibleNode = devnode;
                        visibleNode.setSelected(true);
                    }
                }
                catch (HMCException_ConnectionFailure exc) {
                    exc.printStackTrace();
                    ErrorDialog.show(exc.getError());
                }
            }
            iter = this.m_tokens.iterator();
            while (iter.hasNext()) {
                final DeviceManager.Token token = (DeviceManager.Token)iter.next();
                // Token nodes are built from the descriptor alone with the four-argument
                // constructor, so they appear as not connected until connectDevice() or
                // reconnectDevices() connects them.
                final DeviceNode devnode = new DeviceNode(token.devdesc, this.m_controlField, null, null);
                this.m_basenode.add(devnode);
                if (firstRun) {
                    firstRun = false;
                    devnode.show_controls();
                    if (visibleNode != null) {
                        visibleNode.setSelected(false);
                    }
                    visibleNode = devnode;
                    visibleNode.setSelected(true);
                }
            }
            this.m_visibleNode = visibleNode;
            this.m_treeSelectionListener = new TreeSelectionListener() {
                public void valueChanged(final TreeSelectionEvent evt) {
                    MainFrame.this.handleTreeSelectionChange();
                }
            };
        }
        else {
            // On later rebuilds the welcome card is shown first; restoring the selection below
            // then shows the matching card through the selection listener.
            this.m_controlField.setVisibleComponent(this.m_jpanelWelcome);
        }
        // Before the old tree is replaced, its selected path and the expanded state of every path
        // under the root are recorded so they can be restored.
        HashMap<TreePath, Boolean> oldExpandedMap = null;
        TreePath oldPath = null;
        if (this.m_jtree != null) {
            oldPath = this.m_jtree.getSelectionPath();
            final TreePath path = new TreePath(this.m_basenode);
            oldExpandedMap = new HashMap<TreePath, Boolean>();
            this.createExpandedMap(oldExpandedMap, this.m_basenode, path);
        }
        int selectionRow = -1;
        if (this.m_jtree != null) {
            final int[] rows = this.m_jtree.getSelectionRows();
            if (rows != null && rows.length == 1) {
                selectionRow = rows[0];
            }
        }
        (this.m_jtree = new JTree(this.m_basenode)).setBorder(null);
        this.m_jtree.setAutoscrolls(false);
        this.m_jtree.setCellRenderer(new HMCTreeCellRenderer());
        this.m_jtree.setBorder(new EmptyBorder(25, 10, 5, 5));
        // The listener is attached before the selections below, so each selection change runs
        // handleTreeSelectionChange(). The old path is applied last and wins over the root and the
        // row selection.
        this.m_jtree.addTreeSelectionListener(this.m_treeSelectionListener);
        this.m_jtree.setSelectionPath(new TreePath(this.m_basenode));
        this.m_jtree.setSelectionRow(selectionRow);
        if (oldPath != null) {
            this.m_jtree.setSelectionPath(oldPath);
            this.m_jtree.expandPath(oldPath);
        }
        if (oldExpandedMap != null) {
            for (final TreePath path : oldExpandedMap.keySet()) {
                if (Boolean.TRUE.equals(oldExpandedMap.get(path))) {
                    this.m_jtree.expandPath(path);
                }
            }
        }
        // Right clicks are handled here; left-click selection goes through the selection listener.
        this.m_jtree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(final MouseEvent evt) {
                // On the right mouse button the node under the pointer is selected first, so the
                // popup and toolbar act on that node.
                if (evt.getButton() == MouseEvent.BUTTON3) {
                    final TreePath path = MainFrame.this.m_jtree.getPathForLocation(evt.getX(), evt.getY());
                    if (path == null) {
                        return;
                    }
                    final Object object = path.getLastPathComponent();
                    MainFrame.this.m_jtree.setSelectionPath(path);
                    MainFrame.this.setToolbarStates();
                    if (object instanceof DeviceNode) {
                        MainFrame.this.m_jpopupDeviceNode.show(MainFrame.this.m_jtree, evt.getX(), evt.getY());
                    }
                }
            }
        });
        // Adding the tree to the viewport replaces the previous tree as the scroll pane's view.
        this.m_jspane.getViewport().add(this.m_jtree);
        // Shows the controls of the restored selection even when the selection calls above fired
        // no change event.
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            final DeviceNode devnode = (DeviceNode)object;
            devnode.show_controls();
        }
        this.repaint();
    }

    /**
     * Writes the language and the device descriptors with their connection flags to the startup
     * file, then the database map to its own file. Whatever happens, every device that is not yet
     * disposed is disposed afterwards.
     */
    private void save() {
        // descriptors and their connection flags alternate in this list
        final List list = this.m_basenode.getDeviceDescriptorsToSave();
        try {
            FileOutputStream fos = null;
            ObjectOutputStream oos = null;
            try {
                final File file = new File(HMCMain.STARTUP_CFG);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(Localizer.getLangID());
                final int size = list.size();
                // The count written is the length of the list, twice the number of descriptors.
                // For example, two devices give a list of 4, so 4 is written, followed by desc0,
                // flag0, desc1, flag1.
                oos.writeInt(size);
                for (int idx = 0; idx < size; idx += 2) {
                    final DeviceDescriptor devdesc = (DeviceDescriptor)list.get(idx);
                    oos.writeObject(devdesc);
                    oos.writeBoolean((Boolean)list.get(idx + 1));
                }
            }
            finally {
                try {
                    oos.close();
                    fos.close();
                }
                catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
            // The database map is written to its own file with a new pair of streams, after the
            // startup file's streams are closed.
            try {
                final File file = new File(HMCMain.DATABASE_CFG);
                if (!file.exists()) {
                    file.createNewFile();
                }
                fos = new FileOutputStream(file);
                oos = new ObjectOutputStream(fos);
                oos.writeObject(Database.map);
            }
            finally {
                try {
                    oos.close();
                    fos.close();
                }
                catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
        }
        catch (Exception exc) {
            exc.printStackTrace();
            ErrorDialog.showUnexpectedError(exc);
            return;
        }
        finally {
            // Each device is disposed on its own, so one failing dispose() is printed and does not
            // stop the others.
            for (final Device dev : this.m_devices) {
                try {
                    if (!dev.isDisposed()) {
                        dev.dispose();
                    }
                }
                catch (Exception exc) {
                    exc.printStackTrace();
                }
            }
        }
    }

    @Override
	public void dispose() {
        super.dispose();
    }

    /**
     * Adds a newly connected device, or its virtual parent when it has one, to the device list,
     * the tokens as connected, and the tree as a new top-level node, then rebuilds the window. The
     * device is appended even if the list already holds it.
     */
    public void addDevice(Device dev) throws HMCException_ConnectionFailure {
        final Device vParent = dev.getSubdeviceManager().getVirtualParent();
        if (vParent != null) {
            dev = vParent;
        }
        System.out.println("add Device: " + dev.name + " deviceID: " + dev.getDeviceID() + " with name: " + dev.deviceDescriptor.deviceName + " of type " + dev.deviceDescriptor.deviceType + " of version " + dev.deviceDescriptor.deviceVersion);
        this.m_devices.add(dev);
        this.m_tokens.add(new DeviceManager.Token(dev.deviceDescriptor, true));
        final DeviceNode node = new DeviceNode(dev, this.m_controlField, null);
        System.out.println("resulting in node Text: " + node.toString());
        this.m_basenode.add(node);
        this.recreate();
    }

    /**
     * Adds a descriptor as a disconnected top-level node and a token with connected set to false,
     * then rebuilds the window.
     */
    public void addDisconnectedDevice(final DeviceDescriptor devdesc) {
        System.out.println("add disconnected Device: " + devdesc.deviceName + " of type " + devdesc.deviceType + " of version " + devdesc.deviceVersion);
        final DeviceManager.Token token = new DeviceManager.Token(devdesc, false);
        this.m_tokens.add(token);
        final DeviceNode node = new DeviceNode(token.devdesc, this.m_controlField, null, null);
        this.m_basenode.add(node);
        System.out.println("resulting in node Text: " + node.toString());
        this.recreate();
    }

    public String getIDString() {
        return this.m_IDString;
    }

    public static String getLangID() {
        return MainFrame.m_langID;
    }

    /**
     * Rebuilds the popup and sets the enabled state of toolbar buttons and menu items for the
     * selected node. There are three cases: a connected device node, a disconnected device node,
     * or anything else, including no selection.
     */
    private void setToolbarStates() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        // A fresh popup starts with the four standard entries; the code below may remove them and
        // append GPS and feature entries.
        this.m_jpopupDeviceNode = new JPopupMenu();
        this.m_jpopupDeviceNode.add(this.m_jmenuitemClose_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemConnect_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemDisconnect_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemUpdate_p);
        if (object instanceof DeviceNode) {
            boolean updateable = false;
            final DeviceNode devnode = (DeviceNode)object;
            final Device device = devnode.getDevice();
            if (device != null) {
                // A device nested under another DeviceNode, whose channelID does not start with
                // "subdevice", loses all four standard entries, leaving only GPS and feature
                // entries.
                if (devnode.getParent() != null && !device.deviceDescriptor.channelID.startsWith("subdevice")) {
                    final TreeNode parentnode = devnode.getParent();
                    if (parentnode instanceof DeviceNode) {
                        this.m_jpopupDeviceNode.remove(this.m_jmenuitemClose_p);
                        this.m_jpopupDeviceNode.remove(this.m_jmenuitemConnect_p);
                        this.m_jpopupDeviceNode.remove(this.m_jmenuitemDisconnect_p);
                        this.m_jpopupDeviceNode.remove(this.m_jmenuitemUpdate_p);
                    }
                }
                // The GPS record entry appears only for devices with a "_gps" context group,
                // preceded by a separator when the popup already has entries.
                if (device.getContextManager().hasGroupName("_gps")) {
                    if (this.m_jpopupDeviceNode.getComponentCount() > 0) {
                        this.m_jpopupDeviceNode.add(new JSeparator());
                    }
                    this.m_jpopupDeviceNode.add(this.m_jmenuitemRecordGPS_p);
                }
                // Each feature of the device becomes its own menu item that calls the feature when
                // chosen.
                Iterator iterator = device.getFeatures().iterator();
                if (iterator.hasNext() && this.m_jpopupDeviceNode.getComponentCount() > 0) {
                    this.m_jpopupDeviceNode.add(new JSeparator());
                }
                while (iterator.hasNext()) {
                    final ViewDriver.Feature feature = (ViewDriver.Feature)iterator.next();
                    final JMenuItem jmenuitem = new JMenuItem(feature.getName());
                    jmenuitem.setFont(MainFrame.FONT_BIG);
                    this.m_jpopupDeviceNode.add(jmenuitem);
                    jmenuitem.addActionListener(new ActionListener() {
						@Override
                        public void actionPerformed(final ActionEvent evt) {
                            feature.call();
                        }
                    });
                }
                // A connected device cannot be connected again, so every connect control is
                // disabled.
                this.m_jtbConnect.setState(JHMCToolbarButton.STATE_DISABLED);
                this.m_jmenuitemConnect.setEnabled(false);
                this.m_jmenuitemConnect_p.setEnabled(false);
                // Only a device sitting directly under the root can be disconnected.
                final boolean disconnectable = device.isDisconnectable() && devnode.getParent() == this.m_basenode;
                // device names are matched by their 4-digit type number
                String devname = device.toString();
                // The name is cut to the four characters after an optional "hopf" prefix, matched
                // regardless of case. For example, "hopf6870 GPS" becomes "6870 GPS" and then
                // "6870", which is looked up in the update table.
                if (devname.toLowerCase().startsWith("hopf")) {
                    devname = devname.substring(4);
                }
                if (devname.length() > 4) {
                    devname = devname.substring(0, 4);
                }
                // The device is updateable when any update method lists its four-digit number;
                // with no table loaded it never is.
                if (MainFrame.m_updateTypeForDevice != null) {
                    for (final Map.Entry<Integer, List<String>> entry : MainFrame.m_updateTypeForDevice.entrySet()) {
                        if (entry.getValue().contains(devname)) {
                            updateable = true;
                            break;
                        }
                    }
                }
                this.m_jtbDisconnect.setState(disconnectable ? JHMCToolbarButton.STATE_ENABLED : JHMCToolbarButton.STATE_DISABLED);
                this.m_jmenuitemDisconnect.setEnabled(disconnectable);
                this.m_jmenuitemDisconnect_p.setEnabled(disconnectable);
                // The popup update entry is enabled but shown only for updateable devices.
                this.m_jmenuitemUpdate_p.setEnabled(true);
                this.m_jmenuitemUpdate_p.setVisible(updateable);
                // A device that has a virtual parent cannot be removed, whatever isRemovable()
                // reports.
                final boolean removable = device.isRemovable() && device.getSubdeviceManager().getVirtualParent() == null;
                this.m_jtbClose.setState(removable ? JHMCToolbarButton.STATE_ENABLED : JHMCToolbarButton.STATE_DISABLED);
                this.m_jmenuitemClose.setEnabled(removable);
                this.m_jmenuitemClose_p.setEnabled(removable);
            }
            else {
                this.m_jtbDisconnect.setState(JHMCToolbarButton.STATE_DISABLED);
                this.m_jmenuitemDisconnect.setEnabled(false);
                this.m_jmenuitemDisconnect_p.setEnabled(false);
                // Only a top-level disconnected node can be connected.
                final boolean connectable = devnode.getParent() == this.m_basenode;
                String devname = devnode.toString();
                if (devname.toLowerCase().startsWith("hopf")) {
                    devname = devname.substring(4);
                }
                if (devname.length() > 4) {
                    devname = devname.substring(0, 4);
                }
                if (MainFrame.m_updateTypeForDevice != null) {
                    for (final Map.Entry<Integer, List<String>> entry : MainFrame.m_updateTypeForDevice.entrySet()) {
                        if (entry.getValue().contains(devname)) {
                            updateable = true;
                            break;
                        }
                    }
                }
                this.m_jtbConnect.setState(connectable ? JHMCToolbarButton.STATE_ENABLED : JHMCToolbarButton.STATE_DISABLED);
                this.m_jmenuitemConnect.setEnabled(connectable);
                this.m_jmenuitemConnect_p.setEnabled(connectable);
                this.m_jmenuitemUpdate_p.setEnabled(true);
                this.m_jmenuitemUpdate_p.setVisible(updateable);
                // Removing a disconnected node is always allowed.
                this.m_jtbClose.setState(JHMCToolbarButton.STATE_ENABLED);
                this.m_jmenuitemClose.setEnabled(true);
                this.m_jmenuitemClose_p.setEnabled(true);
            }
        }
        else {
            this.m_jtbClose.setState(JHMCToolbarButton.STATE_DISABLED);
            this.m_jtbDisconnect.setState(JHMCToolbarButton.STATE_DISABLED);
            this.m_jtbConnect.setState(JHMCToolbarButton.STATE_DISABLED);
            this.m_jmenuitemClose.setEnabled(false);
            this.m_jmenuitemDisconnect.setEnabled(false);
            this.m_jmenuitemConnect.setEnabled(false);
            this.m_jmenuitemClose_p.setEnabled(false);
            this.m_jmenuitemDisconnect_p.setEnabled(false);
            this.m_jmenuitemConnect_p.setEnabled(false);
            this.m_jmenuitemUpdate_p.setEnabled(false);
        }
        // Reconnect is offered only until it has been used once.
        if (this.m_reconnected) {
            this.m_jtbReconnect.setState(JHMCToolbarButton.STATE_DISABLED);
            this.m_jmenuitemReconnect.setEnabled(false);
        }
        else {
            this.m_jtbReconnect.setState(JHMCToolbarButton.STATE_ENABLED);
            this.m_jmenuitemReconnect.setEnabled(true);
        }
        this.m_jmenuitemUpdate.setEnabled(true);
        // Uses the singleton, which is this frame once init() has run.
        getInstance().repaint();
    }

    /**
     * Removes the selected device node, then clears the selection so the welcome card shows, and
     * refreshes the controls.
     */
    private void closeDevice() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            final DeviceNode devnode = (DeviceNode)object;
            this.closeDeviceNode(devnode);
        }
        this.m_jtree.setSelectionPath(null);
        this.handleTreeSelectionChange();
        this.setToolbarStates();
    }

    /**
     * Disposes a device node and removes it from the tree and the device list, unless
     * beforeDispose() returns true, which cancels the removal. Nested 7001RC boards are removed
     * from their parent's subdevice manager. Other nested connected devices are left alone.
     */
    public void closeDeviceNode(final DeviceNode devnode) {
        try {
            final Device device = devnode.getDevice();
            // Board devices sit under a parent DeviceNode, so they are taken out of that parent's
            // subdevice list and its child nodes are refreshed, instead of being removed from the
            // root.
            if (device instanceof Hopf7001RC_BoardDevice) {
                if (devnode.beforeDispose()) {
                    return;
                }
                devnode.dispose();
                final DeviceNode parentNode = (DeviceNode)devnode.getParent();
                parentNode.getDevice().getSubdeviceManager().removeSubdevice(device);
                parentNode.refreshChildNodes();
                // The loop repeats remove() until it returns false, because a device can be in the
                // list more than once (see addDevice).
                while (this.m_devices.remove(device)) {}
            }
            else {
                // A connected device nested under another device node is not removed here.
                if (device != null && devnode.getParent() instanceof DeviceNode) {
                    return;
                }
                if (devnode.beforeDispose()) {
                    return;
                }
                devnode.dispose();
                this.m_basenode.remove(devnode);
                while (this.m_devices.remove(device)) {}
            }
            this.recreate();
        }
        catch (Throwable exc) {
            exc.printStackTrace();
            ErrorDialog.showUnexpectedError();
        }
    }

    /**
     * Opens the new-device wizard and reports wizard failures in a dialog; the toolbar states are
     * refreshed in every case.
     */
    public void openDevice() {
        try {
            NewDeviceWizard.showDialog();
        }
        catch (HMCException exc) {
            exc.printStackTrace();
            ErrorDialog.show(exc.getError());
        }
        catch (Throwable exc2) {
            exc2.printStackTrace();
            ErrorDialog.showUnexpectedError();
        }
        this.setToolbarStates();
    }

    /**
     * Disconnects the selected device node unless beforeDispose() returns true. A virtual device's
     * node is replaced by a disconnected node for its physical parent. A node that had children is
     * rebuilt; any other node stays in place.
     */
    private void disconnectDevice() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            try {
                final DeviceNode devnode = (DeviceNode)object;
                if (devnode.beforeDispose()) {
                    return;
                }
                final Device device = devnode.getDevice();
                // The child count is taken before disconnect() runs, and it decides below whether
                // the tree is rebuilt.
                final int subdevices = device.getDeviceNode().getChildCount();
                devnode.disconnect();
                this.m_devices.remove(device);
                if (device.deviceDescriptor.channelID.equals("virtual")) {
                    final Device pParent = ((VirtualDevice)device).getPhysicalParent();
                    this.m_basenode.remove(devnode);
                    System.out.println("pParent.deviceDescriptor: " + pParent.deviceDescriptor);
                    this.m_basenode.add(new DeviceNode(pParent.deviceDescriptor, this.m_controlField, null, null));
                    this.recreate();
                }
                else if (subdevices > 0) {
                    this.recreate();
                }
            }
            catch (Throwable exc) {
                exc.printStackTrace();
                ErrorDialog.showUnexpectedError();
            }
        }
        this.setToolbarStates();
    }

    /**
     * Opens the update dialog for the selected node's device. With no device node selected, or
     * when beforeDispose() returns true, the dialog receives null.
     */
    private void updateDevice() {
        Device device = null;
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            try {
                final DeviceNode devnode = (DeviceNode)object;
                if (!devnode.beforeDispose()) {
                    device = devnode.getDevice();
                }
            }
            catch (Throwable exc) {
                exc.printStackTrace();
                ErrorDialog.showUnexpectedError();
            }
        }
        UpdateDialog.showDialog(device);
        this.setToolbarStates();
    }

    /**
     * Accepts names ending in ".gps", ignoring case; used by both the record and the view dialogs.
     */
    private static FilenameFilter filenameFilterGPS = new FilenameFilter() {
        @Override
        public boolean accept(final File dir, final String name) {
            return name.toLowerCase().endsWith(".gps");
        }
    };

    /**
     * Records GPS data from the selected device into a file the user chooses. It requires a device
     * with a "_gps" context group that is not busy; each failure is shown in a dialog.
     */
    private void recordGPS() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            try {
                final DeviceNode devnode = (DeviceNode)object;
                if (devnode.beforeDispose()) {
                    return;
                }
                final Device device = devnode.getDevice();
                if (device == null || !device.getContextManager().hasGroupName("_gps")) {
                    ErrorDialog.showUnexpectedError();
                    return;
                }
                // A busy device is refused before any file is created.
                if (device.isBusy()) {
                    ErrorDialog.show(new HMCException_ConnectionFailure(Localizer.localize("@STR_DeviceBusy")).getError());
                    return;
                }
                // The filter and the "*.gps" preset are only hints, and the chosen name is used as
                // it is.
                final FileDialog fileDialog = new FileDialog(getInstance(), Localizer.localize("@STR_Record_GPS"), FileDialog.SAVE);
                fileDialog.setFilenameFilter(MainFrame.filenameFilterGPS);
                fileDialog.setFile("*.gps");
                fileDialog.setVisible(true);
                // getFile() is null when the dialog is cancelled, and then no file is written.
                if (fileDialog.getFile() != null) {
                    final String filename = fileDialog.getDirectory() + fileDialog.getFile();
                    try {
                        // The writer is closed once the record dialog returns, also when it
                        // throws.
                        final FileWriter out = new FileWriter(filename);
                        try {
                            GPSRecordDialog.showDialog(device, out);
                        }
                        finally {
                            out.close();
                        }
                    }
                    catch (IOException exc) {
                        ErrorDialog.show(new HMCException_FileIO(exc.toString()).getError());
                    }
                }
            }
            catch (HMCException exc2) {
                exc2.printStackTrace();
                ErrorDialog.show(exc2.getError());
            }
            catch (Throwable exc3) {
                exc3.printStackTrace();
                ErrorDialog.showUnexpectedError();
            }
        }
    }

    /**
     * Lets the user pick a ".gps" file and opens it in the record viewer; read errors are shown as
     * file I/O errors.
     */
    private void viewGPSRecord() {
        // A cancelled dialog gives a null file and does nothing.
        final FileDialog fileDialog = new FileDialog(getInstance(), Localizer.localize("@STR_View_GPS_Record"), FileDialog.LOAD);
        fileDialog.setFilenameFilter(MainFrame.filenameFilterGPS);
        fileDialog.setFile("*.gps");
        fileDialog.setVisible(true);
        final String filename;
        if (fileDialog.getFile() != null && (filename = fileDialog.getDirectory() + fileDialog.getFile()) != null) {
            try {
                GPSRecordDialog.showDialog(filename);
            }
            catch (IOException exc) {
                ErrorDialog.show(new HMCException_FileIO(exc.toString()).getError());
            }
        }
    }

    /**
     * Opens the device reinitialisation dialog.
     */
    private void viewReinitializeDialog() {
        ReinitializeDialog.showDialog();
    }

    /**
     * Disconnects a given device rather than the selected one: marks it disconnected in the tree
     * and removes it from the device list. A virtual device is replaced by a node for its physical
     * parent, and a node with children is rebuilt.
     */
    public void disconnectDevice(final Device i_device) {
        this.m_basenode.disconnectDevice(i_device);
        if (this.m_jtree != null) {
            this.m_jtree.repaint();
        }
        this.m_devices.remove(i_device);
        if (i_device.deviceDescriptor.channelID.equals("virtual")) {
            final Device pParent = ((VirtualDevice)i_device).getPhysicalParent();
            this.m_basenode.remove(i_device.getDeviceNode());
            this.m_basenode.add(new DeviceNode(pParent.deviceDescriptor, this.m_controlField, null, null));
            this.recreate();
        }
        else if (i_device.getDeviceNode().getChildCount() > 0) {
            this.recreate();
        }
        this.setToolbarStates();
    }

    /**
     * Tries to connect again every top-level node that is disconnected and whose token was saved
     * as connected. Failures are reported per node without stopping the loop, and the tree is
     * rebuilt at the end.
     */
    private void reconnectDevices() {
        this.m_reconnected = true;
        // The child count is fixed before the loop. Replacing a node removes one child and appends
        // one, so the count stays the same.
        for (int size = this.m_jtree.getModel().getChildCount(this.m_basenode), idx_child = 0; idx_child < size; ++idx_child) {
            final Object child = this.m_jtree.getModel().getChild(this.m_basenode, idx_child);
            if (child instanceof DeviceNode) {
                final DeviceNode devnode = (DeviceNode)child;
                if (devnode.getDevice() != null) {
                    continue;
                }
                final DeviceDescriptor devdesc = devnode.getDeviceDescriptor();
                boolean was_connected = false;
                for (final DeviceManager.Token token : this.m_tokens) {
                    // Tokens are matched by object identity with the node's descriptor, not by
                    // equals().
                    if (token.devdesc == devdesc && token.connected) {
                        was_connected = true;
                    }
                }
                if (!was_connected) {
                    continue;
                }
                // For each reconnect the wait cursor is shown and the status bar says it is
                // connecting; the finally block restores the cursor and shows empty or error text.
                final Cursor cursor = getInstance().getCursor();
                getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                boolean success = false;
                try {
                    try {
                        getInstance().status_bar.setText(Localizer.localize("@STR_sb_connecting"));
                        if (devnode.getDevice() != null) {
                            return;
                        }
                        devnode.connect();
                        Device pDevice = devnode.getDevice();
                        if (pDevice == null) {
                            throw new HMCException_ConnectionFailure("device is null");
                        }
                        DeviceNode removeNode;
                        // Walks up from the node to the ancestor that sits directly under the
                        // root, or to a node without a parent.
                        for (removeNode = devnode; removeNode.getParent() != this.m_basenode && removeNode.getParent() != null; removeNode = (DeviceNode)removeNode.getParent()) {
                            Errors._assert(removeNode.getParent() != removeNode);
                        }
                        // When the connected node was nested, its top-level ancestor is replaced
                        // by a node for the device's virtual parent.
                        if (removeNode != devnode) {
                            final Device vparent = pDevice.getSubdeviceManager().getVirtualParent();
                            if (vparent != null) {
                                pDevice = vparent;
                            }
                            this.m_basenode.remove(removeNode);
                            this.m_basenode.add(new DeviceNode(vparent, this.m_controlField, null));
                        }
                        if (!this.m_devices.contains(pDevice)) {
                            this.m_devices.add(pDevice);
                        }
                        final Device vParent = pDevice.getSubdeviceManager().getVirtualParent();
                        if (vParent != null && devnode.getParent() == this.m_basenode) {
                            this.m_basenode.remove(devnode);
                            // The node at idx_child has just been removed and a node appended at
                            // the end, so the index is decremented to visit the next child, which
                            // now sits at that index.
                            --idx_child;
                            this.m_basenode.add(new DeviceNode(vParent, this.m_controlField, null));
                            this.recreate();
                            this.m_jtree.setSelectionPath(null);
                        }
                        this.m_jtree.repaint();
                        devnode.show_controls();
                        success = true;
                    }
                    catch (HMCException exc) {
                        exc.printStackTrace();
                        ErrorDialog.show(exc.getError());
                    }
                    catch (Throwable exc2) {
                        exc2.printStackTrace();
                        ErrorDialog.showUnexpectedError();
                    }
                }
                finally {
                    getInstance().setCursor(cursor);
                    if (success) {
                        getInstance().status_bar.setText("");
                    }
                    else {
                        getInstance().status_bar.setText(Localizer.localize("@STR_sb_error"));
                    }
                }
            }
        }
        // The rebuild and toolbar refresh run once after all nodes have been tried.
        this.recreate();
        this.setToolbarStates();
    }

    /**
     * Connects the selected disconnected node, with the same node replacement as
     * reconnectDevices(): a nested node's top-level ancestor, or a top-level node whose device has
     * a virtual parent, is replaced by a node for that parent.
     */
    private void connectDevice() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            final Cursor cursor = getInstance().getCursor();
            getInstance().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
            boolean success = false;
            try {
                try {
                    getInstance().status_bar.setText(Localizer.localize("@STR_sb_connecting"));
                    final DeviceNode devnode = (DeviceNode)object;
                    // An already connected node leaves through the finally block with success
                    // still false. The status bar then shows the error text, and the rebuild below
                    // is skipped.
                    if (devnode.getDevice() != null) {
                        return;
                    }
                    devnode.connect();
                    Device pDevice = devnode.getDevice();
                    if (pDevice == null) {
                        throw new HMCException_ConnectionFailure("device is null");
                    }
                    DeviceNode removeNode;
                    for (removeNode = devnode; removeNode.getParent() != this.m_basenode && removeNode.getParent() != null; removeNode = (DeviceNode)removeNode.getParent()) {
                        Errors._assert(removeNode.getParent() != removeNode);
                    }
                    if (removeNode != devnode) {
                        final Device vparent = pDevice.getSubdeviceManager().getVirtualParent();
                        if (vparent != null) {
                            pDevice = vparent;
                        }
                        this.m_basenode.remove(removeNode);
                        this.m_basenode.add(new DeviceNode(vparent, this.m_controlField, null));
                    }
                    if (!this.m_devices.contains(pDevice)) {
                        this.m_devices.add(pDevice);
                    }
                    final Device vParent = pDevice.getSubdeviceManager().getVirtualParent();
                    if (vParent != null && devnode.getParent() == this.m_basenode) {
                        this.m_basenode.remove(devnode);
                        this.m_basenode.add(new DeviceNode(vParent, this.m_controlField, null));
                        this.recreate();
                        this.m_jtree.setSelectionPath(null);
                    }
                    this.m_jtree.repaint();
                    devnode.show_controls();
                    success = true;
                }
                catch (HMCException exc) {
                    exc.printStackTrace();
                    ErrorDialog.show(exc.getError());
                }
                catch (Throwable exc2) {
                    exc2.printStackTrace();
                    ErrorDialog.showUnexpectedError();
                }
            }
            finally {
                getInstance().setCursor(cursor);
                if (success) {
                    getInstance().status_bar.setText("");
                }
                else {
                    getInstance().status_bar.setText(Localizer.localize("@STR_sb_error"));
                }
            }
        }
        this.recreate();
        this.setToolbarStates();
    }

    /**
     * Returns false, changing nothing, when the language is already active or the tree vetoes
     * disposal. Otherwise it reloads the Localizer, relocalises the tree, rebuilds menus and tree
     * with the new texts and returns true, even if the reload reported an error.
     */
    private boolean setLang(final String langid) {
        if (MainFrame.m_langID.equals(langid)) {
            return false;
        }
        if (this.m_basenode.beforeDispose()) {
            return false;
        }
        MainFrame.m_langID = langid;
        final Cursor cursor = this.getCursor();
        this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        try {
            Localizer.init(MainFrame.m_langID);
            this.m_basenode.localize();
            this.recreate();
        }
        catch (HMCException exc) {
            exc.printStackTrace();
            ErrorDialog.show(exc.getError());
        }
        finally {
            this.setCursor(cursor);
        }
        // Clearing the visible node makes handleTreeSelectionChange() rebuild the overview and
        // mark the selection again on the new tree.
        this.m_visibleNode = null;
        this.handleTreeSelectionChange();
        return true;
    }

    /**
     * Repaints the tree, if one exists yet, so node texts and icons reflect state changed
     * elsewhere.
     */
    public void notifyTree() {
        if (this.m_jtree != null) {
            this.m_jtree.repaint();
        }
    }

    /**
     * Builds a new menu bar, new popup items and a new toolbar with texts from the Localizer. It
     * runs on every recreate(), which is how a language switch reaches every label.
     */
    private void createMenus() {
        final JMenuBar jmenuBar = new JMenuBar();
        jmenuBar.setFont(MainFrame.FONT_BIG);
        jmenuBar.setPreferredSize(new Dimension(20, 20));
        this.setJMenuBar(jmenuBar);
        final JMenu jmenuFile = new JMenu(Localizer.localize("@STR_File"));
        jmenuFile.setFont(MainFrame.FONT_BIG);
        jmenuBar.add(jmenuFile);
        this.m_jmenuitemExit = new JMenuItem(Localizer.localize("@STR_Exit"));
        this.m_jmenuitemExit.setFont(MainFrame.FONT_BIG);
        jmenuFile.add(this.m_jmenuitemExit);
        this.m_jmenuitemExit.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.closeHMC();
            }
        });
        final JMenu jmenuDevices = new JMenu(Localizer.localize("@STR_Devices"));
        jmenuDevices.setFont(MainFrame.FONT_BIG);
        jmenuBar.add(jmenuDevices);
        this.m_jmenuitemOpen = new JMenuItem(Localizer.localize("@STR_New"));
        this.m_jmenuitemOpen.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemOpen);
        this.m_jmenuitemOpen.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.openDevice();
            }
        });
        this.m_jmenuitemClose = new JMenuItem(Localizer.localize("@STR_Remove"));
        this.m_jmenuitemClose.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemClose);
        this.m_jmenuitemClose.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.closeDevice();
            }
        });
        this.m_jmenuitemReconnect = new JMenuItem(Localizer.localize("@STR_Reconnect"));
        this.m_jmenuitemReconnect.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemReconnect);
        this.m_jmenuitemReconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // Toolbar and popup actions, and a few menu actions, run their work through
                // invokeLater, so the work starts after the current event has finished.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.reconnectDevices();
                    }
                });
            }
        });
        this.m_jmenuitemConnect = new JMenuItem(Localizer.localize("@STR_Connect"));
        this.m_jmenuitemConnect.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemConnect);
        this.m_jmenuitemConnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.connectDevice();
            }
        });
        this.m_jmenuitemDisconnect = new JMenuItem(Localizer.localize("@STR_Disconnect"));
        this.m_jmenuitemDisconnect.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemDisconnect);
        this.m_jmenuitemDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.disconnectDevice();
            }
        });
        this.m_jmenuitemUpdate = new JMenuItem(Localizer.localize("@STR_UpdateH8"));
        this.m_jmenuitemUpdate.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemUpdate);
        this.m_jmenuitemUpdate.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.updateDevice();
            }
        });
        this.m_jmenuitemDriverManagement = new JMenuItem(Localizer.localize("@STR_DriverManagement"));
        this.m_jmenuitemDriverManagement.setFont(MainFrame.FONT_BIG);
        jmenuDevices.add(this.m_jmenuitemDriverManagement);
        this.m_jmenuitemDriverManagement.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                DriverDialog.showDialog();
            }
        });
        final JMenu jmenuTools = new JMenu(Localizer.localize("@STR_Tools"));
        jmenuTools.setFont(MainFrame.FONT_BIG);
        jmenuBar.add(jmenuTools);
        this.m_jmenuitemDCF77 = new JMenuItem(Localizer.localize("@STR_ViewDCF77Record"));
        this.m_jmenuitemDCF77.setFont(MainFrame.FONT_BIG);
        jmenuTools.add(this.m_jmenuitemDCF77);
        this.m_jmenuitemDCF77.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                // The DCF77 loader opens a file dialog with a fixed English title; a cancelled
                // dialog gives a null directory or file and does nothing.
                final FileDialog fd = new FileDialog(MainFrame.instance, "Load DCF77 Record", FileDialog.LOAD);
                fd.setFile("*.dcf");
                fd.setVisible(true);
                final String s_dir = fd.getDirectory();
                final String s_file = fd.getFile();
                if (s_dir != null && s_file != null) {
                    try {
                        DCF77RecordView.show(s_dir + s_file);
                    }
                    catch (FileNotFoundException exc) {
                        exc.printStackTrace();
                        ErrorDialog.show(new HMCException_FileNotFound(s_dir + s_file).getError());
                    }
                    catch (IOException exc) {
                        exc.printStackTrace();
                        ErrorDialog.show(new HMCException_CorruptFile(s_dir + s_file).getError());
                    }
                }
            }
        });
        this.m_jmenuitemNetworkConfigurationAssistant = new JMenuItem(Localizer.localize("@STR_NCA_Network_Configuration_Assistant"));
        this.m_jmenuitemNetworkConfigurationAssistant.setFont(MainFrame.FONT_BIG);
        jmenuTools.add(this.m_jmenuitemNetworkConfigurationAssistant);
        this.m_jmenuitemNetworkConfigurationAssistant.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                NTSConfig.showDialog();
            }
        });
        this.m_jmenuitemNTPStatView = new JMenuItem(Localizer.localize("@STR_NTPStatView"));
        this.m_jmenuitemNTPStatView.setFont(MainFrame.FONT_BIG);
        jmenuTools.add(this.m_jmenuitemNTPStatView);
        this.m_jmenuitemNTPStatView.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                NTPStatView.showDialog(getInstance(), Localizer.localize("@STR_NTPStatView"));
            }
        });
        // The driver generation and compilation items exist only in development mode, so their
        // fields stay null otherwise.
        if (HMCMain.DEVELOPMENT_MODE) {
            this.m_jmenuitemGenerateDriver = new JMenuItem(Localizer.localize("@STR_GenerateDriver"));
            this.m_jmenuitemGenerateDriver.setFont(MainFrame.FONT_BIG);
            jmenuTools.add(this.m_jmenuitemGenerateDriver);
            this.m_jmenuitemGenerateDriver.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    GenerateDriverDialog.showDialog();
                }
            });
            this.m_jmenuitemCompileDrivers = new JMenuItem(Localizer.localize("@STR_CompileDrivers"));
            this.m_jmenuitemCompileDrivers.setFont(MainFrame.FONT_BIG);
            jmenuTools.add(this.m_jmenuitemCompileDrivers);
            this.m_jmenuitemCompileDrivers.addActionListener(new ActionListener() {
                public void actionPerformed(final ActionEvent evt) {
                    try {
                        CryptoServices.generate_drivers();
                    }
                    catch (Exception exc) {
                        exc.printStackTrace();
                    }
                }
            });
        }
        this.m_jmenuitemViewGPSRecord = new JMenuItem(Localizer.localize("@STR_View_GPS_Record"));
        this.m_jmenuitemViewGPSRecord.setFont(MainFrame.FONT_BIG);
        jmenuTools.add(this.m_jmenuitemViewGPSRecord);
        this.m_jmenuitemViewGPSRecord.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.viewGPSRecord();
            }
        });
        this.m_jmenuitemReinitializeDialog = new JMenuItem(Localizer.localize("@STR_Reinitialize_Device"));
        this.m_jmenuitemReinitializeDialog.setFont(MainFrame.FONT_BIG);
        jmenuTools.add(this.m_jmenuitemReinitializeDialog);
        this.m_jmenuitemReinitializeDialog.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                MainFrame.this.viewReinitializeDialog();
            }
        });
        // The check box starts from the current debug mode, and a change is applied on a later
        // event.
        this.m_jmenuitemVerboseLog = new JCheckBoxMenuItem(Localizer.localize("@STR_Verbose_Log"));
        this.m_jmenuitemVerboseLog.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemVerboseLog.setSelected(Errors.getDebugMode());
        jmenuTools.add(this.m_jmenuitemVerboseLog);
        this.m_jmenuitemVerboseLog.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        Errors.setVerboseLogMode(MainFrame.this.m_jmenuitemVerboseLog.isSelected());
                    }
                });
            }
        });
        final JMenu jmenuHelp = new JMenu(Localizer.localize("@STR_Help"));
        jmenuHelp.setFont(MainFrame.FONT_BIG);
        jmenuBar.add(jmenuHelp);
        this.m_jmenuitemInfo = new JMenuItem(Localizer.localize("@STR_Info"));
        this.m_jmenuitemInfo.setFont(MainFrame.FONT_BIG);
        jmenuHelp.add(this.m_jmenuitemInfo);
        this.m_jmenuitemInfo.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                InfoDialog.showDialog();
            }
        });
        // Popup items are created here but added to a popup only in setToolbarStates(), which
        // builds a new popup on each call.
        this.m_jmenuitemClose_p = new JMenuItem(Localizer.localize("@STR_Remove"));
        this.m_jmenuitemClose_p.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemClose_p.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.closeDevice();
                    }
                });
            }
        });
        this.m_jmenuitemConnect_p = new JMenuItem(Localizer.localize("@STR_Connect"));
        this.m_jmenuitemConnect_p.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemConnect_p.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.connectDevice();
                    }
                });
            }
        });
        this.m_jmenuitemDisconnect_p = new JMenuItem(Localizer.localize("@STR_Disconnect"));
        this.m_jmenuitemDisconnect_p.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemDisconnect_p.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.disconnectDevice();
                    }
                });
            }
        });
        this.m_jmenuitemUpdate_p = new JMenuItem(Localizer.localize("@STR_UpdateH8"));
        this.m_jmenuitemUpdate_p.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemUpdate_p.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.updateDevice();
                    }
                });
            }
        });
        this.m_jmenuitemRecordGPS_p = new JMenuItem(Localizer.localize("@STR_Record_GPS"));
        this.m_jmenuitemRecordGPS_p.setFont(MainFrame.FONT_BIG);
        this.m_jmenuitemRecordGPS_p.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.recordGPS();
                    }
                });
            }
        });
        (this.m_jpopupDeviceNode = new JPopupMenu()).setFont(MainFrame.FONT_BIG);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemClose_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemConnect_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemDisconnect_p);
        this.m_jpopupDeviceNode.add(this.m_jmenuitemUpdate_p);
        // On later calls the old toolbar is taken out of the content pane before a new one is
        // added to the North region.
        if (this.m_jtoolbar != null) {
            this.m_jtoolbar.remove(this.m_jcomboLang);
            this.getContentPane().remove(this.m_jtoolbar);
        }
        (this.m_jtoolbar = new JToolBar()).setFloatable(false);
        this.m_jtoolbar.setLayout(null);
        this.m_jtoolbar.setPreferredSize(new Dimension(10, 26));
        this.getContentPane().add(this.m_jtoolbar, "North");
        // With a null layout each button is placed explicitly, 22 pixels apart from x = 25: new
        // 25, remove 47, reconnect 69, connect 91, disconnect 113, info 135, help 157.
        int x = 25;
        final int y = 3;
        (this.m_jtbOpen = new JHMCToolbarButton(Localizer.localize("@STR_NewDevice"), ImageLoader.loadImageFromResource("pics/toolbar/newclock.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbOpen);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbOpen.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.openDevice();
                    }
                });
            }
        });
        x += 22;
        (this.m_jtbClose = new JHMCToolbarButton(Localizer.localize("@STR_RemoveDevice"), ImageLoader.loadImageFromResource("pics/toolbar/close.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbClose);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbClose.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.closeDevice();
                    }
                });
            }
        });
        x += 22;
        (this.m_jtbReconnect = new JHMCToolbarButton(Localizer.localize("@STR_Reconnect"), ImageLoader.loadImageFromResource("pics/toolbar/reconnect.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbReconnect);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbReconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.reconnectDevices();
                    }
                });
            }
        });
        x += 22;
        (this.m_jtbConnect = new JHMCToolbarButton(Localizer.localize("@STR_ConnectDevice"), ImageLoader.loadImageFromResource("pics/toolbar/connect.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbConnect);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbConnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.connectDevice();
                    }
                });
            }
        });
        x += 22;
        (this.m_jtbDisconnect = new JHMCToolbarButton(Localizer.localize("@STR_DisconnectDevice"), ImageLoader.loadImageFromResource("pics/toolbar/disconnect.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbDisconnect);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbDisconnect.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        MainFrame.this.disconnectDevice();
                    }
                });
            }
        });
        x += 22;
        (this.m_jtbInfo = new JHMCToolbarButton(Localizer.localize("@STR_Info"), ImageLoader.loadImageFromResource("pics/toolbar/info.png", true))).setLocation(x, y);
        this.m_jtoolbar.add(this.m_jtbInfo);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        this.m_jtbInfo.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        InfoDialog.showDialog();
                    }
                });
            }
        });
        this.m_jtoolbar.addSeparator(new Dimension(60, 60));
        x += 22;
        final JButton jbuttonHelp = new JHMCToolbarButton(Localizer.localize("@STR_Help"), MainFrame.IMAGE_HELP);
        jbuttonHelp.setLocation(x, y);
        this.m_jtoolbar.add(jbuttonHelp);
        this.m_jtoolbar.addSeparator(new Dimension(5, 5));
        jbuttonHelp.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent evt) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        IconHelpDialog.showDialog();
                    }
                });
            }
        });
        this.m_jtoolbar.addSeparator(new Dimension(60, 60));
    }

    /**
     * Ends the program unless the tree vetoes disposal. It saves, disposes the tree and the frame
     * and exits with status 0, also when save() reported an error.
     */
    private final void closeHMC() {
        if (this.m_basenode.beforeDispose()) {
            return;
        }
        this.save();
        this.m_basenode.dispose();
        this.dispose();
        System.exit(0);
    }

    /**
     * Shows the card that fits the selection. A device node shows its controls, the root with
     * children shows a rebuilt overview, and anything else, including an empty root or no
     * selection, shows the welcome card. It then moves the selected mark and refreshes the toolbar
     * and tree.
     */
    void handleTreeSelectionChange() {
        final Object object = this.m_jtree.getLastSelectedPathComponent();
        if (object instanceof DeviceNode) {
            final DeviceNode devnode = (DeviceNode)object;
            devnode.show_controls();
        }
        else if (object instanceof BaseNode && this.m_basenode.getChildCount() > 0) {
            Errors._assert(object == this.m_basenode);
            final Enumeration children = this.m_basenode.children();
            // The overview is rebuilt only when the root was not already the visible node, so
            // repeated selection events on the root keep the existing panel.
            if (this.m_basenode != this.m_visibleNode) {
                final List listSubnodes = new LinkedList();
                while (children.hasMoreElements()) {
                    listSubnodes.add(children.nextElement());
                }
                this.m_overviewContainer.removeAll();
                this.m_ovp = new OverviewPanel(listSubnodes.toArray());
                this.m_overviewContainer.add(this.m_ovp, "Center");
                this.m_ovp.setVisible(false);
                this.m_ovp.setVisible(true);
                this.m_controlField.setVisibleComponent(this.m_overviewContainer);
            }
        }
        else {
            this.m_controlField.setVisibleComponent(this.m_jpanelWelcome);
        }
        // The selected mark moves only when the selection changed; a null selection leaves no node
        // marked.
        if (object != this.m_visibleNode) {
            if (this.m_visibleNode != null) {
                this.m_visibleNode.setSelected(false);
            }
            this.m_visibleNode = (HMCTreeNode)object;
            if (this.m_visibleNode != null) {
                this.m_visibleNode.setSelected(true);
            }
        }
        this.setToolbarStates();
        this.notifyTree();
    }

    /**
     * Tells whether start() has run.
     */
    public static boolean isStarted() {
        return MainFrame.started;
    }

    /**
     * Records the expanded state of a node's path and of every path below it, building each
     * child's path by copying the parent's path and appending the child. For example, [base] leads
     * to [base, devA] and then to [base, devA, sub1].
     */
    private void createExpandedMap(final HashMap<TreePath, Boolean> i_map, final TreeNode i_node, final TreePath i_path) {
        i_map.put(i_path, this.m_jtree.isExpanded(i_path));
        final Enumeration children = i_node.children();
        while (children.hasMoreElements()) {
            final TreeNode node = (TreeNode)children.nextElement();
            final Object[] objects = new Object[i_path.getPath().length + 1];
            System.arraycopy(i_path.getPath(), 0, objects, 0, i_path.getPath().length);
            objects[objects.length - 1] = node;
            final TreePath newpath = new TreePath(objects);
            this.createExpandedMap(i_map, node, newpath);
        }
    }

    /**
     * One entry in the language combo box, pairing a language ID with its display text; toString()
     * returns the text, such as "English" for "en-GB".
     */
    public class LangItem
    {
        public final String langID;
        public final String text;

        LangItem(final String i_langID, final String i_text) {
            this.langID = i_langID;
            this.text = i_text;
        }

		@Override
        public String toString() {
            return this.text;
        }
    }
}
