package at.ixtenia.hmc.devices;

/**
 * The message carries the id of the device whose time could not be read or set.
 */
public final class DateTimeUnavailableException extends Exception {
    /**
     * Creates a new DateTimeUnavailableException object.
     */
    public DateTimeUnavailableException(String device_id) {
        super(device_id);
    }
}
