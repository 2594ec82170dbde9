/*
 * Draws each row of the peer list by reusing one custom-painted panel.
 * getListCellRendererComponent stores the row's peer and selection state in fields, and the
 * panel's paint method then draws from those fields: tally background, selection frame, data
 * columns and bottom rule. Because every row shares the same panel and fields, they must be set
 * before each paint.
 */
package at.ixtenia.hmc.external;

import at.ixtenia.hmc.ViewDriver;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListCellRenderer;

/**
 * PeerCellRenderer to display/draw a single line in the peer view
 */
class PeerCellRenderer implements ListCellRenderer {
	JPanel m_panel;
	NTPStatView.PeerInfo m_peer;
	boolean m_selected;
	int m_idx;

	PeerCellRenderer() {
		m_panel = create_component();
	}

	JPanel create_component() {
		JPanel cmp_panel = new JPanel() {
			public void paint(Graphics g) {
				int w = getWidth();
				int h = getHeight();

				// Background
				g.setColor(NTPStatView.tally_bgcol(m_peer.data.status_char));
				// The background colour comes from the peer's status character, so m_peer must
				// already be set, or paint throws NullPointerException.
				g.fillRect(0, 0, w, h);

				// Selection frame
				g.setColor(ViewDriver.COLOR_FRAME);
				// Two nested rectangles make a two-pixel frame whose height stops above the bottom
				// rule at y h-1.
				if( m_selected ) {
					g.drawRect(0, 0, w-1, h-2);
					g.drawRect(1, 1, w-3, h-4);
				}

				// Actual data
				g.setColor(Color.black);

				g.setFont(ViewDriver.FONT_BIG_BOLD);
				NTPStatView.draw_tally_code(g, m_peer.data.status_char, NTPStatView.PEERS_OFFSET_TALLY, 6);
				g.setFont(ViewDriver.FONT);
				g.drawString(m_peer.data.src_addr_string, NTPStatView.PEERS_OFFSET_PEER, 16);
				g.drawString(m_peer.data.ref_id, NTPStatView.PEERS_OFFSET_REFID, 16);
				g.drawString(Integer.toString(m_peer.data.stratum), NTPStatView.PEERS_OFFSET_STRATUM, 16);
				g.drawString(m_peer.data.when_string, NTPStatView.PEERS_OFFSET_WHEN, 16);
				g.drawString(m_peer.data.poll_string, NTPStatView.PEERS_OFFSET_POLL, 16);
				NTPStatView.draw_reach_view(g, m_peer.data.reach, NTPStatView.PEERS_OFFSET_REACH);
				g.drawString(NTPStatView.double_to_string(m_peer.data.delay), NTPStatView.PEERS_OFFSET_DELAY, 16);
				g.drawString(NTPStatView.double_to_string(m_peer.data.offset), NTPStatView.PEERS_OFFSET_OFFSET, 16);
				g.drawString(NTPStatView.double_to_string(m_peer.data.jitter), NTPStatView.PEERS_OFFSET_JITTER, 16);
				g.drawString(NTPStatView.double_to_string(m_peer.data.dispersion), NTPStatView.PEERS_OFFSET_DISPERSION, 16);

				// Bottom
				g.setColor(ViewDriver.COLOR_FRAME);
				g.drawLine(0, h-1, w-1, h-1);
			}
		};

		// The preferred height of 24 gives the row height the list asks for, with room for the
		// text baseline at 16.
		cmp_panel.setPreferredSize(new Dimension(20, 24));
		return cmp_panel;
	}

	public Component getListCellRendererComponent(JList list, Object value,
			int index, boolean isSelected, boolean cellHasFocus) {
		// The cast requires every list element to be an NTPStatView.PeerInfo; anything else throws
		// ClassCastException.
		m_peer = (NTPStatView.PeerInfo)value;
		m_selected = isSelected;
		m_idx = index;

		return m_panel;
	}	
}
