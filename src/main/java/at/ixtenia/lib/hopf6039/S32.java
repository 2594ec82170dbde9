/*
 * Mutable int holder that getClockType passes to the native clock-type query.
 */
package at.ixtenia.lib.hopf6039;

public class S32 { public int value; }
