/*
 * Declares a single method that returns an independent copy of the object.
 */
package at.ixtenia.tools.dataclasses;

public interface DeeplyCloneable
{
    public DeeplyCloneable createDeepCopy();
}
