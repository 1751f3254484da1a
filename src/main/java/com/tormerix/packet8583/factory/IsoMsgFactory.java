package com.tormerix.packet8583.factory;

/**
 * The message factory in use, one for the process
 */
public class IsoMsgFactory extends AbstractIsoMsgFactory {

	private static IsoMsgFactory instance;

	private IsoMsgFactory() {
	}

	/**
	 * synchronized so concurrent first calls still create a single instance.
	 */
	public static synchronized IsoMsgFactory getInstance() {
		if (instance == null) {
			instance = new IsoMsgFactory();
		}
		return instance;
	}

	/**
	 * Two bytes, high byte first
	 */
	@Override
	protected byte[] msgLength(int msgLength) {
		// Only the low 16 bits are kept: 300 gives {0x01, 0x2C}; lengths above 65535 lose their
		// high bits.
		return new byte[] { (byte) (msgLength >> 8), (byte) msgLength };
	}
}
