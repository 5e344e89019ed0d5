package firmware;

/**
 * One partition of the image: header fields read from its .a7h file, its raw bytes, and its start
 * and end offsets. A stub carries only a name.
 */
public final class FirmwarePartition {

    /**
     * The name of the partition
     */
    public String name;
    /**
     * The CRC32 Checksum
     */
    public int crc32;
    /**
     * The Major version
     */
    public short majorVersion;
    /**
     * The Minor version
     */
    public short minorVersion;
    /**
     * The build day
     */
    public byte buildDay;
    /**
     * The build month
     */
    public byte buildMonth;
    /**
     * The build year
     */
    public short buildYear;
    /**
     * The original length of the partition
     */
    public int length;
    /**
     * The memory address
     */
    public int memAddress;
    /**
     * The partition flag
     */
    public byte flag;
    /**
     * Reserved
     */
    public byte reserved;
    /**
     * The partition magic
     */
    public int magic;
    /**
     * The raw partition data
     */
    private byte[] data;
    /**
     * If the data is compressed
     */
    public boolean compressed;
    /**
     * The start offset
     */
    public int start;
    /**
     * The end offset
     */
    public int end;
    /**
     * Set it to true, if the part only describes the partition, but not contains data.
     */
    public boolean stub = false;

    /**
     * Keeps the given array itself, not a copy. FirmwareCompiler passes -1 for start and end, and
     * the file size as length.
     */
    public FirmwarePartition(String name, int start, int end, int crc32, short majorversion, short minorversion, byte buildday, byte buildmonth, short buildyear, int length, int memaddr, byte flag, byte reserved, int magic, boolean compressed, byte[] data) {
        this.name = name;
        this.start = start;
        this.end = end;
        this.crc32 = crc32;
        this.majorVersion = majorversion;
        this.minorVersion = minorversion;
        this.buildDay = buildday;
        this.buildMonth = buildmonth;
        this.buildYear = buildyear;
        this.length = length;
        this.memAddress = memaddr;
        this.flag = flag;
        this.reserved = reserved;
        this.magic = magic;
        this.data = data;
        this.compressed = compressed;
    }

    /**
     * For a stub, data stays null and length stays 0. So getData yields an empty array and
     * paddedLength gives 2048.
     */
    public FirmwarePartition(String name) {
        this.name = name;
        stub = true;
    }


    /**
     * Calculates the padded length (incl. the header) to fit it to a 2K size.
     *
     * @return the paddedLength
     */
    public final int paddedLength() {
        int headerSize = 256;
        // Example: length 1000 gives 1256, padded to 2048; length 2000 gives 2256, padded to 4096.
        // The result is always a multiple of 2048 and above length + 256, so data placed after the
        // 256-byte header fits.
        int fullSize = length + headerSize;
        int padded = (2048 - (fullSize % 2048)) + fullSize;
        return padded;
    }

    /**
     * @return the data
     */
    public final byte[] getData() {
        // Never returns null. Otherwise it returns the stored array itself, so changes made
        // through it alter this partition.
        if (data == null) {
            return new byte[0];
        } else
            return data;
    }

    @Override
    public final String toString() {
        // The reserved field and the data bytes are not included.
        StringBuilder builder = new StringBuilder();
        builder.append("FirmwarePartition [name=");
        builder.append(name);
        builder.append(", crc32=");
        builder.append(crc32);
        builder.append(", majorversion=");
        builder.append(majorVersion);
        builder.append(", minorversion=");
        builder.append(minorVersion);
        builder.append(", buildday=");
        builder.append(buildDay);
        builder.append(", buildmonth=");
        builder.append(buildMonth);
        builder.append(", buildyear=");
        builder.append(buildYear);
        builder.append(", length=");
        builder.append(length);
        builder.append(", memaddr=");
        builder.append(memAddress);
        builder.append(", flag=");
        builder.append(flag);
        builder.append(", magic=");
        builder.append(magic);
        builder.append(", compressed=");
        builder.append(compressed);
        builder.append(", start=");
        builder.append(start);
        builder.append(", end=");
        builder.append(end);
        builder.append(", stub=");
        builder.append(stub);

        builder.append("]");
        return builder.toString();
    }
}
