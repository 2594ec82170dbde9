/*
 * Wraps a JFileChooser for opening files and remembers the last used directory. The directory is
 * kept in Database.map, in a sub-map keyed by this class's name under the entry "m_dir". The
 * static initializer reads it once when the class loads. Each approved selection updates m_dir
 * from the first chosen file and writes its canonical path back to that map.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.Database;
import at.ixtenia.hmc.MainFrame;

import java.io.File;
import java.util.HashMap;

import javax.swing.JFileChooser;

/**
 * File selector dialog that remembers the last used directory.
 */

public class FileDialog {

	// ************************************************************************
	//
	// FIELDS
	//
	// ************************************************************************

	static final boolean USE_SYSTEM_LAF = false;
	/**
	 * Null until a stored directory is read or a selection is approved; the chooser then opens in
	 * its default directory.
	 */
	static File m_dir = null;
	String[] m_canonical_filenames;

	// ************************************************************************
	//
	// INITIALIZATION
	//
	// ************************************************************************

	static {
		// retrieve m_dir from database
		HashMap map = (HashMap) Database.map.get(FileDialog.class.getName());
		// A missing map leaves m_dir null; a missing or non-string entry throws inside the try and
		// is only printed.
		if (map != null) {
			try {
				m_dir = new File((String) map.get("m_dir"));
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}
	}

	// ************************************************************************
	//
	// METHODS
	//
	// ************************************************************************

	public static File[] showDialog() {
		return showDialog(true);
	}

	public static File[] showDialog(boolean i_multi) {
		try {
			JFileChooser chooser = null;

			if (m_dir != null) {
				try {

					// If building the chooser at the stored directory fails, the check below falls
					// back to a default chooser.
					chooser = new JFileChooser(m_dir);
				} catch (Exception exc) {
					exc.printStackTrace();
				}
			}

			if (chooser == null) {
				chooser = new JFileChooser();
			}

			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setMultiSelectionEnabled(i_multi);
			// Cancel or error returns an empty array, never null, so callers can just iterate.
			if (chooser.showOpenDialog(MainFrame.getInstance()) != JFileChooser.APPROVE_OPTION) {
				return new File[0];
			}
			// In single-select mode the one file is wrapped in a one-element array, keeping the
			// return type uniform.
			File[] result = i_multi ? chooser.getSelectedFiles() : new File[] { chooser.getSelectedFile() };

			// store file selector dir setting
			if (result.length > 0) {
				// Only the first selected file decides the remembered directory; for a plain file,
				// its parent directory is used.
				if (result[0].isDirectory()) {
					m_dir = result[0];
					save_m_dir();
				} else if (result[0].getParentFile().isDirectory()) {
					m_dir = result[0].getParentFile();
					save_m_dir();
				}
			}
			return result;
		} finally {
		}
	}

	private static void save_m_dir() {
		// Store the name of the current directory for the next time we start
		// a file selector.
		HashMap map = (HashMap) Database.map.get(FileDialog.class.getName());
		if (map == null) {
			map = new HashMap();
			Database.map.put(FileDialog.class.getName(), map);
		}

		try {
			// Stores the canonical path; if resolving it fails, the previous stored value remains
			// and the error is only printed.
			map.put("m_dir", m_dir.getCanonicalPath());
		} catch (Exception exc) {
			exc.printStackTrace();
		}
	}
}
