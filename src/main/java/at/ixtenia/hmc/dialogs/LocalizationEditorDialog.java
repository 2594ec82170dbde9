/*
 * Shows a modal grid for editing localization texts. The top row holds the language ids, the left
 * column holds the token ids, and each inner cell reads and writes the value of one DOM node. The
 * constructor copies the languages into an array and sorts the tokens by id. The table itself is
 * only built once the dialog is shown, through a component listener that calls init_dialog. Cells
 * write straight into the Node objects taken from the caller's maps, so edits are kept in those
 * nodes after showDialog returns.
 */
package at.ixtenia.hmc.dialogs;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.utilities.Errors;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import org.w3c.dom.Node;

/**
 * A dialog that allows to edit localization xml-files.
 *
 */
public class LocalizationEditorDialog extends JDialog {

	private static final int WIDTH = 400;
	private static final int HEIGHT = 400;

	/**
	 * Column order for the grid: model column c reads index c-1, following the iteration order of
	 * the collection passed in.
	 */
	private final String[] m_languages;
	/**
	 * Tokens sorted ascending by id: model row r reads index r-1.
	 */
	private final Token[] m_tokens;

	/**
	 * Shows the dialog with the parameters.
	 * 
	 * @param i_languages the language ids, one column each
	 * @param i_hashmap maps token ids to HashMaps that map language ids to
	 *            org.w3c.dom.Node's
	 */
	public static void showDialog(Collection i_languages, HashMap i_hashmap) {
		final LocalizationEditorDialog led = new LocalizationEditorDialog(i_languages, i_hashmap);

		// The table is created only when the dialog becomes visible, not in the constructor.
		led.addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent evt) {
				led.init_dialog();
			}
		});

		// This blocks until the dialog is hidden, because the constructor made it modal. Disposing
		// afterwards releases the window.
		led.setVisible(true);

		led.dispose();
	}

	private void init_dialog() {

		getInsets();

		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

		// The dialog gets half the screen and is centered. For example, a 1920x1080 screen gives
		// 960x540 at (480, 270).
		setSize(screenSize.width / 2, screenSize.height / 2);
		setLocation(screenSize.width / 2 - getWidth() / 2, screenSize.height / 2 - getHeight() / 2);

		JTable jtable = new JTable(new Model());
		// The header is removed because row 0 of the model already shows the language ids.
		jtable.setTableHeader(null);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(new JScrollPane(jtable), "Center");

	}

	/**
	 * A token sorts by its id, and represents a HashMap (that maps language
	 * id's to org.w3c.dom.Node's)
	 * 
	 */
	public static class Token implements Comparable {
		public final String id;
		public final HashMap hashMap;

		private Token(String i_id, HashMap i_hashMap) {
			id = i_id;
			hashMap = i_hashMap;
		}

		public int compareTo(Object other) {
			// Uses String natural ordering, which is case-sensitive, so "Zeta" sorts before
			// "alpha". Comparing against a non-Token throws ClassCastException.
			return id.compareTo(((Token) other).id);
		}
	}

	private LocalizationEditorDialog(Collection i_languages, HashMap i_hashmap) {
		super(MainFrame.getInstance(), Localizer.localize("@STR_LocalizationEditor"));

		setModal(true);

		m_languages = (String[]) i_languages.toArray(new String[i_languages.size()]);

		// Keys must be Strings and values HashMaps, or the casts below throw ClassCastException.
		Iterator iter = i_hashmap.keySet().iterator();
		ArrayList tokens = new ArrayList();
		while (iter.hasNext()) {
			final String id = (String) iter.next();
			tokens.add(new Token(id, (HashMap) i_hashmap.get(id)));
		}

		Collections.sort(tokens);

		iter = tokens.iterator();
		while (iter.hasNext()) {
			System.out.println(((Token) iter.next()).id);
		}

		m_tokens = (Token[]) tokens.toArray(new Token[tokens.size()]);
	}

	private class Model extends AbstractTableModel {
		public int getRowCount() {
			// Adds one row for the language header. For example, 3 tokens and 2 languages give a
			// 4x3 grid.
			return m_tokens.length + 1;
		}

		public int getColumnCount() {
			return m_languages.length + 1;
		}

		public Object getValueAt(int row, int column) {
			if (row == 0 && column == 0) {
				return null;
			} else if (row == 0) {
				return m_languages[column - 1];
			} else if (column == 0) {
				return m_tokens[row - 1].id;
			} else {
				final String key = m_languages[column - 1];
				// A language with no node for this token shows as an empty string, and
				// isCellEditable keeps that cell read-only.
				final Node textNode = (Node) m_tokens[row - 1].hashMap.get(key);
				if (textNode != null) {
					return textNode.getNodeValue();
				} else {
					return "";
				}
			}
		}

		public void setValueAt(Object value, int row, int column) {
			Errors._assert(row > 0 && column > 0);
			final String key = m_languages[column - 1];
			Errors._assert(m_tokens[row - 1].hashMap.get(key) != null);

			final Node textNode = (Node) m_tokens[row - 1].hashMap.get(key);
			// Writes the edited text into the shared DOM node. Only inner cells that have a node
			// reach this point.
			textNode.setNodeValue((String) value);
		}

		public boolean isCellEditable(int row, int column) {
			// Only inner cells are editable, and only those backed by an existing node. Row 0 and
			// column 0 are the labels.
			if (row <= 0 || column <= 0 || m_tokens[row - 1].hashMap.get(m_languages[column - 1]) == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	public Token[] getTokens() {
		// Returns the internal sorted array itself.
		return m_tokens;
	}
}
