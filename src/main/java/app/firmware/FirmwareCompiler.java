/*
 * Builds a firmware image from per-section files in a "partitions" directory next to firmwareFile.
 * For each section name, in PartitionTemplates order, it reads the raw .a7s bytes and the .a7h
 * properties, computes a CRC32 and wraps them in a FirmwarePartition. buildHeader turns the loaded
 * list into a 2048-byte table of start and end offsets. buildPartitions turns each partition into
 * a block whose size is a multiple of 2048, with a 256-byte header. Both append to buildBlocks,
 * which writeImage concatenates, header first, into a2firmware.bin; the steps must run in this
 * order because the offsets depend on every loaded partition's length.
 */
package app.firmware;

import eu.pmc.dc.a7tool.AppController;
import eu.pmc.dc.a7tool.Constants;
import eu.pmc.dc.a7tool.LogLevel;

import de.intarsys.tools.randomaccess.b_2;
import errors.ErrorCode;
import errors.NotFoundException;
import firmware.CompileJob;
import firmware.FirmwarePartition;
import tables.FirmwareTemplates;
import tables.PartitionTemplates;
import util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.TimeZone;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

public final class FirmwareCompiler extends FirmwareWorker {
	/**
	 * Loaded partitions in sectionNames order; buildHeader reads them by the same index it uses
	 * for the section names, so the two lists must stay aligned.
	 */
	private LinkedList partitions;
	private Calendar calendar;
	/**
	 * Byte arrays in output order: the header first, then one block per partition.
	 */
	private LinkedList buildBlocks;

	public FirmwareCompiler(CompileJob job) {
		super(job.file);
		partitions = new LinkedList();
		calendar = Calendar.getInstance(TimeZone.getDefault());
		buildBlocks = new LinkedList();
		// The whole build runs inside the constructor on the calling thread. Exceptions are
		// reported through AppUtils.reportError and do not reach the caller.
		run();
	}

	@Override
	public final void run() {
		// A false return means some .a7s file is absent; the resulting exception goes to
		// reportError and no image is written.
		try {
			if (!loadPartitions(new File(firmwareFile.getParent() + Constants.separator
					+ "partitions")))
				throw new NotFoundException("Partition files not found!");
			buildHeader();
			buildPartitions();
			writeImage();
			AppController.getLogger().log(LogLevel.INFO,
					"A2 FWCompiler thread finished!");
		} catch (Exception e) {
			AppUtils.reportError(e,
					"Compiler failure",
					ErrorCode.COMPILERFAIL);
		}
	}

	/**
	 * Returns false as soon as one section's .a7s file is absent, leaving the partitions loaded so
	 * far in the list; a missing .a7h file instead throws FileNotFoundException from
	 * FileInputStream.
	 */
	private boolean loadPartitions(File partitionDir) throws IOException {
		for (int i = 0; i < PartitionTemplates.sectionNames.size(); i++) {
			File partitionFile = new File(partitionDir.getAbsolutePath(),
					PartitionTemplates.sectionNames.get(i) + ".a7s");
			if (!partitionFile.exists())
				return false;
			// PRI and DSP are passed through a temporary file before loading
			if (((String) PartitionTemplates.sectionNames.get(i)).equals("PRI")
					|| ((String) PartitionTemplates.sectionNames.get(i))
							.equals("DSP")) {
				// The copy is moved back over the .a7s file, so the bytes read, checksummed and
				// embedded below are the file's own.
				AppUtils.copy(partitionFile,
						new File(partitionFile.getAbsolutePath() + ".tmp"));
				AppUtils.move(new File(partitionFile.getAbsolutePath() + ".tmp"),
						partitionFile);
			}
			RandomAccessFile raf = new RandomAccessFile(partitionFile, "r");
			byte data[] = new byte[(int) raf.length()];
			raf.seek(0L);
			raf.read(data);
			raf.close();
			Properties parameter = new Properties();
			InputStream input = new FileInputStream(new File(
					partitionDir.getAbsolutePath(),
					PartitionTemplates.sectionNames.get(i) + ".a7h"));
			parameter.load(input);
			input.close();
			// Stored as hex, as the extractor writes it. A missing key throws
			// NumberFormatException and aborts the build.
			byte flag = (byte) Integer.parseInt(parameter.getProperty("flag"), 16);
			// The versions are parsed as decimal, unlike the hex fields around them.
			short majorversion = Short.valueOf(parameter
					.getProperty("majorversion"));
			short minorversion = Short.valueOf(parameter
					.getProperty("minorversion"));
			// Parsed as long and then narrowed so that hex values above 7FFFFFFF still fit:
			// "80000000" becomes 2147483648, then the int -2147483648. The flag is narrowed the
			// same way to a byte, so "FF" gives -1.
			int memaddr = (int) Long.parseLong(
					parameter.getProperty("loadaddress"), 16);
			int magic = (int) Long.parseLong(parameter
					.getProperty("sectionmagic"), 16);
			boolean compressed = Boolean.parseBoolean(parameter
					.getProperty("compressed"));
			Checksum checksum = new CRC32();
			checksum.update(data, 0, data.length);
			// getValue holds the unsigned 32-bit CRC in a long; the cast keeps its bit pattern as
			// an int.
			int crc = (int) checksum.getValue();
			// MONTH counts from 0, hence the + 1. Every partition gets the date of the calendar
			// taken at construction.
			partitions.add(new FirmwarePartition(
					(String) PartitionTemplates.sectionNames.get(i), -1, -1,
					crc, majorversion, minorversion, (byte) calendar.get(Calendar.DAY_OF_MONTH),
					(byte) (calendar.get(Calendar.MONTH) + 1),
					(short) calendar.get(Calendar.YEAR), data.length,
					memaddr, flag, (byte) 0, magic, compressed, data));
		}

		// Debug dump of each loaded partition; it has no effect on the image.
		for (Iterator iterator = partitions.iterator(); iterator.hasNext();) {
			FirmwarePartition p = (FirmwarePartition) iterator.next();
			AppController.getLogger().log(LogLevel.DEBUG,
					" --- " + p.name + " --- ");
			AppController.getLogger().log(LogLevel.DEBUG,
					String.format("%08X", p.crc32));
			AppController.getLogger().log(LogLevel.DEBUG,
					p.majorVersion + "." + p.minorVersion);
			AppController.getLogger().log(LogLevel.DEBUG,
					p.buildDay + "." + String.format("%02d", p.buildMonth) + "."
							+ p.buildYear);
			AppController.getLogger().log(LogLevel.DEBUG,
					String.valueOf(p.paddedLength()));
			AppController.getLogger().log(LogLevel.DEBUG,
					String.format("%08X", p.memAddress));
			AppController.getLogger().log(LogLevel.DEBUG,
					String.format("%08X", p.flag));
			AppController.getLogger().log(LogLevel.DEBUG,
					String.format("%08X", p.magic));
		}

		return true;
	}

