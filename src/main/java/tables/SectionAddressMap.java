package tables;

import java.util.LinkedHashMap;

/**
 * A2 header table: where each section's start offset stands; its end offset follows 4 bytes on.
 */
public final class SectionAddressMap extends LinkedHashMap {

	public SectionAddressMap() {
		put("BST", Long.valueOf(0L));
		put("BLD", Long.valueOf(8L));
		put("PRI", Long.valueOf(16L));
		put("RFS", Long.valueOf(24L));
		put("DSP", Long.valueOf(32L));
	}
}
