/*
 * Callback that DataObject.notifyOfUpdate invokes after each set.
 */
package at.ixtenia.tools.dataclasses;

public interface UpdateListener
{
    public void updated(UpdateEvent i_evt);
}
