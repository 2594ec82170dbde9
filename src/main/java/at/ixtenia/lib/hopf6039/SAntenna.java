/*
 * Holder whose int value is passed to the native antenna query.
 */
package at.ixtenia.lib.hopf6039;

public class SAntenna { public int value; }
