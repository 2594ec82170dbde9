/*
 * Packs driver sources into an encrypted driver file and unpacks such a file back into memory.
 * generateDriverFile builds a zip in memory: first an "xml" entry, then class entries whose names
 * start with "view driver class", "device driver class" or "subdevice manager class", each
 * followed by its "subclass" entries, and finally "file" entries. It passes the zip bytes to
 * encryptToByteArray, which puts a random 8-byte IV in front of the DES/CBC ciphertext.
 * readDriverFile reverses this: it splits off the IV, rebuilds the same key through generate_key,
 * decrypts, and sorts the zip entries by name prefix into a DriverData. Both directions rely on
 * generate_key producing the same eight bytes on every call, and on the xml entry coming first.
 */
package at.ixtenia.hmc.internals;

import at.ixtenia.hmc.drivers.direct.MainDevice;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/*
	file encryption technique:
	
	this class is used to encrypt and decrypt device driver files
	driver files consist of .zip file data where the entries are the
	xml and class/resource files necessary for the driver
	the keys to decrypt are in this code
*/

public final class CryptoServices {

	/**
	 * Set once when the class loads: true whenever the resource URL of this class does not use the
	 * file: scheme, for example when the class is loaded from inside a jar.
	 */
	private final static boolean JAR_MODE;

    static {
        // check if the class CryptoServices is beeing loaded from a .jar or a file-tree
        JAR_MODE = (CryptoServices.class.getResource ("CryptoServices.class").toString().startsWith ("file:") == false);
	}


	// -------------------- driver file encryption definitions --------------------
	// true = zip, encrypt .drv files, false = leave files unchanged
	final static boolean ENCRYPTED = true;

	/**
	 * Decoded contents of one driver file. code and class_names are parallel arrays in zip entry
	 * order, so code[i] holds the bytes of the entry named class_names[i], and that name keeps its
	 * prefix such as "subclass ". files maps each name without its "file " prefix to raw bytes.
	 */
	public final static class DriverData {
		public final byte[] xml;
		public final byte[][] code;
		public final String[] class_names;
		public final HashMap files;
	
		DriverData (byte[] xml, byte[][] code, String[] class_names, HashMap files) {
			this.xml = xml;
			this.code = code;
			this.class_names = class_names;
			this.files = files;
		}
	}

