/*
 * Package-private pair of raw mode bytes that Hopf6039 encodes and decodes.
 */
package at.ixtenia.lib.hopf6039;

class SRawModeBytes
{
	short mb1;
	short mb2;
}
