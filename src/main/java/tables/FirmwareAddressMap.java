package tables;

import java.util.LinkedHashMap;

/**
 * A5 header table: where each section's start offset stands; its end offset follows 128 bytes on.
 */
public final class FirmwareAddressMap extends LinkedHashMap {

	public FirmwareAddressMap() {
		for (int i = 0; i < FirmwareTemplates.sectionNames.size(); i++)
			put(FirmwareTemplates.sectionNames.get(i), Long.valueOf(4L * i));
	}
}
