/*
 * Renders language choices in a list or combo box as a flag image followed by the item's text, and
 * paints "- - - -" when the value is null. A single painting component is reused for every cell:
 * each getListCellRendererComponent call only sets its value and highlight before returning it.
 * Flag images are loaded once per language ID and cached in a map.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.MainFrame;
import at.ixtenia.hmc.ViewDriver;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.util.HashMap;

import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public final class HMCLangCellRenderer
implements ListCellRenderer {
	private final static Color COLOR_FRAME    = new Color(118, 118, 118);
	private final static Color COLOR_333333     = new Color(118, 118, 118);
	private final static Font FONT_BIG = MainFrame.FONT_BIG;

	private HashMap m_map;
	CellComponent m_component;

	public HMCLangCellRenderer() {
		m_map = new HashMap();
		m_component = new CellComponent();
	}

	public Component getListCellRendererComponent(JList jlist, Object value, int index, boolean selected, boolean hasFocus) {
		m_component.value = (MainFrame.LangItem)value;
		// this is the closed case (index = -1) or the open case (index != -1) of the
		// combo box or in a list.
		m_component.isMarked = selected || index == -1;
		return m_component;
	}

	final private class CellComponent
	extends JComponent {
		MainFrame.LangItem value;
		boolean isMarked;

		public CellComponent() {
			setPreferredSize(new Dimension(20, 16));
		}

		public void paint(Graphics g) {
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
			int w = getWidth();
			int h = getHeight();
			g.setColor(isMarked ? ViewDriver.COLOR_BUTTON : Color.white);
			g.fillRect(0, 0, w, h);
			if(value != null) {
				java.awt.Image img = flag(value.langID);
				if(img != null)
					g.drawImage(img, 0, -2, null);
				g.setFont(FONT_BIG);
				g.setColor(COLOR_333333);
				g.drawString(value.text, 40, 13);
			}
			else {
				g.setColor(COLOR_333333);
				g.drawString("- - - -", 40, 13);
			}
		}
	}

	/**
	 * A failed load is cached as null, so a missing flag is not requested again and the cell is
	 * drawn with text only.
	 */
	private java.awt.Image flag(String langID) {
		if(!m_map.containsKey(langID)) {
			try {
				m_map.put(
					langID,
					ImageLoader.loadImageFromResource("pics/flags/" + langID + ".png")
				);
			}
			catch(Exception exc) {
				m_map.put(langID, null);
			}
		}
		return (java.awt.Image)m_map.get(langID);
	}
}
