package at.ixtenia.hmc;

import at.ixtenia.hmc.devices.Device;
import at.ixtenia.hmc.internals.Localizer;
import at.ixtenia.tools.errors.HMCException;
import at.ixtenia.tools.errors.HMCException_ConnectionFailure;

/**
 * class for handling subnodes of a device.
 */
public abstract class SubdeviceManager implements Disposable {

	public interface SubdeviceErrorSetter {

		/**
		 * marks the subdevice with the specified ID with an error message
		 * and a state.
		 */
		void setSubdeviceError(String subdeviceID , String message , DeviceState state);

	}

	/**
	 * Identifies a subdevice. Equality and hash use only subdeviceID, so tokens with the same ID
	 * but different descriptors count as equal.
	 */
	public static final class Token {

		public final DeviceDescriptor deviceDescriptor;

		public final String subdeviceID;

		public Token(DeviceDescriptor i_deviceDescriptor , String i_subdeviceID) {
			deviceDescriptor = i_deviceDescriptor;
			subdeviceID = i_subdeviceID;
		}

		public boolean equals(Object other) {
			if ((other instanceof Token)
					&& ((Token) other).subdeviceID.equals(subdeviceID)) {
				return true;
			}
			return false;
		}

		public int hashCode() {
			return subdeviceID.hashCode();
		}

		public String toString() {
			return subdeviceID;
		}

	}

	/**
	 * Shared empty array, so managers without subdevices allocate nothing per call.
	 */
	protected final static Token[] none = new Token[0];

	protected SubdeviceManager() {}

	/**
	 * the default implementation, which has no subdevices.
	 * 
	 * @return a subdevice manager without subdevices
	 */
	public static SubdeviceManager create() {
		return new SubdeviceManager() {

			@Override
			public Token[] getSubdevices() {
				return none;
			}

			@Override
			public Device getSubdevice(Token token)
					throws HMCException_ConnectionFailure {
				// The default has no subdevices, so any token asked for is reported as an illegal
				// ID.
				throw new HMCException_ConnectionFailure(Localizer
						.localize("@STR_IllegalSubdeviceID")
						+ token.subdeviceID);
			}

		};
	}

	public abstract Token[] getSubdevices() throws HMCException;

	public abstract Device getSubdevice(Token token) throws HMCException;

	public void init() throws HMCException {
	// can be overriden by subclasses if necessary
	}

	@Override
	public void dispose() {
	// can be overriden by subclasses if necessary
	}

	public Device getVirtualParent() {
		// not a virtual parent by default
		return null;
	}

	/**
	 * Only managers that allow removal override this; the default always throws.
	 */
	public void removeSubdevice(Device subdevice) {
		throw new UnsupportedOperationException(
				"subdevice manager class: " + this.getClass());
	}
}
