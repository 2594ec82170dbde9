/*
 * Loads AWT images from file names, File objects, URLs, byte arrays or classpath resources and
 * blocks until each is fully loaded. Every source except byte arrays is turned into a URL and
 * passed to the URL loader. That loader waits on a MediaTracker bound to a hidden frame and turns
 * any load error into a RuntimeException listing the tracker's errors. With buffering requested,
 * the image is kept in a static map keyed by URL through a SoftReference, so the garbage collector
 * may drop it and the next request reloads it.
 */
package at.ixtenia.tools.utilities;

import java.awt.Frame;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * used for loading Images (files).
 */
public class ImageLoader {

  private static final Toolkit tk = Toolkit.getDefaultToolkit();
  /**
   * MediaTracker needs a Component; this frame is never shown and serves only as that component.
   */
  private static final Frame hidden_frame = new Frame();
  /**
   * Maps each URL to a SoftReference holding its loaded Image.
   */
  private static final Map map = new HashMap();  
  
  public static Image loadImage(String file_name) {
    return loadImage(file_name, false);
  }

  /**
   * Checking existence first makes a missing file fail with a wrapped FileNotFoundException
   * instead of a tracker error.
   */
  public static Image loadImage(String file_name, boolean buffering) {
    File file = new File(file_name);
    if (!file.exists())
      throw new RuntimeException(new FileNotFoundException(file_name));
    URL url = null;
    try {
      url = file.toURI().toURL();
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
    return loadImage(url, buffering);
  }

  public static Image loadImage(File file) {
    return loadImage(file, false);
  }

  public static Image loadImage(File file, boolean buffering) {
    if (!file.exists())
      throw new RuntimeException(new FileNotFoundException(file.getPath()));
    URL url = null;
    try {
      url = file.toURI().toURL();
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
    return loadImage(url, buffering);
  }
  
  public static Image loadImage(URL url) {
    return loadImage(url, false);
  }  
  
  public static Image loadImage(URL url, boolean buffering) {
    // The cache is consulted whatever the buffering flag says, so an unbuffered call still gets an
    // image cached by an earlier buffered call.
    SoftReference softref = (SoftReference)map.get(url);
    if (softref != null) {
      Image img = (Image)softref.get();
      if (img != null)
        return img;
      // The reference has been cleared, so the entry is dropped before the image is loaded again.
      map.remove(url);
    }
    Image img = tk.createImage(url);
    MediaTracker tracker = new MediaTracker(hidden_frame);
    tracker.addImage(img, 0);    
    try {
      // Blocks until loading finishes or fails; an interruption is wrapped in a RuntimeException.
      tracker.waitForAll();
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
    if (tracker.isErrorAny()) {
      StringBuffer sb = new StringBuffer("Errors on loading '" + url + "':");
      Object[] errors = tracker.getErrorsAny();
      for (int i=0; i < errors.length; i++) {
        sb.append("\n");
        if (errors[i] != null)
          sb.append(errors[i]);
        else
          sb.append("<NULL>-Element in MediaTracker.getErrorsAny()");
      }
      sb.append("\n");
      throw new RuntimeException(sb.toString());
    }
    // Only images that loaded without errors reach this point, so failures are never cached.
    if (buffering)
      map.put(url, new SoftReference(img));
    return img;
  }

  /**
   * Decodes in-memory data with the same wait and error handling as the URL loader, but nothing is
   * cached and the message names no source.
   */
  public static Image loadImage(byte[] data) {
    Image img = tk.createImage(data);
    MediaTracker tracker = new MediaTracker(hidden_frame);
    tracker.addImage(img, 0);
    try {
      tracker.waitForAll();
    } catch (Exception exc) {
      throw new RuntimeException(exc);
    }
    if (tracker.isErrorAny()) {
      StringBuffer sb = new StringBuffer();
      Object[] errors = tracker.getErrorsAny();
      for (int i=0; i < errors.length; i++) {
        sb.append("\n");
        if (errors[i] != null)
          sb.append(errors[i]);
        else
          sb.append("<NULL>-Element in MediaTracker.getErrorsAny()");
      }
      sb.append("\n");
      throw new RuntimeException(sb.toString());
    }
    return img;
  }
  
  public static Image loadImageFromResource(String resourceID) {
    return loadImageFromResource(resourceID, false);
  }
  
  /**
   * Resolves the name against the classpath root after stripping one leading slash, and throws if
   * the resource is absent.
   */
  public static Image loadImageFromResource(String resourceID, boolean buffering) {
    if (resourceID.startsWith("/"))
      resourceID = resourceID.substring(1);
    URL url = ImageLoader.class.getResource("/" + resourceID);
    if (url == null)
      throw new RuntimeException("URL is null for path: /" + resourceID);
    return loadImage(url, buffering);
  }
  
  /**
   * Catches every Throwable, including Errors, prints it and returns null instead of an image.
   */
  public static Image loadImageNoThrow(String resourceID) {
    Image img = null;
    try {
      img = loadImageFromResource(resourceID);
    } catch (Throwable throwable) {
      throwable.printStackTrace();
    }
    return img;
  }

}
