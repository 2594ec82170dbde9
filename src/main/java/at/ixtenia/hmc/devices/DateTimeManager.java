/*
 * Contract for reading a device clock as a DateTimeInfo and setting it from a long timestamp.
 */
package at.ixtenia.hmc.devices;

public interface DateTimeManager {
    public abstract DateTimeInfo getDateTime();

    public abstract void setDateTime(long timestamp);
}
