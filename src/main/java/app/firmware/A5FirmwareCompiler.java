/*
 * Builds a5firmware.bin next to the job file from the .a7s payloads and .a7h property files in the
 * sibling partitions directory. run calls loadPartitions, writeHeader, writePartitions and
 * writeImage in that order. The first fills partitions, the next two append byte arrays to chunks
 * in image order, and writeImage concatenates chunks. The section table in the 2048-byte header is
 * computed from partitions, so loading must come first.
 */
package app.firmware;

import de.intarsys.tools.randomaccess.b_2;
import errors.ErrorCode;
import errors.NotFoundException;
import eu.pmc.dc.a7tool.AppController;
import eu.pmc.dc.a7tool.Constants;
import eu.pmc.dc.a7tool.LogLevel;
import firmware.CompileJob;
import firmware.FirmwarePartition;
import tables.FirmwareTemplates;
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

/**
 * Compiles an Ambarella Firmware file, from a loose pool of section files that
 * are enriched with header files.
 */
public final class A5FirmwareCompiler extends FirmwareWorker {

	private LinkedList partitions = new LinkedList<FirmwarePartition>();
	private Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
	/**
	 * Image pieces in output order: the header buffer first, then one padded buffer per partition.
	 */
	private LinkedList chunks = new LinkedList<byte[]>();

	public A5FirmwareCompiler(final CompileJob job) {
		super(job.file);
		// The whole compile runs on the calling thread inside the constructor; no worker thread is
		// started here.
		this.run();
	}

	@Override
	public final void run() {

		try {

			if (!loadPartitions(new File(firmwareFile.getParent() + Constants.separator + "partitions"))) {
				throw new NotFoundException("Partition files not found!");
			}

			writeHeader();

			writePartitions();

			writeImage();

			AppController.getLogger().log(LogLevel.INFO, "A5 FWCompiler thread finished!");
		} catch (Exception e) {
			// Any failure, including the missing-partition NotFoundException, is only reported
			// with COMPILERFAIL, and the later steps are skipped.
			AppUtils.reportError(e, "Compiler failure", ErrorCode.COMPILERFAIL);
		}

	}

	/**
	 * Loads the section files and their headers
	 * 
	 * @throws IOException
	 */
	private boolean loadPartitions(final File dir) throws IOException {

		for (int c = 0; c < FirmwareTemplates.sectionNames.size(); c++) {

			File section = new File(dir.getAbsolutePath(), FirmwareTemplates.sectionNames.get(c) + ".a7s");

			if (!section.exists()) {
				// A missing payload aborts the load, and partitions already added for earlier
				// sections stay in the list; a missing .a7h instead makes FileInputStream throw.
				return false;
			}

			RandomAccessFile partitionData = new RandomAccessFile(section, "r");
			byte[] partition = new byte[(int) partitionData.length()];
			partitionData.seek(0);
			partitionData.read(partition);
			partitionData.close();

			Properties partitionProps = new Properties();
			InputStream partitionHeader = new FileInputStream(new File(dir.getAbsolutePath(),
					FirmwareTemplates.sectionNames.get(c) + ".a7h"));
			partitionProps.load(partitionHeader);
			partitionHeader.close();

			// the flag is stored as a hex string
			byte flag = (byte) Integer.parseInt(partitionProps.getProperty("flag"), 16);
			// Versions are decimal and must fit a short, as FirmwareDisassembler writes them with
			// String.valueOf; for example "40000" throws NumberFormatException.
			short fwmajor = new Short(partitionProps.getProperty("majorversion"));
			short fwminor = new Short(partitionProps.getProperty("minorversion"));

			// Parsed as long and then narrowed so that addresses with the top bit set survive:
			// "C0000000" becomes 0xC0000000 (negative as int), where Integer.parseInt would throw.
			int memaddr = (int) Long.parseLong(partitionProps.getProperty("loadaddress"), 16);
			int sectionMagic = (int) Long.parseLong(partitionProps.getProperty("sectionmagic"), 16);

			Checksum hash = new CRC32();
			hash.update(partition, 0, partition.length);
			// The CRC covers only the payload bytes, not the 256-byte header, and the narrowing
			// keeps all 32 bits.
			int crc32 = (int) hash.getValue();

			System.out.println(calendar.get(Calendar.DAY_OF_MONTH) + "D " + (calendar.get(Calendar.MONTH) + 1)
					+ "M " + calendar.get(Calendar.YEAR) + "Y");

			// Start and end are -1 because positions are only fixed when writeHeader lays out the
			// image. The date is the calendar date at construction, with +1 because Calendar
			// months are zero-based. compressed is always false here.
			partitions.add(new FirmwarePartition((String) FirmwareTemplates.sectionNames.get(c), -1, -1, crc32, fwmajor,
					fwminor, (byte) calendar.get(Calendar.DAY_OF_MONTH), (byte) (calendar.get(Calendar.MONTH) + 1),
					(short) calendar.get(Calendar.YEAR), partition.length, memaddr, flag, (byte) 0,
					sectionMagic, false, partition));
		}

		for (Iterator iterator = partitions.iterator(); iterator.hasNext();) {
			FirmwarePartition c = (FirmwarePartition) iterator.next();
			AppController.getLogger().log(LogLevel.DEBUG, " --- " + c.name + " --- ");
			AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", c.crc32));
			AppController.getLogger().log(LogLevel.DEBUG, c.majorVersion + "." + c.minorVersion);
			AppController.getLogger().log(LogLevel.DEBUG, c.buildDay + "." + String.format("%02d", c.buildMonth) + "." + c.buildYear);
			AppController.getLogger().log(LogLevel.DEBUG, "" + c.paddedLength());
			AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", c.memAddress));
			AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", c.flag));
			AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", c.magic));
		}

		return true;

	}

