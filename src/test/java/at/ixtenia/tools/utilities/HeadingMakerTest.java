/*
 * Calls HeadingMaker.main, picks the visible JFrame among all frames and checks the icon image of
 * the first component in its content pane: a white top-left pixel and more than 100 black pixels.
 */
package at.ixtenia.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;

import org.junit.jupiter.api.Test;

/** Needs a display (xvfb-run). */
class HeadingMakerTest {
	@Test
	void mainShowsTheHeading() {
		HeadingMaker.main(new String[0]);
		JFrame frame = null;
		// Nothing waits here, so main must show the frame before it returns; with several visible
		// JFrames the last one found is used.
		for (Frame f : Frame.getFrames())
			if (f.isVisible() && f instanceof JFrame)
				frame = (JFrame)f;
		assertNotNull(frame);
		try {
			JLabel label = (JLabel)frame.getContentPane().getComponent(0);
			BufferedImage img = (BufferedImage)((ImageIcon)label.getIcon()).getImage();
			int black = 0;
			for (int x = 0; x < img.getWidth(); x++)
				for (int y = 0; y < img.getHeight(); y++)
					if ((img.getRGB(x, y) & 0xffffff) == 0)
						black++;
			// "Hallo!" in black on white, 42 pt
			assertEquals(0xffffff, img.getRGB(0, 0) & 0xffffff);
			assertTrue(black > 100, "black pixels: " + black);
		} finally {
			// Disposed in finally so the window does not stay open for later tests.
			frame.dispose();
		}
	}
}