	/**
	 * For section i the start value is 2048 plus the padded lengths of partitions 0 to i-1, and
	 * the end value is start + length + 256, which leaves out the padding. For example, a first
	 * partition of 1000 bytes has start 2048, end 3304 and paddedLength 2048, so the second starts
	 * at 4096. Each pair goes with the section's entry in sectionAddresses, the end value four
	 * beyond the start.
	 */
	private void buildHeader() throws IOException {
		byte header[] = new byte[2048];
		b_2 stream = new b_2(header);
		// Write start and end offset of every partition into the header table
		for (int i = 0; i < PartitionTemplates.sectionNames.size(); i++) {
			stream
					.a(0L
							+ ((Long) PartitionTemplates.sectionAddresses
									.get(PartitionTemplates.sectionNames.get(i)))
									.longValue());
			System.out.println(stream.a_3);
			int offset = 0;
			for (int e = 0; e < i; e++)
				offset += ((FirmwarePartition) partitions.get(e))
						.paddedLength();
			int poffset = 2048 + offset;
			stream.b(poffset);
			stream
					.a((0L + ((Long) PartitionTemplates.sectionAddresses
							.get(PartitionTemplates.sectionNames.get(i)))
							.longValue()) + 4L);
			stream.b(poffset + ((FirmwarePartition) partitions.get(i)).length
					+ 256);
		}

		// The fixed values 56, 208 and 1792 precede the four-byte magic, the 192-byte template and
		// the trailer, all of which have to fit in the 2048-byte header array.
		stream.a(56L);
		stream.a_3(PartitionTemplates.headerMagic,
				PartitionTemplates.headerMagic.length);
		stream.a(208L);
		stream.a_3(PartitionTemplates.headerTemplate,
				PartitionTemplates.headerTemplate.length);
		stream.a(1792L);
		stream.a_3(Constants.headerTrailer, Constants.headerTrailer.length);
		// Added before any partition block so the header leads the image.
		buildBlocks.add(header);
	}

	/**
	 * Each block is a new zero-filled array of paddedLength bytes, so any header field that is not
	 * set and the tail after the data stay zero. Field positions come from
	 * FirmwareTemplates.headerOffsets; a missing key there makes the unboxing throw
	 * NullPointerException.
	 */
	private void buildPartitions() throws IOException {
		for (Iterator iterator = partitions.iterator(); iterator.hasNext();) {
			FirmwarePartition partition = (FirmwarePartition) iterator.next();
			byte partitionBlock[] = new byte[partition.paddedLength()];
			b_2 stream1 = new b_2(partitionBlock);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets.get("crc32"))
					.intValue());
			stream1.b(partition.crc32);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets
					.get("majorversion")).intValue());
			stream1.a(partition.majorVersion);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets
					.get("minorversion")).intValue());
			stream1.a(partition.minorVersion);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets
					.get("dateday")).intValue());
			stream1.a(partition.buildDay);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets
					.get("datemonth")).intValue());
			stream1.a(partition.buildMonth);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets
					.get("dateyear")).intValue());
			stream1.a(partition.buildYear);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets.get("length"))
					.intValue());
			// getData returns an empty array for null data, so a stub writes 0 here rather than
			// failing.
			stream1.b(partition.getData().length);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets.get("memaddr"))
					.intValue());
			stream1.b(partition.memAddress);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets.get("flag"))
					.intValue());
			stream1.a(partition.flag);
			stream1.a(((Integer) FirmwareTemplates.headerOffsets.get("magic"))
					.intValue());
			stream1.b(partition.magic);
			// Partition data follows the 256 byte header
			stream1.a(256L);
			stream1.a_3(partition.getData(), partition.getData().length);
			buildBlocks.add(partitionBlock);
		}

	}

	/**
	 * The old file is deleted first because a RandomAccessFile opened in "rw" mode does not shrink
	 * an existing file, so a longer earlier image would leave stale bytes at the end. The result
	 * is 2048 bytes plus the sum of every padded partition length.
	 */
	private void writeImage() throws IOException {
		File outputFile = new File(firmwareFile.getParent(), "a2firmware.bin");
		outputFile.delete();
		RandomAccessFile raf = new RandomAccessFile(outputFile, "rw");
		for (Iterator iterator = buildBlocks.iterator(); iterator.hasNext();)
			raf.write((byte[]) iterator.next());
		raf.close();
	}
}
