/*
 * Declares a single call taking one object and returning an object.
 */
package at.ixtenia.tools.utilities;

/**
 * Functor interface
 */
public interface Functor {
	public Object call(Object o);
}
