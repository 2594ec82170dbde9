/*
 * Holder for the single system byte that Hopf6039 reads or writes.
 */
package at.ixtenia.lib.hopf6039;

public class SSysByte { public short sb; }