	// reads an encrypted driver file into driver data
	public static DriverData readDriverFile (InputStream instream) {
		ByteArrayInputStream bain = null;
		ZipInputStream zipin = null;
		try {
			// size comes from available() before any read, so the length check below passes only
			// when available() reported the whole remaining length of the stream.
			int size = instream.available();
			byte[] iv = new byte[8];
			// The first 8 bytes are the CBC IV that encryptToByteArray wrote in front of the
			// ciphertext; a shorter read fails at once.
			if (instream.read (iv, 0, 8) != 8) throw new RuntimeException ("read err");
			byte[] text = read_like_an_idiot (instream);
			// Everything after the IV is ciphertext and must be exactly size-8 bytes, with nothing
			// left unread afterwards.
			if (text.length != (size-8)) throw new RuntimeException ("read err");
			if (instream.available() > 0) throw new RuntimeException ("read err");

			// The caller's stream is closed here, so the caller cannot read from it after this
			// method returns.
			instream.close();
			byte[] key_bytes = new byte[8];
			// The key is rebuilt from nothing but the array length, exactly as encryptToByteArray
			// does, so a file decrypts only when both sides use the same derivation.
			generate_key (key_bytes);
			SecretKeyFactory skf = SecretKeyFactory.getInstance ("DES");
			SecretKey key = skf.generateSecret (new DESKeySpec (key_bytes));
			Cipher cipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
			cipher.init (Cipher.DECRYPT_MODE, key, new IvParameterSpec (iv));
			// key_bytes is overwritten only after the SecretKey was built and the cipher
			// initialised, so decryption still uses the real key.
			generate_noise (key_bytes);
			// doFinal strips the PKCS5 padding; a wrong key or damaged data usually fails here
			// with a GeneralSecurityException, which is wrapped below.
			if (ENCRYPTED) text = cipher.doFinal (text);
			bain = new ByteArrayInputStream (text);
			zipin = new ZipInputStream (bain);
			// The first entry is taken as the driver XML whatever its name, and it is read up to
			// the end of that entry.
			zipin.getNextEntry();
            byte[] xml = read_like_an_idiot (zipin);
            zipin.closeEntry();
            List codelist = new LinkedList();
			List class_names = new LinkedList();
			HashMap files = new HashMap();
			ZipEntry zipentry;
            // The remaining entries are dispatched by name prefix and keep their zip order; an
            // entry that matches no prefix is skipped.
            while ((zipentry = zipin.getNextEntry()) != null) {
				String ename = zipentry.getName();
				// search for entries with names of specific format and extract the data into the DriverData structure
 				if (ename.startsWith ("view driver class")) {
					// the view driver class must be the first code entry
					if (codelist.size() > 0) throw new RuntimeException ("The main class entry must be the first");
					// A view driver class is accepted only while no code has been collected, so it
					// always lands at index 0 of code.
					byte[] class_code = read_like_an_idiot (zipin);
					codelist.add (class_code);
					class_names.add (ename);
				} else if (ename.startsWith ("device driver class")) {
					byte[] class_code = read_like_an_idiot (zipin);
					codelist.add (class_code);
					class_names.add (ename);
				} else if (ename.startsWith ("subdevice manager class")) {
					byte[] class_code = read_like_an_idiot (zipin);
					codelist.add (class_code);
					class_names.add (ename);
				} else if (ename.startsWith ("subclass")) {
					// A subclass entry needs some class entry before it, so index 0 can never be a
					// subclass.
					if (codelist.size() == 0) throw new RuntimeException ("The first entry mustn't be a subclass entry");
						byte[] class_code = read_like_an_idiot (zipin);
						codelist.add (class_code);
						class_names.add (ename);
				} else if (ename.startsWith ("file")) {
						byte[] file_content = read_like_an_idiot (zipin);
						// substring(5) drops the "file " prefix, so "file logo.png" becomes
						// "logo.png"; a repeated name overwrites the earlier bytes.
						files.put (ename.substring (5), file_content);
				}
				zipin.closeEntry();
            }
			byte[][] code = (byte[][]) codelist.toArray (new byte[codelist.size()][]);
			String[] names = (String[]) class_names.toArray (new String[class_names.size()]);

			for (int i=0;i<code.length;i++) {
			}

			zipin.close();
			bain.close();
			return new DriverData (xml, code, names, files);
        } catch (IOException exc) {
            // Checked I/O and crypto errors are rethrown unchecked, with the original exception as
            // cause.
            throw new RuntimeException (exc);
        } catch (GeneralSecurityException exc) {
            throw new RuntimeException (exc);
        } finally {
            // clean up
            try {
                if (zipin != null) zipin.close();
                if (bain != null) bain.close();
            } catch (IOException exc) {
                // A failure while closing is only printed, so it neither hides an exception
                // already thrown nor replaces the return value.
                System.err.println ("Exception in finally {}");
				exc.printStackTrace();
            }
        }
    }

