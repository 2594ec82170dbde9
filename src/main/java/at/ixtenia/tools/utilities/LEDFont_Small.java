/*
 * Cuts one sprite sheet into 12x18 letter images on first use and hands them out by character.
 * Both public methods call init, which loads the sheet once and fills the static letters array;
 * indexForChar maps a char to its slot and letterForChar returns the image in that slot.
 */
package at.ixtenia.tools.utilities;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;

/**
* small LED font: provides letter images for chars.
*/
public class LEDFont_Small {

	private static Color COLOR_TRANSPARENT = new Color(0,0,0,0);
	private static boolean initialized = false;
	private static final Image [] letters = new Image[70];
	private static final String FILENAME = "Fonts/letters_small_aa.png";
	
	/**
	* return the array-index of the char, which is used in {@link #letterForChar}.
	*/
	public static int indexForChar(char c) {
		init();
		if (c >= 'A' && c <= 'Z') {
			return c - 'A';
		}
		else if (c >= 'a' && c <= 'z') {
			return (c - 'a') + 26;
		}
		else if (c >= '0' && c <= '9') {
			return (c - '0') + 52;
		}
		else switch(c) {
		case '-':
			return 65;
		case '/':
			return 64;
		case '(':
			return 66;
		case ')':
			return 67;
		case ' ':
			return 68;
		case 0: // unknown
			return 69;
		case ':':
			return 62;
		case '.':
			return 63;
		default:
			// Any other char throws, so callers must stay within the mapped set.
			throw new IndexOutOfBoundsException("wrong char: "+c);
		}
	}
	
	/**
	* return a 12x18 Image for the given char.
	*/
	public static Image letterForChar(char c) {
		init();
		return letters[indexForChar(c)];
	}
	
	private static void init() {

		if (initialized) return;

		Image img = ImageLoader.loadImageFromResource(FILENAME);
		
		int idx = 0;
		for (char ch = 'A'; ch <= 'Z'; ch++) {
			letters[idx++] = createLetter(img, ch - 'A', 0);
		}
		for (char ch = 'a'; ch <= 'z'; ch++) {
			letters[idx++] = createLetter(img, ch - 'a', 1);
		}
		for (char ch = '0'; ch <= '9'; ch++) {
			letters[idx++] = createLetter(img, ch - '0', 2);
		}

		// Row 3 holds seven glyphs for slots 62 to 68, matching the indexes given above to ':',
		// '.', '/', '-', '(', ')' and space.
		for (int i=0; i<7; i++) {
			letters[idx++] = createLetter(img, i, 3);
		}
		
                // Slot 69, returned for char 0, takes column 10 of the digit row.
                letters[idx++] = createLetter(img, 10, 2); // unknown

		initialized = true;

	}
	
	private static Image createLetter(Image img, int x, int y) {
		BufferedImage bi = new BufferedImage(12, 18, BufferedImage.TYPE_INT_ARGB);
		Graphics g = bi.getGraphics();
		g.setColor(COLOR_TRANSPARENT);
		g.fillRect(0, 0, 12, 18);
		// Drawing the whole sheet at (-12*x, -18*y) leaves only cell (x, y) inside the 12x18
		// image; for 'c', x=2 and y=1, so the sheet is drawn at (-24, -18).
		g.drawImage(img, -12*x, -18*y, null);
		return bi;
	}

        static void sleep(int millis)
        {
                try { Thread.sleep(millis); } catch(Exception exc) { }
        }

}
