/*
 * Starts the application. It moves the config paths into an HMC folder under the user's home
 * directory and can redirect console output to a log file named with the start time. It then logs
 * the environment and takes an exclusive lock on a file, so a second instance shows a warning
 * instead of starting. The flags are read from system properties when the class is first
 * initialized.
 */
package at.ixtenia.hmc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.Date;

import javax.swing.JOptionPane;

public class HMCMain
{

  public static final int VER_MAJOR   = 1;
  public static final int VER_MINOR   = 13;
  public static final int VER_BUILD   = 1190;
  public static final String COPYRIGHT_DATE_TEXT = "\u00a9 2005 - 2016";

  public static final int SERIAL_TIMEOUT = 1200;

  public static final String PREFIX_00_01        = "hmc device status v00.01";
  public static final String PREFIX_02_00        = "hmc device status v02.00";

  public static final byte[] PREFIX_00_01_BINARY = new byte[]
    {
    (byte) 0xac,
    (byte) 0xed,
    0x0,
    0x5,
    0x74,
    0x0,
    (byte) 0x18,
    0x68,
    0x6d,
    0x63,
    0x20,
    0x64,
    0x65,
    0x76,
    0x69,
    0x63,
    0x65,
    0x20,
    0x73,
    0x74,
    0x61,
    0x74,
    0x75,
    0x73,
    0x20,
    0x76,
    0x30,
    0x30,
    0x2e,
    0x30,
    0x31
  };

  /**
   * Not final, because main replaces both paths with per-user ones; code that reads them, such as
   * getStartupTokens, depends on main having run first.
   */
  public static String DATABASE_CFG  = "config/database.cfg";
  public static String STARTUP_CFG   = "config/startupLoader.cfg";

  public static final boolean RECONNECT_AT_STARTUP = false;


  /**
   * True only when the property is exactly "true"; LOG_OUTPUT defaults to "true", so logging stays
   * on unless the property is set to some other value.
   */
  public static final boolean DEVELOPMENT_MODE =
    "true".equals(System.getProperty("at.ixtenia.hmc.development_mode"));
  public static final boolean LOG_OUTPUT =
    "true".equals(System.getProperty("at.ixtenia.hmc.log_output", "true"));
  public static final boolean ALLOW_INVALID_TAB =
    "true".equals(System.getProperty("at.ixtenia.hmc.allow_invalid_tab"));

  /**
   * Kept in static fields so the channel and lock stay reachable while the application runs.
   */
  private static FileChannel channel;
  private static FileLock lock;

  public static void main(String[] args)
  {
    // Colons are replaced so the timestamp can be used in a file name on platforms that forbid
    // them.
    final String startDate =
      new java.util.Date(System.currentTimeMillis()).toString().replace(':', '_');
    final String currentUsersHomeDir = System.getProperty("user.home") +
      File.separator +
      "HMC";
    //setup application data directory
    File curDir = new File(currentUsersHomeDir);
    if(!curDir.exists())
    {
      // mkdir creates only the last directory level.
      curDir.mkdir();
    }
    DATABASE_CFG = currentUsersHomeDir + File.separator + "database.cfg";
    STARTUP_CFG  = currentUsersHomeDir + File.separator + "startupLoader.cfg";

    if(LOG_OUTPUT)
    {
      try
      {
        // Autoflush is on, so each println reaches the log file right away.
        PrintStream out_printstream = new PrintStream(new FileOutputStream(
          currentUsersHomeDir + File.separator + "hmc_" +
          startDate +
          ".log"), true);
        // In development mode, output goes to both the console and the log file; otherwise it goes
        // only to the log.
        if(DEVELOPMENT_MODE)
        {
          TeeOutputStream tee_stream_out = new TeeOutputStream(System.out,
            out_printstream);
          TeeOutputStream tee_stream_err = new TeeOutputStream(System.err,
            out_printstream);
          System.setOut(new PrintStream(tee_stream_out));
          System.setErr(new PrintStream(tee_stream_err));
        }
        else
        {
          System.setOut(out_printstream);
          System.setErr(out_printstream);
        }
      }
      catch(java.io.IOException exc)
      {
        exc.printStackTrace();
        // Exit code 2 marks a failure to open the log file.
        System.exit(2);
        return;
      }
    }

    System.out.println("using home Dir: " + currentUsersHomeDir);
    System.out.println("java ld library path: " + System.getProperty("java.library.path"));
    System.out.println("Timestamp: " + startDate);
    System.out.println("Version " + VER_MAJOR + '.' + VER_MINOR + " build " + VER_BUILD);

    System.setProperty("java.net.preferIPv4Stack", "true");
    System.setProperty(
      "swing.aatext",
      "true");

    if(DEVELOPMENT_MODE)
    {
      System.out.println("\n===\nDEVELOPMENT_MODE\n===\n");

      if(args.length > 0)
      {
        System.out.println("begin command line arguments");
        for(int i = 0; i < args.length; i++)
        {
          System.out.println("[" + args[i] + "]");
        }
        System.out.println("end command line arguments\n");
      }

      System.out.println("LOG_OUTPUT: " + LOG_OUTPUT);
      System.out.println("ALLOW_INVALID_TAB: " + ALLOW_INVALID_TAB);
    }

    boolean success = false;
    try{
      File file = new File(currentUsersHomeDir + File.separator + "hmclock");
      // Mode "rw" creates the lock file if it does not yet exist.
      channel = new RandomAccessFile(file, "rw").getChannel();

      try
      {
        // tryLock returns null when another process holds the lock and throws when this JVM
        // already holds an overlapping one; both cases show the warning.
        lock = channel.tryLock();
      }
      catch(OverlappingFileLockException exc)
      {
        exc.printStackTrace();
        show_message();
        // The finally block still runs, and because success is false it exits with code 1 when
        // LOG_OUTPUT is on.
        return;
      }

      if(lock == null)
      {
        System.err.println("lock == null");
        show_message();
        System.exit(1);
        return;
      }

      System.out.println("Starting the Acme Management Console...");
      MainFrame.start();
      // Set only if MainFrame.start returns normally; any Throwable leaves it false.
      success = true;

    }
    catch(Throwable throwable)
    {
      throwable.printStackTrace();
    }
    finally
    {
      // When LOG_OUTPUT is off, a failure is only printed and the method returns without calling
      // exit.
      if(!success && LOG_OUTPUT)
      {
        System.err.println("A fatal error has occured.\n" +
                           "Check the log file logs/hmc_" +
                           startDate +
                           ".log");
        System.exit(1);
      }
    }
  }

  private static void show_message()
  {
    // A null parent centers the modal dialog on the screen, and the call blocks until the user
    // closes it.
    JOptionPane.showMessageDialog(null,
                                  "An instance of this HMC installation is already running.",
                                  "HMC Warning",
                                  JOptionPane.WARNING_MESSAGE);
  }

}