	/* this method generates a driver file from the sources and classfiles provided for
	   this driver*/
	public static void generateDriverFile (String filename) {
		// The whole zip is built in memory because encryptToByteArray needs every byte before the
		// output file is written.
		ByteArrayOutputStream baout = new ByteArrayOutputStream();
        ZipOutputStream zipout = new ZipOutputStream (baout);
		// The output goes to drivers/ under the working directory, while every source is read from
		// ../HMC Drivers/driver_source/.
		File outputFile = new File ("drivers/"+filename+".drv");
		System.out.println ("driver file "+outputFile+" - absolute path: "+outputFile.getAbsolutePath());
        try {
			Document document = readDocumentNonValidatingly ("../HMC Drivers/driver_source/"+filename+".xml");

			// hack driver XML; import module grouplist xml and localization xml if specified
			Node node_driver = Helper.get_first (document.getChildNodes(), "driver");
			Errors._assert (node_driver != null);
			Node node_modules = Helper.get_first (node_driver.getChildNodes(), "modules");
			Node node_group_list = Helper.get_first (node_driver.getChildNodes(), "grouplist");
			Node node_localization = Helper.get_first (node_driver.getChildNodes(), "localization");
			String java_prefix;
			// Module form: a modules element with neither grouplist nor localization present. Its
			// grouplist_file, localization_file and java_prefix attributes must all exist, because
			// getNamedItem returns null for a missing attribute.
			if (node_modules != null && node_group_list == null && node_localization == null) {
				String grouplist_file = node_modules.getAttributes().getNamedItem ("grouplist_file").getNodeValue();						
				String localization_file = node_modules.getAttributes().getNamedItem ("localization_file").getNodeValue();						
				java_prefix = node_modules.getAttributes().getNamedItem ("java_prefix").getNodeValue();						
								
				Document grouplist_module = readDocumentNonValidatingly ("../HMC Drivers/driver_source/"+grouplist_file);
				Document localization_module = readDocumentNonValidatingly ("../HMC Drivers/driver_source/"+localization_file);

				// The imported grouplist and then the localization are inserted before modules,
				// which is then removed, so the two take its place in that order.
				node_driver.insertBefore (document.importNode (Helper.get_first (grouplist_module.getChildNodes(), "grouplist"), true), node_modules);
				node_driver.insertBefore (document.importNode (Helper.get_first (localization_module.getChildNodes(), "localization"), true), node_modules);
				node_driver.removeChild (node_modules);

				try {
					Source domSrc = new DOMSource (document);
					
					// save the first XML document
					zipout.putNextEntry (new ZipEntry ("xml"));
    
					// The transformer writes the merged document straight into the open "xml" zip
					// entry.
					Result result = new StreamResult (zipout);
					Transformer transformer = TransformerFactory.newInstance().newTransformer();
					transformer.setOutputProperty (OutputKeys.ENCODING, "UTF-8");
					// The source DOCTYPE system id is copied so the stored XML points to the same
					// DTD; this needs the source to have a DOCTYPE.
					transformer.setOutputProperty (OutputKeys.DOCTYPE_SYSTEM, document.getDoctype().getSystemId());
					transformer.setOutputProperty (OutputKeys.INDENT, "yes");
					transformer.transform (domSrc, result);
					
					zipout.closeEntry();


				}catch (TransformerConfigurationException exc) {
					throw new RuntimeException (exc);
				}catch (TransformerException exc) {
					throw new RuntimeException (exc);
				}
			} else if (node_modules != null || node_group_list == null || node_localization == null) throw new RuntimeException();
			else {
				// simple driver or old format split driver, store xml
				java_prefix = filename;
				// Reached only when modules is absent and both grouplist and localization are
				// present; any other mix threw a RuntimeException above. The XML is copied byte
				// for byte, and java_prefix is the file name itself.
				FileInputStream instream = new FileInputStream ("../HMC Drivers/driver_source/"+filename+".xml");
				// As in every copy below, a single read must fill the whole array and leave
				// nothing behind, otherwise "read err" is thrown.
				int size = instream.available();
				byte[] text = new byte[size];
				try {
					if (instream.read (text) != size) throw new RuntimeException ("read err");
					if (instream.available() > 0) throw new RuntimeException ("read err");
				} finally {
					instream.close();
				}
				zipout.putNextEntry (new ZipEntry ("xml"));
				zipout.write (text);
				zipout.closeEntry();
			}

			// store view driver class
			File file = new File ("../HMC Drivers/driver_source/"+java_prefix+".class");
			// Each class part is optional; when its class file is missing, its subclass files are
			// skipped as well.
			if (file.exists()) {
				FileInputStream instream = new FileInputStream (file);
				int size = instream.available();
				byte[] text = new byte[size];
				try {
					if (instream.read (text) != size) throw new RuntimeException ("read err");
					if (instream.available() > 0) throw new RuntimeException ("read err");
				} finally {
					instream.close();
				}
				// This prefix must match the one readDriverFile tests, and this entry has to come
				// before every other class entry.
				zipout.putNextEntry (new ZipEntry ("view driver class "+java_prefix));
				zipout.write (text);
				zipout.closeEntry();
	
				// store the view driver's subclass entries
				final Pattern pattern = Pattern.compile (".*"+java_prefix+"\\$.+\\.class");
				File drivers_dir = new File ("../HMC Drivers/driver_source/");
				Errors._assert (drivers_dir.exists() && drivers_dir.isDirectory());
				// With java_prefix "Foo", names such as "Foo$1.class" and "Foo$Inner.class" match,
				// while "Foo.class" does not; the leading ".*" also accepts any longer name that
				// ends in this way.
				File[] list = drivers_dir.listFiles (new FilenameFilter() {
											   public boolean accept (File file, String fname) {
												   return pattern.matcher (fname).matches();
											   }
				 });
				// Subclass entries follow the order of the directory listing, which the File API
				// does not fix.
				for (int i=0;i<list.length;i++) {
					instream = new FileInputStream (list[i]);
					size = instream.available();
					text = new byte[size];
					try {
						if (instream.read (text) != size) throw new RuntimeException ("read err");
						if (instream.available() > 0) throw new RuntimeException ("read err");
					} finally {
						instream.close();
					}
					// Written right after their parent class, so readDriverFile finds a class
					// entry in front of them.
					zipout.putNextEntry (new ZipEntry ("subclass "+list[i].getName()));
					zipout.write (text);
					zipout.closeEntry();
				}
			}

			// store device driver class
			file = new File ("../HMC Drivers/driver_source/"+java_prefix+"__device_driver.class");
			// The device driver class file is named java_prefix followed by
			// "__device_driver.class", and the entry name keeps that full file name.
			if (file.exists()) {
				FileInputStream instream = new FileInputStream (file);
				int size = instream.available();
				byte[] text = new byte[size];
				try {
					if (instream.read (text) != size) throw new RuntimeException ("read err");
					if (instream.available() > 0) throw new RuntimeException ("read err");
				} finally {
					instream.close();
				}
				zipout.putNextEntry (new ZipEntry ("device driver class "+java_prefix+"__device_driver.class"));
				zipout.write (text);
				zipout.closeEntry();
	
				// store the device driver's subclass entries
				final Pattern pattern = Pattern.compile (".*"+java_prefix+"__device_driver\\$.+\\.class");
				File drivers_dir = new File ("../HMC Drivers/driver_source/");
				Errors._assert (drivers_dir.exists() && drivers_dir.isDirectory());
				File[] list = drivers_dir.listFiles (new FilenameFilter() {
											   public boolean accept (File file, String fname) {
												   return pattern.matcher (fname).matches();
											   }
				 });
				for (int i=0;i<list.length;i++) {
					instream = new FileInputStream (list[i]);
					size = instream.available();
					text = new byte[size];
					try {
						if (instream.read (text) != size) throw new RuntimeException ("read err");
						if (instream.available() > 0) throw new RuntimeException ("read err");
					} finally {
						instream.close();
					}
					zipout.putNextEntry (new ZipEntry ("subclass "+list[i].getName()));
					zipout.write (text);
					zipout.closeEntry();
				}
			}

			// store subdevice manager class
			file = new File ("../HMC Drivers/driver_source/"+java_prefix+"__subdevice_manager.class");
			// Same scheme as above, with the "__subdevice_manager" suffix.
			if (file.exists()) {
				FileInputStream instream = new FileInputStream (file);
				int size = instream.available();
				byte[] text = new byte[size];
				try {
					if (instream.read (text) != size) throw new RuntimeException ("read err");
					if (instream.available() > 0) throw new RuntimeException ("read err");
				} finally {
					instream.close();
				}
				zipout.putNextEntry (new ZipEntry ("subdevice manager class "+java_prefix+"__subdevice_manager.class"));
				zipout.write (text);
				zipout.closeEntry();
	
				// store the subdevice manager's subclass entries
				final Pattern pattern = Pattern.compile (".*"+java_prefix+"__subdevice_manager\\$.+\\.class");
				File drivers_dir = new File ("../HMC Drivers/driver_source/");
				Errors._assert (drivers_dir.exists() && drivers_dir.isDirectory());
				File[] list = drivers_dir.listFiles (new FilenameFilter() {
											   public boolean accept (File file, String fname) {
												   return pattern.matcher (fname).matches();
											   }
				 });
				for (int i=0;i<list.length;i++) {
					instream = new FileInputStream (list[i]);
					size = instream.available();
					text = new byte[size];
					try {
						if (instream.read (text) != size) throw new RuntimeException ("read err");
						if (instream.available() > 0) throw new RuntimeException ("read err");
					} finally {
						instream.close();
					}
					zipout.putNextEntry (new ZipEntry ("subclass "+list[i].getName()));
					zipout.write (text);
					zipout.closeEntry();
				}
			}

			// store files
			File filedir = new File ("../HMC Drivers/driver_source/"+java_prefix+".files/");
			// Only plain files directly inside java_prefix+".files" are packed; subdirectories and
			// their contents are skipped.
			if (filedir.exists() && filedir.isDirectory()) {
				File[] files = filedir.listFiles();
				for (int i=0;i<files.length;i++) if (files[i].isDirectory() == false) {
					FileInputStream instream = new FileInputStream (files[i]);
					int size = instream.available();
					byte[] text = new byte[size];
					try {
						if (instream.read (text) != size) throw new RuntimeException ("read err");
						if (instream.available() > 0) throw new RuntimeException ("read err");
					} finally {
						instream.close();
					}
					zipout.putNextEntry (new ZipEntry ("file "+files[i].getName()));
					zipout.write (text);
					zipout.closeEntry();
				}
			}

			// write out the driver file
			zipout.finish ();
			zipout.flush ();
			zipout.close ();
			baout.flush ();
			byte[] text = baout.toByteArray();
			baout.close ();
			// The written file is the 8-byte IV followed by the ciphertext, the layout
			// readDriverFile expects.
			text = encryptToByteArray(text);
			FileOutputStream outstream = new FileOutputStream (outputFile);
			outstream.write (text);
			outstream.flush ();
			outstream.close ();
		} catch (Exception exc) {
			// Parse failures, missing sources and write errors all end up here and are rethrown
			// unchecked after the path is printed.
			System.err.println ("Error writing file "+outputFile.getAbsolutePath());
			throw new RuntimeException (exc);
		}
	}

