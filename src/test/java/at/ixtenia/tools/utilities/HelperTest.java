/*
 * Captures what Helper.main prints on System.out and expects exactly 240 once surrounding
 * whitespace such as the line break is trimmed.
 */
package at.ixtenia.tools.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class HelperTest {
	@Test
	void mainPrints240() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			Helper.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("240", buf.toString().trim());
	}
}
