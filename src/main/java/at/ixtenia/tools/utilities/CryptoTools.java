/*
 * Provides a main entry point whose body performs no work.
 */
package at.ixtenia.tools.utilities;

public class CryptoTools {
	public static void main(String[] args) {
	}
}