	// generate CBC cyrptography IVs consisting of bad random numbers
	private static byte[] generate_iv() {
		// iv[7] is preset to 23, but nextBytes then overwrites all eight bytes; whenever the last
		// byte comes out as 23 the method calls itself again, so no returned IV ends in 23.
		byte[] iv = new byte[8];
		Random random = new Random();
		iv[7] = 23; // special case to prevent random generator's zeroing of this byte
		random.nextBytes (iv);
		if (iv[7] == 23) return generate_iv();
		else return iv;
	}

	// generate a bogus key for file encryption
	private static void generate_key (byte[] key_bytes) {
		int i, j;
		j = 0;
		int steps = key_bytes.length * 10;
		for (i = 1; i <= steps; i++ ) {
			// j takes ten steps per key byte and stays in 0..255 because of the mask; only every
			// tenth value is kept, so i=10 fills key_bytes[0], i=20 fills key_bytes[1] and so on
			// up to i=80 for key_bytes[7]. The result depends only on the array length.
			j = ( ( j + 17) * 23) & 0xFF;
			if (i % 10 == 0) key_bytes[(i / 10) - 1] = (byte) j;
		}
	}

	// overwrite the key bytes with noise
	private static void generate_noise (byte key_bytes[]) {
		int i, j;
		j = 14;
		int steps = key_bytes.length * 10;
		for (i = 1; i <= steps; i++) {
			// Same stepping as generate_key with other constants, overwriting every byte of the
			// array.
			j = ((j + 7) * 13) & 0xFF;
			if (i % 10 == 0) key_bytes[(i / 10) - 1] = (byte)j;
		}
	}

