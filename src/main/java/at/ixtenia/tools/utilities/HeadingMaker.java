package at.ixtenia.tools.utilities;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

public final class HeadingMaker {
	/**
	 * Identity transform with antialiasing and fractional metrics, matching the hints set when
	 * drawing.
	 */
	private final static FontRenderContext myFRC
		= new FontRenderContext(new AffineTransform(), true, true);
	
	private final static Font DEFAULT_HEADER_FONT
		= new Font("SansSerif", Font.PLAIN, 42);

	/**
	 * Creates an image given a String, a Font and 2 Colors.
	 * @return An Image containing the specified String in the specified Font at the given
	 * 		   Color values.
	 */
	public static Image createImage(String text, Font font, Color color_fg, Color color_bg){
		Rectangle2D rect = font.getStringBounds(text, myFRC);
		// 2 px margin on each side; example: 100 px wide text gives a 104 px image.
		int width = (int)rect.getWidth()+4,
			
			// extra height so that descending characters (e. g.: 'j')
			// are not cut off at the bottom
			textheight = (int)rect.getHeight(), height = (int)(rect.getHeight()*1.2)+4;
		BufferedImage bufimg = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = (Graphics2D)bufimg.getGraphics();
		
		// improve quality
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		
		g.setColor(color_bg);
		g.fillRect(0, 0, width, height);
		
		g.setFont(font);
		g.setColor(color_fg);
		// y is the baseline, so descenders land in the extra height below.
		g.drawString(text, 2, textheight);
		
		return bufimg;
	}
	/**
	 * Creates an image given a String, simply using black and white.
	 * @see #createImage(String,Font,Color,Color)
	 */
	public static Image createImage(String text, Font font){
		return createImage(text, font, Color.black, Color.white);
	}
	/**
	 * Creates an image given a String, using a plain, size 42 SansSerif Font
	 * and simply using black and white.
	 * @see #createImage(String,Font,Color,Color)
	 */
	public static Image createImage(String text){
		return createImage(text, DEFAULT_HEADER_FONT);
	}

	/**
	 * Test
	 */
	public static void main(String[] args){
		final JFrame window = new JFrame();
		window.setSize(640,480);
		window.getContentPane().add(
				 new JLabel(
						 new ImageIcon(
								 createImage("Hallo!"))));
		window.addWindowListener(new WindowAdapter(){
			// Exits the VM, since this test frame is the whole program.
			public void windowClosing(WindowEvent arg0){
				window.setVisible(false);
				window.dispose();
				System.exit(0);
			}
		});
		window.setVisible(true);
	}
}
