/*
 * Maps each header field name to its byte offset in a partition's 256-byte header; the compiler
 * seeks to each offset before writing that field.
 */
package tables;

import java.util.LinkedHashMap;

/**
 * Offsets of the fields in each partition's 256-byte header.
 */
public final class HeaderOffsetMap extends LinkedHashMap {

	public HeaderOffsetMap() {
		put("crc32", Integer.valueOf(0));
		// The minor version comes before the major, each a two-byte short.
		put("minorversion", Integer.valueOf(4));
		put("majorversion", Integer.valueOf(6));
		put("dateday", Integer.valueOf(8));
		put("datemonth", Integer.valueOf(9));
		put("dateyear", Integer.valueOf(10));
		put("length", Integer.valueOf(12));
		put("memaddr", Integer.valueOf(16));
		put("flag", Integer.valueOf(20));
		put("magic", Integer.valueOf(24));
		put("flag2", Integer.valueOf(28));
	}
}