    /**
     * reads the stream up to its end into a byte array, growing the buffer as needed
     */
    private static byte[] read_like_an_idiot (InputStream in) throws IOException {
        // The stream is read until read returns -1; a full buffer doubles from 1024 to 2048 to
        // 4096 bytes and so on. The result is trimmed to the exact count, so an empty stream gives
        // a zero-length array.
        int capacity = 1024;
        int pos = 0;
        byte[] buffer = new byte[capacity];
        for (;;) {
            int res = in.read (buffer, pos, capacity-pos);
            if (res == -1) {
                byte[] result = new byte[pos];
                System.arraycopy (buffer, 0, result, 0, pos);
                return result;
            }
            pos += res;
            if ((capacity-pos) == 0) {
                capacity *= 2;
                byte[] newBuffer = new byte[capacity];
                System.arraycopy (buffer, 0, newBuffer, 0, buffer.length);    
                buffer = newBuffer;
            }
        }
    }

    // -------------------- driver and other files generation --------------------
	private static java.util.regex.Pattern pattern = java.util.regex.Pattern.compile (".*\\.xml");
	/**
	 * Finds every .xml file in the driver source directory, skips names starting with "common",
	 * and strips the extension, so "foo.xml" becomes generateDriverFile("foo").
	 */
	public static void generate_drivers() throws HMCException {
		System.out.println ("Generating driver files...");
		File file = new File ("../HMC Drivers/driver_source/");
		Errors._assert (file.isDirectory());
		String[] files = file.list (new FilenameFilter() {
			public boolean accept (File file, String name) {
				return (pattern.matcher (name).matches());
			}
		});
		for (int i=0;i<files.length;i++) if (files[i].startsWith ("common") == false) {
			String name = files[i].substring (0, files[i].length()-4);
			generateDriverFile (name);
		}
	}

