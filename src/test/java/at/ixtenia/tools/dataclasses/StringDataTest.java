/*
 * Runs StringData.main with System.out redirected into a buffer and passes when the printed text
 * contains its success line.
 */
package at.ixtenia.tools.dataclasses;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class StringDataTest {
	@Test
	void mainRunsItsQuoteCheck() {
		PrintStream out = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			StringData.main(new String[0]);
		} finally {
			// Restored in finally so a throwing main still gives stdout back.
			System.setOut(out);
		}
		assertTrue(buf.toString().contains("Test succeeded."), buf.toString());
	}
}
