/*
 * Turns a driver name into a DeviceDriver by reading a driver file, defining the classes it
 * carries and sorting them into roles. It also picks the newest available driver version for a
 * device. getDriver checks a static name cache and validates the path against the drivers folder,
 * then calls loadDriver, which reads the file through CryptoServices and passes each class body to
 * ViewClassLoader. Class definitions are cached by their exact bytes in m_classes, which all
 * drivers share, so the same class body is defined only once. getBestDriver and loadXML stand
 * apart: the first consults a DriverList, the second reads only the XML part of a file.
 */
package at.ixtenia.hmc.internals;

import at.ixtenia.hmc.DeviceDescriptor;
import at.ixtenia.hmc.DriverList;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.errors.HMCException_FileIO;
import at.ixtenia.tools.errors.HMCException_FileNotFound;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * loads driver files and caches the resulting drivers by name
 */
public class DriverManager
{ //===================================================================================================================
	// drivers

	private static final HashMap drivers = new HashMap();

	/**
	 * Returns the cached driver for this name, otherwise loads it from drivers/<name>.drv and
	 * caches it; only successful loads are stored, so a failed name is tried again on every call.
	 */
	public static final DeviceDriver getDriver(String drivername)
		throws HMCException_CorruptFile, HMCException_FileNotFound, HMCException_FileIO
	{
		final DeviceDriver drv = (DeviceDriver) drivers.get(drivername);
		if(drv != null) return drv;
			
		// A name such as "pump" gives "drivers/pump.drv"; the name may contain path separators,
		// which is why the folder check follows.
		final String filename = "drivers/" + drivername + ".drv";
		// Checked against the filesystem before any loading; a name such as "../x" resolves
		// outside drivers and is reported as file-not-found rather than loaded.
		if(!isInsideDriverFolder(filename))
		{
			throw new HMCException_FileNotFound(filename);
		}

		final DeviceDriver deviceDriver = loadDriver(filename);
		drivers.put(drivername,deviceDriver);
		return deviceDriver;
	}

	/**
	 * Compares canonical paths so "." and ".." segments are resolved first; "drivers/a/../b.drv"
	 * passes, while the drivers folder itself is refused. Any failure to canonicalize counts as
	 * outside.
	 */
	private static boolean isInsideDriverFolder(String filename)
	{
		try
		{
			final File base = new File("drivers").getCanonicalFile();
			final File file = new File(filename).getCanonicalFile();
			return file.toPath().startsWith(base.toPath()) && !file.equals(base);
		}
		catch(IOException exc)
		{
			return false;
		}
	}

	//===================================================================================================================
	// loadDriver

