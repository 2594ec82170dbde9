/*
 * Draws each row of the devices tree as a freshly built lightweight component. The component
 * paints, left to right, an optional node icon, an alert marker chosen from the device state, the
 * node text with a selection box, and a star for edited or invalid entries.
 * getTreeCellRendererComponent takes the icon, the grey fineprint flag and both states from the
 * node type and passes them to NodeComponent. The NodeComponent constructor fixes the row size
 * from the measured text width, and paint then places each piece using a running x offset. Nothing
 * is cached between calls, so every row request builds a new component.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.hmc.DeviceState;
import at.ixtenia.hmc.Fonts;
import at.ixtenia.hmc.controls.JHMCButton;
import at.ixtenia.hmc.controls.JHMCTabbedPane;
import at.ixtenia.tools.utilities.ImageLoader;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;

import javax.swing.JComponent;
import javax.swing.JTree;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

/**
 * <b>HMCTreeCellRenderer</b><br>
 *
 * <b>Description:</b><br>
 * Tree cell renderer for HMC Devices tree
 */
public final class HMCTreeCellRenderer implements TreeCellRenderer
{
	// Stern-Symbole unten
	public static final int STATE_NORMAL = 0;
	/**
	 * Edit-state values passed into NodeComponent. paint draws a star after the text only for
	 * STATE_CHANGES and STATE_INVALID, so STATE_NORMAL or any other value draws none.
	 */
	public static final int STATE_CHANGES = 1;
	public static final int STATE_INVALID = 2;

	// Farben
	private final static Color COLOR_FRAME = new Color(118, 118, 118);
	private final static Color COLOR_ACTIVETEXT = Color.black;

	/**
	 * Full markers for gravity 4, 3 and 1. The two outlined IGNORED images below are used only
	 * when gravity is 0 and the state is exactly one of the two ignored constants.
	 */
	private final static Image IMG_ALERT = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_redfull_small.gif");
	private final static Image IMG_WARNING = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellowfull_small.gif");
	private final static Image IMG_UNKNOWN = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_bluefull_small.gif");
	
	private final static Image IMG_IGNORED_ALERT = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_red_small.gif");
	private final static Image IMG_IGNORED_WARNING = ImageLoader.loadImageFromResource("pics/alert_buttons/alert_yellow_small.gif");


