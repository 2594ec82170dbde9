package at.ixtenia.hmc;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.util.HashMap;

/**
 * Settings kept across program runs, one map per key (a class name or a purpose).
 * MainFrame.save() writes the map to HMCMain.DATABASE_CFG; init() reads it back.
 */
public class Database
{

  public static HashMap<String, HashMap> map = new HashMap<String, HashMap>();

  public static void init() {
    final File file = new File(HMCMain.DATABASE_CFG);
    // Without the file the map stays empty.
    if (!file.exists()) {
      return;
    }
    ObjectInputStream ois = null;
    try {
      ois = new ObjectInputStream(new FileInputStream(file));
      // Replaces the whole map. If reading fails, the error is only printed and the map stays as
      // it was.
      map = (HashMap<String, HashMap>)ois.readObject();
    }
    catch (Exception exc) {
      exc.printStackTrace();
    }
    finally {
      try {
        if (ois != null) {
          ois.close();
        }
      }
      catch (Exception exc) {
        exc.printStackTrace();
      }
    }
  }
}