	private static final DeviceDriver loadDriver(String filename)
		throws HMCException_CorruptFile, HMCException_FileNotFound, HMCException_FileIO
	{

		// A relative name is first looked up on the classpath relative to this class's package;
		// only if that finds nothing is it taken as a path from the working directory.
		URL url = DriverManager.class.getResource(filename);		
		if(url == null)
		{
			try
			{
				url = new File(filename).toURI().toURL();
			}
			catch(IOException exc)
			{
				throw new HMCException_FileNotFound(filename);
			}
		}
	
		CryptoServices.DriverData ddata;
		try
		{
			// readDriverFile yields parallel arrays of role labels and class bytes, plus the XML
			// and attached files passed to the DeviceDriver.
			ddata = CryptoServices.readDriverFile(url.openStream());
		}	
		catch(FileNotFoundException exc)
		{
			throw new HMCException_FileNotFound(filename);
		}
		catch(IOException exc)
		{
			throw new HMCException_FileIO(filename);
		}
		
		Class view_driver_class = null;
		Class subdevice_manager_class =  null;
		Class device_driver_class = null;

		// Labels and class bodies are paired by index, so a length mismatch means the file cannot
		// be interpreted.
		if(ddata.class_names.length != ddata.code.length)
		{
			System.err.println("ddata.class_names.length != ddata.code.length");
			throw new HMCException_CorruptFile(filename);
		}

		for(int i=0;i<ddata.code.length;i++)
		{
			if(ddata.code[i].length == 0)
			{
				throw new HMCException_CorruptFile(filename);
			}

			// Every entry is defined, including "subclass" entries, so the role classes can link
			// against helper classes defined in the same loader.
			final Class cl = loadClass(ddata.code[i]);
			// Roles are chosen by label prefix; each of the three roles may appear at most once,
			// and a missing role leaves its class null in the DeviceDriver.
			if(ddata.class_names[i].startsWith("view driver class"))
			{
				if(view_driver_class != null)
				{
					System.err.println("view_driver_class != null");
					throw new HMCException_CorruptFile(filename);
				}
				view_driver_class = cl;
			}
			else if(ddata.class_names[i].startsWith("subdevice manager class"))
			{
				if(subdevice_manager_class != null)
				{
					System.err.println("subdevice_manager_class != null");
					throw new HMCException_CorruptFile(filename);
				}
				subdevice_manager_class = cl;
			}
			else if(ddata.class_names[i].startsWith("device driver class"))
			{
				if(device_driver_class != null)
				{
					System.err.println("device_driver_class != null");
					throw new HMCException_CorruptFile(filename);
				}
				device_driver_class = cl;
			}
			else if(ddata.class_names[i].startsWith("subclass"))
			{
				// discard this class
			}
			else
				throw new RuntimeException("unknown id: "+ddata.class_names[i]);
		}

		// Unknown labels have already thrown, so every entry reaching here was sorted into a role
		// or discarded.
		return new DeviceDriver(ddata.xml, view_driver_class, subdevice_manager_class, device_driver_class, ddata.files);	
	}

	//===================================================================================================================
	// ViewClassLoader

	protected static Class loadClass(byte[] data)
	{
		return ViewClassLoader.loadClass(data);	
	}

	/**
	 * Wraps class bytes so they can serve as a map key compared by content rather than by array
	 * identity.
	 */
	private static final class ClassData
	{
		final byte[] data;
		ClassData(byte[] i_data)
		{
			if(i_data == null) throw new NullPointerException();
			data = i_data;
		}

		@Override
		public boolean equals(Object i_other)
		{
			if(!(i_other instanceof ClassData)) return false;
			final ClassData other = (ClassData) i_other;
			
			final int size = data.length;
			
			if(other.data.length != size) return false;
			
			for(int i=0;i<size;i++)
			{
				if(other.data[i] != data[i]) return false;
			}
			
			return true;
		}
		
		/**
		 * Polynomial hash over signed bytes: {1, 2} gives (0*31+1)*31+2 = 33; equal contents
		 * always give equal hashes, which keeps it consistent with equals.
		 */
		@Override
		public int hashCode()
		{
			int hash = 0;

			final int size = data.length;
			for(int i=0;i<size;i++)
			{
				hash *= 31;
				hash += data[i];
			}

			return hash;
		}
	}
	
	private static HashMap<ClassData,Class> m_classes = new HashMap<ClassData,Class>();

	/**
	 * A single loader instance defines every driver class, so classes from different driver files
	 * share one namespace.
	 */
	private static final class ViewClassLoader extends ClassLoader
	{
		final static ViewClassLoader instance = new ViewClassLoader();

		static Class loadClass(byte[] data)
		{
			// Returning the cached Class for identical bytes avoids a second defineClass of the
			// same class name, which the JVM rejects with a LinkageError.
			final ClassData classdata = new ClassData(data);
			Class c = (Class) m_classes.get(classdata);
			if(c != null) return c;

			try
			{
				// A null name lets the loader take the class name from the bytes themselves.
				c = instance.defineClass(null, data, 0, data.length);
			}
			catch(LinkageError err)
			{
				err.printStackTrace();
				// On a LinkageError, nothing is stored for these bytes and the error is passed on.
				throw err;
			}
		
			// Linking happens before caching, so only linked classes are stored.
			instance.resolveClass(c);
			m_classes.put(classdata,c);

			if(Errors.DEBUG_LEVEL < 60) System.out.printf("stroring %d bytes of class info.\n",data.length);
			
			return c;
		}
	}

