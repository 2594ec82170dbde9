/*
 * Serves localized strings for keys prefixed with "@", read from the classpath resource
 * /localization.xml. A static block picks the default language from the startup configuration file
 * when the class loads. init parses the XML, takes the language element whose name matches, and
 * lets readLang build a key-to-string map that replaces the shared strings field. The three
 * localize methods call init lazily on first use and differ only in what they return for a missing
 * key.
 */
package at.ixtenia.hmc.internals;

import at.ixtenia.hmc.HMCMain;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_CorruptFile;
import at.ixtenia.tools.errors.HMCException_FileNotFound;
import at.ixtenia.tools.errors.HMCException_UnsupportedLocale;
import at.ixtenia.tools.utilities.Errors;
import at.ixtenia.tools.utilities.Helper;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public final class Localizer
{
	//===================================================================================================================
	// fields

	private static HashMap strings = new HashMap();

	//===================================================================================================================

	public static final int DEBUG_LEVEL = 2;

	//===================================================================================================================
	// init

	private static String lang_id;
	/**
	 * Runs once at class load: the first serialized object in the configuration file is read as
	 * the language id, and any exception falls back to "en-GB".
	 */
	static
	{
	FileInputStream fis = null;
	ObjectInputStream ois = null;
	new ArrayList();
	try
	{
		// FileNotFound will be thrown in the constructor as its java specs say.
		fis = new FileInputStream(HMCMain.STARTUP_CFG);

		ois = new ObjectInputStream(fis);

		lang_id = (String)ois.readObject();
	}
	catch(Exception exc)
	{
		System.err.println("Localizer: couldnt load startupLoader.cfg: " + HMCMain.STARTUP_CFG);
		exc.printStackTrace();
		lang_id = "en-GB";
	}
	finally
	{
		// Closing the object stream also closes the file stream it wraps, so both are released
		// even when reading failed part way.
		try
		{
			if(ois != null)	ois.close();
			if(fis != null) fis.close();
		}
		catch(IOException exc)
		{
			exc.printStackTrace();
		}
	}
	}

	private static boolean initialized = false;

	/**
	 * Loads the named language, or the current lang_id when lang is null; asking again for the
	 * current language after a successful init does nothing.
	 */
	public static void init(String lang)
		throws HMCException_FileNotFound, HMCException_CorruptFile, HMCException_UnsupportedLocale
	{
		if(initialized)
		{
			if((lang == null) || (lang.equals(lang_id)))
			{
				return; // no need to change the language
			}
		}

		if(lang == null) lang = lang_id;

		String url_text = Localizer.class.getResource("/localization.xml").toString();
		
		Document doc;
		try
		{
			final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Turning off both entity features keeps the parser from pulling in content named by
			// entity declarations in the document.
			factory.setValidating(false);
			// do not resolve external entities
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			final DocumentBuilder docb = factory.newDocumentBuilder();
			final URL url = new URL(url_text);
			doc = docb.parse(url.toString());
		}
		catch(FileNotFoundException exc)
		{
			// Before the first successful init there is no usable map, so errors end the process;
			// afterwards they surface as exceptions and the previous map stays active. The return
			// only satisfies the compiler.
			if(initialized)
				throw new HMCException_FileNotFound(url_text);
			else
			{
				exc.printStackTrace();
				System.exit(1);
			}
			return;
		}
		catch(IOException exc)
		{
			if(initialized)
			{
				exc.printStackTrace();
				throw new HMCException_CorruptFile(url_text);
			}
			else
			{
				exc.printStackTrace();
				System.exit(1);
			}
			return;
		}
		catch(ParserConfigurationException exc)
		{
			if(initialized)
				throw new HMCException_CorruptFile(url_text);
			else
			{
				exc.printStackTrace();
				System.exit(1);
			}
			return;
		}
		catch(SAXException exc)
		{
			if(initialized)
				throw new HMCException_CorruptFile(url_text);
			else
			{
				exc.printStackTrace();
				System.exit(1);
			}
			return;
		}

		// The document's first child is taken as the root whose children are language elements,
		// each of which must carry a name attribute.
		final Node nodeRoot = doc.getFirstChild();

		// strings is set to null so the loop's result can be detected; the old map is kept to
		// restore on failure.
		final HashMap strings_old = strings; // for exception handling
		strings = null; // new language
		
		final NodeList nol_langs = nodeRoot.getChildNodes();
		final int size_langs = nol_langs.getLength();

		for(int idx_lang=0;idx_lang<size_langs;idx_lang++)
		{
			final Node node_lang = nol_langs.item(idx_lang);
			if(node_lang.getNodeType() != Node.ELEMENT_NODE) continue;

			final String lang_name = node_lang.getAttributes().getNamedItem("name").getNodeValue();

			// Only the language element whose name equals the requested one is taken.
			if(lang_name.equals(lang))
			{
				strings = readLang(node_lang);
				lang_id = lang;
				break;
			}
		}

		// strings stays null if no language element matched the requested one.
		if(strings == null)
		{
			// Calling init("xx") when there is no such element restores the old map and leaves
			// lang_id unchanged before throwing.
			strings = strings_old;
			throw new HMCException_UnsupportedLocale(lang);
		}

		// Set only after a map was installed, so a failed first call leaves the class
		// uninitialized.
		initialized = true;
	}

	//===================================================================================================================
	// readLang

	static HashMap readLang(Node node_lang)
	{
		// Builds the map for one language element; a later element with the same key overwrites an
		// earlier one.
		final HashMap hash = new HashMap();

		Errors._assert(node_lang.getNodeName().equals("language"));

		// the language node must carry a name attribute
		node_lang.getAttributes().getNamedItem("name").getNodeValue();

		final NodeList nol_strings = node_lang.getChildNodes();
		final int size_strings = nol_strings.getLength();
		for(int idx_str=0;idx_str<size_strings;idx_str++)
		{
			final Node node_str = nol_strings.item(idx_str);
			if(node_str.getNodeType() != Node.ELEMENT_NODE) continue;

			// Every child element must have a key attribute, even one whose element name is then
			// rejected.
			final String key = node_str.getAttributes().getNamedItem("key").getNodeValue();

			if(node_str.getNodeName().equals("string"))
			{
				// A string element's value is its first child's text with whitespace stripped by
				// Helper.strip_ws; an empty element gives "".
				final Node firstChild = node_str.getFirstChild();
				String value;
				if(firstChild == null)
				{
					value = "";
				}
				else
				{
					value = firstChild.getNodeValue();
				}

				hash.put(key,Helper.strip_ws(value));
			}
			else if(node_str.getNodeName().equals("text"))
			{
				// A text element is built line by line: text inside a line has its whitespace
				// reduced by Helper.reduce_ws, each tab element adds a tab character, and other
				// child elements of a line are ignored.
				final StringBuilder text = new StringBuilder();

				final NodeList nolText = node_str.getChildNodes();
				final int sizeText = nolText.getLength();
				for(int idxText=0; idxText<sizeText; idxText++)
				{
					final Node nodeLine = nolText.item(idxText);
					if(nodeLine.getNodeType() != Node.ELEMENT_NODE) continue;

					if(nodeLine.getNodeName().equals("line"))
					{
						final NodeList nolLine = nodeLine.getChildNodes();
						final int sizeLine = nolLine.getLength();
						final StringBuilder line = new StringBuilder();
						for(int idxLine=0; idxLine<sizeLine; idxLine++)
						{
							final Node node = nolLine.item(idxLine);
							if(node.getNodeType() == Node.ELEMENT_NODE)
							{
								if(node.getNodeName().equals("tab"))
									line.append('\t');
							}
							else if(node.getNodeType() == Node.TEXT_NODE)
							{
								String s = node.getNodeValue();
								s = Helper.reduce_ws(s);
								line.append(s);
							}
						}
						// Each line is trimmed and ends with a newline, so
						// <line>a<tab/>b</line><line>c</line> gives "a\tb\nc\n"; a tab at either
						// end of a line is removed by the trim.
						text.append(line.toString().trim());
						text.append("\n");
					}
					else
					{
						System.err.println("corrupt node name in <text>: " + nodeLine.getNodeName());
					}
				}

				final String value = text.toString();
				hash.put(key,value);
			}
			else
			{
				System.err.println("corrupt node name in <language>: " + node_str.getNodeName());
			}
		}

		return hash;	
	}

	//===================================================================================================================
	// localize

	public static String localize(String key)
	{
		// Lazy init with the default language; a failure here ends the process rather than
		// returning an unlocalized value.
		if(!initialized)
		{
			try
			{
				init(null);
			}
			catch(HMCException exc)
			{
				exc.printStackTrace();
				System.exit(1);
			}
		}

		// Keys without the "@" prefix are passed through unchanged, so plain text can be given
		// where a key is expected.
		if(!key.startsWith("@")) return key;

		key = key.substring(1);
		
		String str = (String)strings.get(key);
		if(str == null)
		{
			System.err.println("Unknown global localization key: " + key);
			// A missing key given as "@title" is logged and returned as "#title".
			str = '#' + key;
		}

		return str;
	}

	//===================================================================================================================
	// localize_throwing

	public static String localize_throwing(String key)
	{
		// Same lazy init and prefix handling as localize; only the handling of a missing key
		// differs.
		if(!initialized)
		{
			try
			{
				init(null);
			}
			catch(HMCException exc)
			{
				exc.printStackTrace();
				System.exit(1);
			}
		}

		if(!key.startsWith("@")) return key;

		key = key.substring(1);
		
		String str = (String)strings.get(key);
		if(str == null)
		{
			System.err.println("Unknown global localization key: " + key);
		}

		// A missing key is logged and returned as null, where localize would return the "#"
		// marker.
		return str;
	}

	//===================================================================================================================
	// localize_or_null

	public static String localize_or_null(String key)
	{
		if(!initialized)
		{
			try
			{
				init(null);
			}
			catch(HMCException exc)
			{
				exc.printStackTrace();
				System.exit(1);
			}
		}

		if(!key.startsWith("@")) return key;

		key = key.substring(1);
		
		// A missing key gives null with no log output.
		String str = (String)strings.get(key);

		return str;
	}

	//===================================================================================================================
	// getLangID

	public static String getLangID()
	{
		// Holds the configured default until init succeeds, then the last language loaded.
		return lang_id;
	}
}
