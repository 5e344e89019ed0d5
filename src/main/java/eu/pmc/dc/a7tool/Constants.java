package eu.pmc.dc.a7tool;

import java.io.File;

public final class Constants {
	public static final String separator = File.separator;
	/**
	 * Written at 1792 of the A2 header: the bytes of the 138-byte trailer in FirmwareTemplates.
	 */
	public static final byte[] headerTrailer;

	static {
		(headerTrailer = new byte[138])[0] = 1;
		headerTrailer[1] = -106;
		headerTrailer[3] = -56;
		headerTrailer[137] = 96;
	}
}
