/*
 * Hooks fetched from a view driver: Device.post_init calls initDevice and Device.dispose calls
 * shutdownDevice.
 */
package at.ixtenia.hmc.devices;

import at.ixtenia.tools.errors.HMCException;

public interface DeviceInitializer {
    public void initDevice() throws HMCException;

    public void shutdownDevice();
}
