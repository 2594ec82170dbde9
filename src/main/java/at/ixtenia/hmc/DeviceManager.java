/*
 * Reads the list of startup devices from a serialized config file and loads devices one at a time
 * while reporting weighted progress. A Token pairs a device descriptor with a connected flag, and
 * getStartupTokens builds a list of them from HMCMain.STARTUP_CFG. A Loader walks its own token
 * list by the index m_done. Each step call loads one device and each stepOver call skips one, and
 * both add that descriptor's weight to the progress and return a percentage. getDevices may be
 * called only once every entry has been consumed.
 */
package at.ixtenia.hmc;

import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.errors.HMCException_FileNotFound;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DeviceManager
{

 //////////////////////////////////////////////////////////////////////////////

  public static final class Token
  {
    public final DeviceDescriptor devdesc;
    public final boolean          connected;

    /**
     * Immutable pair; both fields are final and set only here.
     */
    public Token(DeviceDescriptor i_devdesc, boolean i_connected)
    {
      devdesc   = i_devdesc;
      connected = i_connected;
    }
  }

 //////////////////////////////////////////////////////////////////////////////

  public static final class Loader
  {
    /**
     * Sum of the weights of all entries passed so far, whether they were loaded or skipped.
     */
    private double m_progress = 0;
    /**
     * Divisor for the percentage that step and stepOver return.
     */
    private double m_overallWeight;
    /**
     * Index of the next token to handle; finished, getNextDeviceDescriptor, step and stepOver all
     * compare it with the list size.
     */
    private int m_done = 0;
    private ArrayList m_deviceDescriptors;

    private List m_devices = new LinkedList();

    public boolean finished()
    {
      // On an empty list this is true at once.
      if(m_done >= m_deviceDescriptors.size())
      {
        return true;
      }
      return false;
    }

    /**
     * Peeks at the descriptor the next step or stepOver would handle, without advancing; returns
     * null when done.
     */
    public DeviceDescriptor getNextDeviceDescriptor()
    {
      if(m_done >= m_deviceDescriptors.size())
      {
        return null;
      }
      return ((Token) (m_deviceDescriptors.get(m_done))).devdesc;
    }

    /**
     * If load throws, neither progress nor m_done change, so the next call retries the same entry.
     * Example: weights 2 and 3 with an overall weight of 5 give 100*2/5 = 40 after the first step.
     */
    public double step() throws HMCException
    {
      if(!finished())
      {
        Token token         = (Token) (m_deviceDescriptors.get(m_done));
        DeviceDescriptor dd = token.devdesc;

        m_devices.add(dd.load());
        m_progress += dd.weight;
        m_done++;
      }
      return 100.0 * m_progress / m_overallWeight;
    }

    /**
     * Same progress accounting as step, but it does not call load, so no device is added for this
     * entry.
     */
    public double stepOver()
    {
      if(!finished())
      {
        DeviceDescriptor dd =
          ((Token) (m_deviceDescriptors.get(m_done))).devdesc;

        m_progress += dd.weight;
        m_done++;
      }
      return 100.0 * m_progress / m_overallWeight;
    }

    /**
     * Returns a new ArrayList, so changes made by the caller do not reach the loader's internal
     * list.
     */
    public List getDevices()
    {
      if(!finished())
      {
        throw new RuntimeException("Loader not yet finished");
      }

      List list = new ArrayList(m_devices.size());
      list.addAll(m_devices);

      return list;
    }

    public Loader(List i_todo)
    {
      m_deviceDescriptors = new ArrayList();

      int size = i_todo.size();
      for(int i = 0; i < size; i++)
      {
        Token token   = (Token) i_todo.get(i);
        boolean state = token.connected;
      }
      // Raises the weight to at least 1 so the division in step and stepOver never uses zero.
      if(m_overallWeight < 1)
      {
        m_overallWeight = 1;
      }
    }

    public ArrayList getDeviceDescriptors()
    {
      // clone copies only the list; the Token objects are shared.
      return (ArrayList) m_deviceDescriptors.clone();
    }
  }

 //////////////////////////////////////////////////////////////////////////////

  public static List getStartupTokens() throws HMCException_FileNotFound,
                                               HMCException_CorruptFile
  {
    // Declared outside the try so the finally block can close them.
    FileInputStream fis = null;
    ObjectInputStream ois = null;

    List tokens = new java.util.ArrayList();
    try
    {
      // Uses whatever path HMCMain.main has assigned, which points into the user's home directory.
      fis = new FileInputStream(HMCMain.STARTUP_CFG);
      ois = new ObjectInputStream(fis);

      // The leading string must be read so the stream is positioned at the int count that follows.
      String langID = (String) (ois.readObject());
      int size      = ois.readInt();
      System.out.println("number of startup device descriptors: " + size);

      for(int idx = 0; idx < size; idx += 2)
      {
        // Each entry is a descriptor object followed by a boolean, and the reads must keep that
        // order.
        DeviceDescriptor devdesc = (DeviceDescriptor) ois.readObject();
        boolean connected        = ois.readBoolean();

        tokens.add(new DeviceManager.Token(devdesc, connected));

        System.out.println(devdesc.toString() + ", connected: " + connected);
      }
    }
    catch(FileNotFoundException exc)
    {
      // A missing file is only logged, and the method returns the empty list.
      System.err.println(
        "DeviceManager: couldnt load startupLoader.cfg: " +
        HMCMain.STARTUP_CFG);
    }
    catch(Exception exc)
    {
      // Any other failure, such as a bad cast or a truncated stream, is reported as a corrupt
      // file.
      System.err.println(
        "DeviceManager: couldnt load startupLoader.cfg: " +
        HMCMain.STARTUP_CFG);
      exc.printStackTrace();

      throw new HMCException_CorruptFile("startupLoader.cfg:" +
                                         HMCMain.STARTUP_CFG);
    }
    finally
    {
      try
      {
        // Closes the object stream before the file stream; a close failure is only printed.
        if(ois != null)
        {
          ois.close();
        }
        if(fis != null)
        {
          fis.close();
        }
      }
      catch(java.io.IOException exc)
      {
        exc.printStackTrace();
      }
    }
    return tokens;
  }
}
