/*
 * Static lookup tables for the firmware image, filled once when the class is initialised.
 * sectionNames sets which sections exist and their order, and FirmwareCompiler follows that order
 * when it loads files, writes header entries and writes blocks. sectionAddresses and sectionFlags
 * are maps built by their own classes, while headerTemplate and headerMagic are fixed byte
 * sequences copied into the image header.
 */
package tables;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedList;

public final class PartitionTemplates {
	public static final LinkedList sectionNames;
	/**
	 * FirmwareCompiler looks values up by section name and casts them to Long, so each of the five
	 * names needs an entry of that type.
	 */
	public static final LinkedHashMap sectionAddresses;
	public static final LinkedHashMap sectionFlags;
	public static final byte[] headerTemplate;
	public static final byte[] headerMagic;

	static {
		sectionNames = new LinkedList(Arrays.asList(new String[]{"BST",
				"BLD", "PRI", "RFS", "DSP"}));
		sectionAddresses = new SectionAddressMap();
		sectionFlags = new SectionFlagMap();
		(headerTemplate = new byte[192])[1] = 1;
		headerTemplate[5] = 1;
		headerTemplate[8] = 64;
		headerTemplate[12] = 64;
		headerTemplate[13] = 1;
		headerTemplate[17] = 2;
		headerTemplate[28] = 64;
		headerTemplate[29] = 3;
		headerTemplate[33] = 16;
		headerTemplate[52] = 64;
		headerTemplate[53] = 19;
		headerTemplate[56] = 124;
		headerTemplate[57] = 27;
		headerTemplate[60] = -68;
		headerTemplate[61] = 46;
		headerTemplate[65] = 8;
		headerTemplate[70] = 2;
		headerTemplate[73] = -128;
		headerTemplate[78] = 4;
		headerTemplate[86] = 32;
		headerTemplate[97] = -8;
		headerTemplate[98] = 54;
		headerTemplate[102] = 16;
		headerTemplate[106] = 8;
		headerTemplate[110] = 4;
		headerTemplate[120] = -24;
		headerTemplate[121] = 3;
		headerTemplate[124] = 24;
		headerTemplate[128] = 5;
		headerTemplate[136] = -24;
		headerTemplate[137] = 3;
		headerTemplate[140] = 24;
		headerTemplate[144] = 5;
		headerTemplate[152] = -24;
		headerTemplate[153] = 3;
		headerTemplate[156] = 24;
		headerTemplate[160] = 24;
		headerTemplate[168] = -24;
		headerTemplate[169] = 3;
		headerTemplate[172] = 24;
		headerTemplate[176] = 24;
		headerTemplate[180] = 16;
		headerTemplate[184] = -24;
		headerTemplate[185] = 3;
		headerTemplate[188] = 24;
		(headerMagic = new byte[4])[0] = -67;
		headerMagic[1] = -97;
		headerMagic[2] = 33;
		headerMagic[3] = 51;
	}

}
