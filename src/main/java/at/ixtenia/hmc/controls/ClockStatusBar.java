/*
 * Draws a framed, horizontal bar of text tags over a background image, sharing any spare panel
 * width evenly among the tags. Tags join exactly one bar through addTag, which stores the bar in
 * the tag and adds to a running minimum width. A tag whose state changes calls back into the bar
 * to repaint it. Hovering the mouse raises the contrast of inactive tags. Both tag kinds here fix
 * their width at construction, so the layout depends only on the tag list and the panel width.
 */
package at.ixtenia.hmc.controls;

import at.ixtenia.hmc.Fonts;
import at.ixtenia.tools.utilities.Helper;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;

import javax.swing.JPanel;

/**
 * The ClockStatusBar implements a view of horizontally aligned labels.
 * Tags that are added to the statusbar can be changed dynamically.
 * There are two implementations of a tag. One is a label with
 * two states (active/inactive), the other is a label with multiple labels.
 * 
 */
public class ClockStatusBar extends JPanel {
	private static final Color COLOR_AREA = JHMCTabbedPane.COLOR_AREA;
	private static final Color COLOR_FRAME = JHMCTabbedPane.COLOR_FRAME;
	private static final Color COLOR_DECENT = new Color( 224, 224, 224 );
	private static final Color COLOR_INACTIVE = new Color( 153, 153, 153 );
	private static final Color COLOR_ACTIVE = Color.black;
	private static final Color COLOR_ACTIVE_BG = new Color( 228, 228, 228 );
	private static final Font FONT_HUGE = Fonts.FONT_HUGE;
	private static final Image IMAGE_BG = ImageLoader
		.loadImageFromResource( "pics/bg/statusbar_bg.gif" );

	/**
	 * Tags in display order; paintComponent draws them left to right.
	 */
	private ArrayList /*<Tag>*/m_tags = new ArrayList();
	/**
	 * Minimum width: starts at 2 for the outer frame lines, then adds one pixel per separator and
	 * each tag's width; tags of 50 and 60 give 2 + 50 + 1 + 60 = 113.
	 */
	private int sumwidth = 2;

	public ClockStatusBar() {
		// Hovering toggles m_showInactive and repaints.
		addMouseListener( new MouseAdapter() {
			public void mouseEntered( MouseEvent event ) {
				m_showInactive = true;
				repaint();
			}

			public void mouseExited( MouseEvent event ) {
				m_showInactive = false;
				repaint();
			}
		} );
	}

	/**
	 * Throws if the tag already belongs to any bar; the panel is widened when the new minimum
	 * exceeds it, but never narrowed here.
	 */
	public void addTag( Tag tag ) {
		if( tag.m_statusbar != null ) {
			throw new RuntimeException( "attempt to re-add a status bar tag" );
		} else {
			tag.m_statusbar = this;
		}
		// A separator pixel goes before every tag except the first.
		if( m_tags.size() > 0 ) sumwidth++;
		m_tags.add( tag );
		sumwidth += tag.getWidth();
		if( sumwidth > getWidth() ) {
			setSize( sumwidth, getHeight() );
		}
	}

	//
	// Inactive tags are drawn in a more visible color while the
	// mouse is over the panel.
	//
	private boolean m_showInactive;

	public void paintComponent( Graphics g ) {
		((Graphics2D) g).setRenderingHint(
			RenderingHints.KEY_ANTIALIASING,
			RenderingHints.VALUE_ANTIALIAS_ON
		);

		int w = getWidth();
		int h = getHeight();
		// The background is inset one pixel so the frame drawn next stays visible.
		g.drawImage( IMAGE_BG, 1, 1, w - 1, h - 2, null );
		g.setColor( COLOR_FRAME );
		g.drawRect( 0, 0, w - 1, h - 1 );
		if( m_tags.isEmpty() ) return;

		final boolean freeTag;
		final int diff;
		final int div;
		final int mod;
		final int num;
		
		// Spare width shared among the tags; a panel 200 wide with a minimum of 113 leaves 87.
		diff = getWidth() - sumwidth;
		freeTag = false;
		
		num = m_tags.size();
		if( freeTag ) {
			div = 0;
			mod = 0;
		} else {
			// With two tags, 87 gives div 43 and mod 1, so the first tag gets one extra pixel:
			// widths 94 and 103.
			div = diff / num;
			mod = diff % num;
		}

		// paint tags
		int x = 0;
		// Trace: x goes 0 to 1, the first tag spans 1 to 94, a separator goes at 95, and the
		// second tag spans 96 to 198, leaving 199 for the right frame line.
		for( int i = 0; i < num; i++ ) {
			if( i > 0 ) {
				g.setColor( COLOR_FRAME );
				g.drawLine( x, 0, x, h - 1 );
			}
			x++;
			Tag tag = (Tag) m_tags.get( i );
			int width = tag.getWidth() + div;
			if( i < mod ) width++;
			
			// The pixels left over beside the text; half go to the left so the text is centred in
			// its segment.
			int segment_width =
				width -
				(int) FONT_HUGE
					.getStringBounds(
						tag.getText(),
						((Graphics2D) g).getFontRenderContext()
					).getWidth();
			
			int margin_left = segment_width / 2;
			g.setFont( FONT_HUGE );
			// Active tags get a filled background; text for every tag sits on a fixed baseline of
			// 15 whatever the panel height.
			if( tag.isActive() ) {
				g.setColor( COLOR_ACTIVE_BG );
				g.fillRect( x, 1, width, h - 2 );
				g.setColor( COLOR_ACTIVE );
				g.drawString( tag.getText(), x + margin_left, 15 );
			} else {
					// Inactive tags stay faint unless the mouse is over the bar.
					if( m_showInactive ) {
						g.setColor( COLOR_INACTIVE );
						g.drawString( tag.getText(), x + margin_left, 15 );
					} else {
						g.setColor( COLOR_DECENT );
						g.drawString( tag.getText(), x + margin_left, 15 );
					}
				
			}
			x += width;
		}

		// closing frame line after the last tag
		if( freeTag ) {
			g.setColor( COLOR_FRAME );
			g.drawLine( x, 0, x, h - 1 );
		}
	}

