/*
 * Carries to listeners the proxy of the updated object and whether its value actually changed.
 */
package at.ixtenia.tools.dataclasses;

public final class UpdateEvent
{
    public final DataObject.Proxy proxy;
    public final boolean value_changed;

    UpdateEvent(DataObject.Proxy i_proxy, boolean i_value_changed) {
        proxy         = i_proxy;
	value_changed = i_value_changed;
    }

    public String toString() {
	return proxy.toString();
    }
}
