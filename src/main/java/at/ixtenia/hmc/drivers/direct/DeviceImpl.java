/*
 * Abstract device-specific backend, bound at construction to the Device it serves. Subclasses
 * supply the context manager and the date/time, reset and resettable operations; MainDevice
 * creates one reflectively and forwards those calls to it.
 */
package at.ixtenia.hmc.drivers.direct;

import at.ixtenia.hmc.ContextManager;
import at.ixtenia.hmc.devices.DateTimeInfo;
import at.ixtenia.hmc.devices.DateTimeUnavailableException;
import at.ixtenia.hmc.devices.Device;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

public abstract class DeviceImpl {
	/**
	 * The device this backend was created for, fixed for the backend's lifetime.
	 */
	protected final Device m_device;

	protected DeviceImpl(Device i_device) {
		m_device = i_device;
	}
	public abstract ContextManager createContextManager() throws HMCException_ConnectionFailure;

	public abstract DateTimeInfo getDateTime() throws HMCException_ConnectionFailure, DateTimeUnavailableException;
	public abstract void setDateTime(long utcTimeStamp) throws HMCException_ConnectionFailure, DateTimeUnavailableException;

	public abstract void reset() throws HMCException_ConnectionFailure;
	public abstract boolean isResettable();

}