	//===================================================================================================================
	// getBestDriver

	public static DeviceDescriptor getBestDriver(String devid, String deviceVersion, String channelID, String connectionID)
	{
		return getBestDriver(devid,deviceVersion,channelID,connectionID,null);
	}

	/**
	 * Picks the highest numeric driver version offered by the list; a null list is replaced by
	 * DriverList.create().
	 */
	public static DeviceDescriptor getBestDriver(String devid, String deviceVersion, String channelID, String connectionID, DriverList drvList)
	{
		final String requestedDeviceVersion = deviceVersion;

		if(drvList == null) drvList = DriverList.create(); 
		
		Set setVersions = drvList.getAvailableVersions(devid, deviceVersion, channelID);

		// The lookup widens step by step: a version "0312" is tried again as "03xx", then as
		// "xxxx"; if all three find nothing the set is empty and null is returned.
		if(setVersions == null)
		{
			deviceVersion = deviceVersion.substring(0,2) + "xx";
			System.out.println("getting driver list for " + deviceVersion);
			setVersions = drvList.getAvailableVersions(devid,deviceVersion,channelID);
		
			if(setVersions == null)
			{
				deviceVersion = "xxxx";
				System.out.println("getting driver list for " + deviceVersion);
				setVersions = drvList.getAvailableVersions(devid,deviceVersion,channelID);

				if(setVersions == null)
				{
					setVersions = new HashSet();
				}
			}
			
		}

		// Entries are expected to look like "v0105", which parses to 105; any exception while
		// checking or parsing an entry is printed and that entry is skipped.
		int version = -1;
		Iterator iter = setVersions.iterator();
		while(iter.hasNext())
		{
			final String ver = (String)iter.next();
			try
			{
				Errors._assert(ver.length() == 5, "ver.length() == 5");
				Errors._assert(ver.startsWith("v"),"ver.startsWith(\"v\")");
				final int _version = Integer.parseInt(ver.substring(1,5));
				Errors._assert(_version > 0);
				
				if(_version > version)
				{
					version = _version;
					System.out.println("new driver version: " + _version);
				}	
				else
				{				
					System.out.println("ignoring driver version: " + _version );
				}
			}
			catch (Exception exc)
			{
				exc.printStackTrace();
			}	
		}

		if(version > 0)
		{
			// driver version has the form vXXXX
			final String driverVersion = "" + 'v' + Helper.four_digits_dec(version);

			// The descriptor carries the device version that actually matched, which may be a
			// widened form such as "03xx" rather than the requested one.
			return new DeviceDescriptor(1.0, devid, devid, deviceVersion, channelID, driverVersion, connectionID, true);
		}
		
		return null;
	}

	//===================================================================================================================
	// loadXML

	public static final byte[] loadXML(String filename)
		throws HMCException_CorruptFile, HMCException_FileNotFound, HMCException_FileIO
	{	
		// Same lookup and read as loadDriver, but no classes are defined and nothing is cached;
		// only the XML bytes are returned.
		URL url = DriverManager.class.getResource(filename);		
		if(url == null)
		{
			try
			{
				url = new File(filename).toURI().toURL();
			}
			catch(IOException exc)
			{
				throw new HMCException_FileNotFound(filename);
			}
		}

		CryptoServices.DriverData ddata;
		try
		{
			ddata = CryptoServices.readDriverFile(url.openStream());
		}	
		catch(FileNotFoundException exc)
		{
			throw new HMCException_FileNotFound(filename);
		}
		catch(IOException exc)
		{
			throw new HMCException_FileIO(filename);
		}
		return ddata.xml;	
	}

}