	// -------------------- file encryption --------------------
	// encrypt sensitive files before deployment so that the source 
	// cannot be viewed directly
	
	// encrypts data to be used as a driver file and returns it
	// prefixed with the IV
	//
	// encryption technique: 
	//   - encrypt the data using DES in CBC mode
	public static byte[] encryptToByteArray (byte[] text) throws GeneralSecurityException {
		// A fresh IV on each call means equal input gives different output, while the key is the
		// same on every call.
		byte[] key_bytes = new byte[8];
		generate_key (key_bytes);
		SecretKeyFactory skf = SecretKeyFactory.getInstance ("DES");
		SecretKey key = skf.generateSecret (new DESKeySpec (key_bytes));
		Cipher cipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
		byte[] iv = generate_iv();
		cipher.init (Cipher.ENCRYPT_MODE, key, new IvParameterSpec (iv));

		generate_noise (key_bytes);
		// The output holds the IV plus the padded length, and doFinal writes the ciphertext right
		// after the IV.
		byte[] output = new byte[iv.length+padding_8 (text.length)];
		System.arraycopy (iv, 0, output, 0, iv.length);
		cipher.doFinal (text, 0, text.length, output, iv.length);
		return output;
	} 

	// encrypts a stream's content and returns it encrypted as byte array
	// prefixed with the IV
	//
	// encryption technique: 
	//   - encrypt the data using DES in CBC mode
	public static byte[] encryptToByteArray (InputStream in) throws GeneralSecurityException, IOException {
		// Reads the whole stream, leaves it open, and then follows the same steps as the byte
		// array version.
		byte[] text = read_like_an_idiot (in);
		byte[] key_bytes = new byte[8];
		generate_key (key_bytes);
		SecretKeyFactory skf = SecretKeyFactory.getInstance ("DES");
		SecretKey key = skf.generateSecret (new DESKeySpec (key_bytes));
		Cipher cipher = Cipher.getInstance ("DES/CBC/PKCS5Padding");
		byte[] iv = generate_iv();
		cipher.init (Cipher.ENCRYPT_MODE, key, new IvParameterSpec (iv));

		generate_noise (key_bytes);
		byte[] output = new byte[iv.length+padding_8 (text.length)];
		System.arraycopy (iv, 0, output, 0, iv.length);
		cipher.doFinal (text, 0, text.length, output, iv.length);
		return output;
	} 

	// size of the PKCS5-padded data
	private static int padding_8 (int length) {
		// PKCS5 always adds 1 to 8 bytes: 13 gives 16, 16 gives 24, and 0 gives 8.
		int remainder = (length % 8);
		return length + 8 - remainder;
	}

	/**
	 * Entry point that builds every driver file; an HMCException is only printed.
	 */
	public static void main (String[] args) {
		try {
			generate_drivers();
		} catch (HMCException exc) {
			exc.printStackTrace();
		}
	}

	private static String remove_end (int num, String s) {
        // Drops the last num characters; a num larger than the string length throws
        // StringIndexOutOfBoundsException.
        return s.substring (0, s.length() - num);
    }
	
    private static Document readDocumentNonValidatingly (String filename) throws HMCException {
        InputStream source = null;
        try {
            source = new FileInputStream (filename);
			
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setValidating (false);
            DocumentBuilder docb;
            try {
                docb = factory.newDocumentBuilder();
            } catch (ParserConfigurationException exc) {
                throw new RuntimeException (exc);
            }

            // the DTD's directory is used as base for resolving relative system ids
            URL url = MainDevice.class.getResource ("/at/ixtenia/hmc/drivers/driver.dtd");
            String path = url.toString();
            path = remove_end (10, path);
            return docb.parse (source, path);
        } catch (SAXException sax_exc) {
            sax_exc.printStackTrace();
			// Parse errors, and I/O errors such as a missing file, are printed and turned into
			// HMCException_CorruptFile naming the file.
			throw new HMCException_CorruptFile (filename);
        } catch (IOException exc) {
            exc.printStackTrace();
			throw new HMCException_CorruptFile (filename);
        } finally {
            // clean up
            try {
                if (source != null) source.close();
            } catch (IOException exc) {
                exc.printStackTrace();
            }
        }
    }
}
