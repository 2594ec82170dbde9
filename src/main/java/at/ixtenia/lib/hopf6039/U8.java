/*
 * Int holder that the native driver-version query writes into.
 */
package at.ixtenia.lib.hopf6039;

public class U8 { public int value; }