	@Override
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean focus)
	{
		// BaseNode is tested before DeviceNode, so a value that is both gets the base-node image.
		// Any other value falls through to a plain text row with no icon, normal edit state and
		// DeviceState.NORMAL.
		if (value instanceof BaseNode)
		{
			final BaseNode basenode = (BaseNode)value;
			return new NodeComponent((TreeNode)value, BaseNode.IMAGE_BASENODE, value.toString(), selected, expanded,
					leaf, false, basenode.getEditState(), basenode.getState());
		}
		else if (value instanceof DeviceNode)
		{
			final DeviceNode devnode = (DeviceNode)value;
			final Image img = devnode.getIconImage();

			// A device node without a device is drawn as fineprint: grey text and, when selected,
			// a border without fill.
			if (devnode.getDevice() == null)
				return new NodeComponent((TreeNode)value, img, value.toString(), selected, expanded, leaf, true, devnode.getEditState(), devnode.getState());

			// nicht kursiv
			return new NodeComponent((TreeNode)value, img, value.toString(), selected, expanded, leaf, false, devnode.getEditState(),
					devnode.getState());
		}

		return new NodeComponent(null, null, value.toString(), selected, expanded, leaf, false, STATE_NORMAL, DeviceState.NORMAL);
	}


	// ****************************************************************************
	// *                  NodeComponent                                           *
	// ****************************************************************************
	/**
	 * Java Component für einen Tree Node
	 */
	public static class NodeComponent extends JComponent
	{
		private final static Font FONT = Fonts.FONT_BIG;
		private final static Font FONT_BOLD = Fonts.FONT_BIG_BOLD;

		/**
		 * Identity transform with antialiasing and fractional metrics off. It is used only to
		 * measure the text width in the constructor.
		 */
		private final static FontRenderContext FRC = new FontRenderContext(new AffineTransform(), false, false);

		private final static Color COLOR_SELECTION = JHMCButton.COLOR_BUTTON;
		private final static Color COLOR_SELECTION_BORDER = new Color(0xaabbcc);

		private final static Image imagePlus = ImageLoader.loadImageFromResource("pics/buttons/plus.gif");
		private final static Image imageMinus = ImageLoader.loadImageFromResource("pics/buttons/minus.gif");

		// ** Attribute
		private final Image icon;
		private final String text;
		private final boolean selected;
		private final boolean expanded;
		private final boolean leaf;
		private final int width;
		private final int height;
		private final int textwidth;
		private final boolean fineprint;
		private final int editState;
		private final DeviceState devState;


		// ********************************************************************************
		// *                 Konstruktor                                                  *
		// ********************************************************************************
		private NodeComponent(TreeNode treenode, Image i_icon, String i_text, boolean i_selected, boolean i_expanded, boolean i_leaf, boolean i_fineprint, int i_editState, DeviceState i_devState)
		{
			icon = i_icon;
			// The trimmed text is both the string that is measured and the one that is drawn, so
			// the stored width matches the painted string.
			text = i_text.trim(); // ** Unnötiges Padding entfernen
			selected = i_selected;
			expanded = i_expanded;
			leaf = i_leaf;
			editState = i_editState;
			devState = i_devState;
			fineprint = i_fineprint;

			Font fnt = FONT;

			textwidth = (int)fnt.getStringBounds(text, FRC).getWidth();

			// Row width is built from fixed pixel reserves around the measured text. For example,
			// a 60-pixel text on a non-leaf node with an icon gives 12+60+18+11+22+10 = 133, while
			// height is always 20.
			int w = 12 + textwidth + 18;
			if (leaf == false)
				w += 11;
			if (icon != null) w += 22;
			w += 10; // Alerticon

			width = w;
			height = 20;

			setPreferredSize(new Dimension(width, height));
			setSize(new Dimension(width, height));

			final JComponent _this = this;
		}


		// ********************************************************************************
		// *                 Paint-Methode                                                *
		// ********************************************************************************

		@Override
		public void paint(Graphics g)
		{
			((Graphics2D)g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

			int w = width;

			int x = 0;

			if (icon != null)
			{
				// With an empty text, the selection is shown as an 18x18 box behind the icon
				// instead of around the text.
				if (selected && text.length() == 0) // nur Icon
				{
					g.setColor(COLOR_SELECTION);
					g.fillRect(1, 0, 18, 18);
					g.setColor(COLOR_SELECTION_BORDER);
					g.drawRect(1, 0, 18, 18);
				}
				g.drawImage(icon, x, 1, null);
				x += icon.getWidth(null);
			}

			// ** gravity: 4 = Alarm, 3 = Warnung, 1 = unbekannt, 0 = ignoriert
			if (devState.gravity == 4)
			{
				// Each drawn marker shifts x by 16 so the text starts after it. Gravity 2, or any
				// value not listed, draws nothing and leaves x unchanged.
				g.drawImage(IMG_ALERT, x, 2, null);
				x += 16;
			}
			else if (devState.gravity == 3)
			{
				g.drawImage(IMG_WARNING, x, 2, null);
				x += 16;
			}
			else if (devState.gravity == 1)
			{
				g.drawImage(IMG_UNKNOWN, x, 2, null);
				x += 16;
			}
			else if (devState.gravity == 0)
			{
				// At gravity 0, only the two ignored states get an outlined marker; other
				// gravity-0 states draw none.
				if (devState == DeviceState.IGNORED_ALERT)
				{
					g.drawImage(IMG_IGNORED_ALERT, x, 2, null);
					x += 16;
				}
				else if (devState == DeviceState.IGNORED_WARNING)
				{
					g.drawImage(IMG_IGNORED_WARNING, x, 2, null);
					x += 16;
				}
			}

			// The selection box starts at the current x, after the icon and marker. It is
			// textwidth+4 wide, so the text drawn at x+2 has 2 pixels on each side.
			if (selected && text.length() > 0)
			{
				if (!fineprint)
				{
					g.setColor(COLOR_SELECTION);
					g.fillRect(x, 0, textwidth + 4, 18);
				}
				g.setColor(COLOR_SELECTION_BORDER);
				g.drawRect(x, 0, textwidth + 4, 18);
			}
			g.setColor(fineprint ? COLOR_FRAME : COLOR_ACTIVETEXT);

			g.setFont(FONT);

			g.drawString(text, x + 2, 14);

			// Moving 6 pixels past the text end places the star just beyond the right edge of the
			// selection box.
			x += textwidth + 6;

			if (editState == STATE_CHANGES)
			{
				g.drawImage(JHMCTabbedPane.imageSternChanges, x, 0, null);
			} else if (editState == STATE_INVALID)
			{
				g.drawImage(JHMCTabbedPane.imageSternInvalid, x, 0, null);
			}
		}
	}
}