	private void writeHeader() throws IOException {

		byte[] headerBuffer = new byte[256 * 8];
		int offset;

		b_2 header = new b_2(headerBuffer);
		for (int c = 0; c < FirmwareTemplates.sectionNames.size(); c++) {
			header.a(0L + (Long) FirmwareTemplates.sectionAddresses.get(FirmwareTemplates.sectionNames.get(c)));
			System.out.println(header.a_3);
			offset = 0;
			// Section c begins after the 2048-byte header and every earlier padded partition; for
			// example, with padded lengths 4096 and 8192 for sections 0 and 1, section 2 starts at
			// 2048 + 4096 + 8192 = 14336.
			for (int n = 0; n < c; n++) {
				offset += ((FirmwarePartition) partitions.get(n)).paddedLength();
			}
			offset += 256 * 8;
			header.b(offset);
			header.a(128L + (Long) FirmwareTemplates.sectionAddresses.get(FirmwareTemplates.sectionNames.get(c)));
			// The value at the table address plus 128 is start + payload length + 256, which is
			// the end of header and payload without padding. FirmwareDisassembler reads start and
			// end from these same two positions and takes end minus start minus 256 as the payload
			// size.
			header.b(offset + ((FirmwarePartition) partitions.get(c)).length + 256);
		}

		header.a(256L);

		RandomAccessFile extendedHeader = new RandomAccessFile(new File(firmwareFile.getParent()
				+ Constants.separator + "partitions", "HEADER.a7s"), "r");

		// These 1792 bytes are what FirmwareDisassembler copied from offset 256 of the source
		// image; with the 256 bytes before them they fill the 2048-byte header.
		byte[] data = new byte[(256 * 7)];
		extendedHeader.read(data);
		extendedHeader.close();

		header.a_3(data, data.length);

		chunks.add(headerBuffer);

	}

	private void writePartitions() throws IOException {

		for (Iterator iterator = partitions.iterator(); iterator.hasNext();) {
			FirmwarePartition partition = (FirmwarePartition) iterator.next();

			// Each buffer is exactly paddedLength long, which keeps the image in step with the
			// offsets writeHeader computed; bytes past header and payload stay zero because Java
			// zero-fills new arrays.
			byte[] partitionBuffer = new byte[partition.paddedLength()];
			b_2 hdr = new b_2(partitionBuffer);

			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("crc32")).longValue());
			hdr.b(partition.crc32);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("majorversion")).longValue());
			hdr.a(partition.majorVersion);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("minorversion")).longValue());
			hdr.a(partition.minorVersion);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("dateday")).longValue());
			hdr.a(partition.buildDay);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("datemonth")).longValue());
			hdr.a(partition.buildMonth);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("dateyear")).longValue());
			hdr.a(partition.buildYear);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("length")).longValue());
			hdr.b(partition.getData().length);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("memaddr")).longValue());
			hdr.b(partition.memAddress);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("flag")).longValue());
			hdr.a(partition.flag);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("magic")).longValue());
			hdr.b(partition.magic);
			hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("flag2")).longValue());
			hdr.a((byte) 1);
			// payload starts behind the 256 byte header
			hdr.a(256L);
			byte[] data = partition.getData();
			hdr.a_3(data, data.length);

			chunks.add(partitionBuffer);
		}

	}

	private void writeImage() throws IOException {

		File outputFile = new File(firmwareFile.getParent(), "a5firmware.bin");
		// Deleting first matters because "rw" does not truncate: an older, longer file would
		// otherwise keep stale bytes after the new image.
		outputFile.delete();
		RandomAccessFile firmware = new RandomAccessFile(outputFile, "rw");
		for (Iterator iterator = chunks.iterator(); iterator.hasNext();)
			firmware.write((byte[]) iterator.next());

		firmware.close();

	}
}