	// called by tags to repaint the statusbar after a change
	private void notify( Tag tag ) {
		// The tag argument is not used; any change repaints the whole bar.
		repaint();
	}
	
	
	/**
	 * m_statusbar is set by addTag and makes a second addTag throw; until then, changes trigger no
	 * repaint.
	 */
	public static abstract class Tag {
		protected ClockStatusBar m_statusbar;
		public abstract String getText();
		public abstract int getWidth();
		public abstract boolean isActive();
	}
	
	
	public static final class BooleanTag extends Tag {
		private final String m_text;
		private boolean m_active;
		private final Color m_bgcol;
		private final int m_width;
		public BooleanTag( String i_text, boolean i_active, Color i_bgcol ) {
			m_text = i_text;
			m_active = i_active;
			// Width is the text width in FONT_HUGE plus 8 pixels, measured with the default render
			// context rather than the panel's.
			m_width = (int) FONT_HUGE.getStringBounds(
				this.m_text, Helper.defaultFontRenderContext
			).getWidth() + 8;
			m_bgcol = i_bgcol;
		}
		
		public BooleanTag( final String i_text, boolean i_active ) {
			this.m_text = i_text;
			this.m_active = i_active;
			this.m_width = (int) FONT_HUGE.getStringBounds(
				this.m_text, Helper.defaultFontRenderContext
			).getWidth() + 8;
			this.m_bgcol = COLOR_ACTIVE_BG;
		}
		
		/**
		 * Starts inactive, since m_active keeps its default false.
		 */
		public BooleanTag( final String i_text ) {
			this.m_text = i_text;
			this.m_width = (int) FONT_HUGE.getStringBounds(
				this.m_text, Helper.defaultFontRenderContext
			).getWidth() + 8;
			this.m_bgcol = COLOR_ACTIVE_BG;
		}
		
		public String toString() {
			return m_text + "(active: " + m_active + ")";
		}
		
		public String getText() { return m_text; }
		public int getWidth() { return m_width; }
		public boolean isActive() { return m_active; }
		
		/**
		 * Repaints only on an actual change, and only once the tag is attached to a bar.
		 */
		public void setActive( boolean i_active ) {
			if( m_active != i_active ) {
				m_active = i_active;
				if( m_statusbar != null ) m_statusbar.notify( this );
			}
		}
	}
	
	/**
	 * Shows one of a fixed set of strings; a leading "!" marks that entry inactive and is not
	 * displayed.
	 */
	public static final class MultiTag extends Tag {
		private String[] m_strings;
		private int m_idx;
		private final int m_width;
		public MultiTag( final String[] i_strings, final int i_idx ) {
			this.m_strings = i_strings;
			this.m_idx = i_idx;
			
			int w = 0;
			if( m_strings.length < 1 ) {
				throw new IllegalArgumentException(
					"i_strings.length: " + i_strings.length
				);
			}
			// Width is the widest string plus 8, so switching the index never changes the layout.
			for( int i = 0; i < m_strings.length; i++ ) {
				w =
					Math.max(w,
						(int) FONT_HUGE.getStringBounds(
							m_strings[i], Helper.defaultFontRenderContext
						).getWidth() + 8
					);
			}
			m_width = w;
		}
		
		public String toString() {
			return m_strings[ m_idx ] + "(idx: " + m_idx + ")";
		}
		
		public String getText() {
			String s = m_strings[ m_idx ];
			// "!Auto" is shown as "Auto", and isActive then returns false.
			if( s.startsWith( "!" ) ) {
				return s.substring( 1 );
			}
			return m_strings[ m_idx ];
		}
		public int getWidth() { return m_width; }
		
		public int getIdx() { return m_idx; }
		
		public void setIdx( int i_idx ) {
			// Out-of-range indexes throw before any state changes.
			if( i_idx >= m_strings.length || i_idx < 0 ) {
				throw new ArrayIndexOutOfBoundsException( i_idx );
			}
			if( m_idx != i_idx ) {
				m_idx = i_idx;
				if( m_statusbar != null ) m_statusbar.notify( this );
			}
		}
		
		public boolean isActive() {
			if( m_strings[m_idx].startsWith( "!" ) ) return false;
			return true;
		}
	}
	
	
	
	
	
	
	
}
