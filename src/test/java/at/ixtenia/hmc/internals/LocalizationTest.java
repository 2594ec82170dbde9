/*
 * Collects localization keys by scanning every .java file under src/main/java with two regexes,
 * then initializes the static Localizer for each language in turn and records each key that does
 * not resolve. Quoted "@KEY" literals give keys directly; in the error classes, each ID constant
 * gives an _NAME and a _TEXT key. Localizer.init changes shared global state, so each test sets
 * its own language before localizing.
 */
package at.ixtenia.hmc.internals;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * localization.xml holds every key the code asks for, in both languages the status bar offers.
 */
class LocalizationTest {
	// a literal "@KEY" that is not the start of a concatenation
	private static final Pattern KEY = Pattern.compile("\"@([A-Za-z]\\w*)\"(?!\\s*\\+)");
	// the exception classes localize "@ERR_" + ID + "_NAME" / "_TEXT"
	private static final Pattern ERR_ID = Pattern.compile("static final int ID\\s*=\\s*(\\d+)");

	private static Set<String> keysInCode() throws IOException {
		Set<String> keys = new TreeSet<>();
		List<Path> files = new ArrayList<>();
		// The path is relative to the working directory, so the test must run from the project
		// root.
		try (Stream<Path> s = Files.walk(Paths.get("src/main/java"))) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(files::add);
		}
		for (Path p : files) {
			String src = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
			Matcher m = KEY.matcher(src);
			while (m.find()) keys.add(m.group(1));
			// Backslashes become slashes so that the package check also matches Windows paths.
			if (p.toString().replace('\\', '/').contains("at/ixtenia/tools/errors/")) {
				m = ERR_ID.matcher(src);
				while (m.find()) {
					keys.add("ERR_" + m.group(1) + "_NAME");
					keys.add("ERR_" + m.group(1) + "_TEXT");
				}
			}
		}
		return keys;
	}

	@Test
	void everyKeyResolvesInBothLanguages() throws Exception {
		Set<String> keys = keysInCode();
		// A scan from the wrong directory would find no keys and pass vacuously; this lower bound
		// catches that.
		assertTrue(keys.size() > 300, "scan found " + keys.size() + " keys");
		List<String> missing = new ArrayList<>();
		for (String lang : new String[] { "en-GB", "de-DE" }) {
			Localizer.init(lang);
			// An unknown key comes back as "#" plus the key, as the last assertion checks.
			for (String key : keys)
				if (Localizer.localize("@" + key).equals("#" + key)) missing.add(lang + " " + key);
		}
		assertEquals(List.of(), missing);
		assertEquals("#NO_SUCH_KEY", Localizer.localize("@NO_SUCH_KEY"));
	}

	@Test
	void switchingLanguageChangesTheTexts() throws Exception {
		Localizer.init("en-GB");
		String en = Localizer.localize("@STR_Exit");
		Localizer.init("de-DE");
		assertEquals("de-DE", Localizer.getLangID());
		assertNotEquals(en, Localizer.localize("@STR_Exit"));
	}
}
