package app.firmware;

import com.mindprod.ledatastream.LERandomAccessFile;
import de.intarsys.tools.randomaccess.b_2;
import errors.ErrorCode;
import errors.FormatException;
import eu.pmc.dc.a7tool.AppController;
import eu.pmc.dc.a7tool.Constants;
import eu.pmc.dc.a7tool.LogLevel;
import firmware.CompileJob;
import firmware.FirmwarePartition;
import tables.FirmwareTemplates;
import tables.PartitionTemplates;
import util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Worker thread that will rip one firmware file and automatically fill
 * the provided {@link CompileJob} object with reusable data!
 */
public final class HeaderExtractor extends FirmwareWorker {

	private CompileJob firmware;

	public HeaderExtractor(final CompileJob firmware) {
		super(firmware.file);
		this.firmware = firmware;
		thread.start();
	}

	/**
	 * wait for the worker to finish, then return the data object
	 */
	public final CompileJob awaitResult() {
		try {
			thread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return firmware;

	}

	@Override
	public final void run() {
		try {

			int c;

			// init
			LERandomAccessFile data = new LERandomAccessFile(firmwareFile, "r");

			// iterate through the partitions
			for (c = 0; (c < PartitionTemplates.sectionNames.size()); c++) {

				AppController.getLogger().log(LogLevel.DEBUG, " - - -  SECTION " + c + " - - - ");

				// retrieve the start address of the section
				data.a(0L + (Long) PartitionTemplates.sectionAddresses.get(PartitionTemplates.sectionNames.get(c)));
				// read the section header address
				final int sectionStart = data.readInt();

				// retrieve the end address of the section
				data.a(0L + (Long) PartitionTemplates.sectionAddresses.get(PartitionTemplates.sectionNames.get(c))
						+ 4L);
				// read the section end address
				final int sectionEnd = data.readInt();

				int sectionLength = sectionEnd - sectionStart;

				if (sectionLength <= 0) {
					throw new FormatException("Partition length equals or is smaller than zero! [" + sectionLength
							+ "]");
				}

				byte[] header = new byte[256];
				byte[] section = new byte[sectionLength - 256];

				// position the filestream at partition start
				data.a(sectionStart);
				// read the partition header
				data.a(header);

				// skip the header
				data.a(sectionStart + 256);
				// read the actual partition payload
				data.a(section);

				// update the length information
				sectionLength = section.length;

				b_2 hdr = new b_2(header);

				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("crc32")).longValue());
				final int crc32 = hdr.a();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("majorversion")).longValue());
				final short fwmajor = hdr.a_4();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("minorversion")).longValue());
				final short fwminor = hdr.a_4();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("dateyear")).longValue());
				final short fwyear = hdr.a_4();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("datemonth")).longValue());
				final byte fwmonth = hdr.a_5();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("dateday")).longValue());
				final byte fwday = hdr.a_5();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("memaddr")).longValue());
				final int memaddr = hdr.a();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("flag")).longValue());
				final byte flag1 = hdr.a_5();
				hdr.a(((Integer) FirmwareTemplates.headerOffsets.get("magic")).longValue());
				final int magic = hdr.a();

				// rewind the source, then check the payload for the 2-byte magic
				data.a(0L);
				short compmagic = (short) (((section[1] & 0xFF) << 8) | (section[0] & 0xFF));
				boolean isCompressed = false;

				// gzip magic (1F 8B)?
				if (compmagic == (short) 0x8b1f)
					isCompressed = true;

				AppController.getLogger().log(LogLevel.DEBUG, "start:" + String.format("%08X", sectionStart));
				AppController.getLogger().log(LogLevel.DEBUG, "end:" + String.format("%08X", sectionEnd));
				AppController.getLogger().log(LogLevel.DEBUG, "crc:" + String.format("%08X", crc32));
				AppController.getLogger().log(LogLevel.DEBUG, "v:" + fwmajor + "." + fwminor);
				AppController.getLogger().log(LogLevel.DEBUG,
						"date:" + fwday + "." + String.format("%02d", fwmonth) + "." + fwyear);
				AppController.getLogger().log(LogLevel.DEBUG, "len:" + String.format("%08X", sectionLength));
				AppController.getLogger().log(LogLevel.DEBUG, "memaddr:" + String.format("%08X", memaddr));
				AppController.getLogger().log(LogLevel.DEBUG, "flag:" + String.format("%08X", flag1));
				AppController.getLogger().log(LogLevel.DEBUG, "magic" + String.format("%08X", magic));
				AppController.getLogger().log(LogLevel.DEBUG, "c:" + isCompressed);

				this.firmware.addPartition(new FirmwarePartition((String) PartitionTemplates.sectionNames.get(c),
						sectionStart, sectionEnd, crc32, fwmajor, fwminor, fwday, fwmonth, fwyear, sectionLength,
						memaddr, flag1, (byte) 0, magic, isCompressed, section));

				Properties partitionProps = new Properties();
				File partitionHeader = new File(firmwareFile.getParent() + Constants.separator + "partitions",
						PartitionTemplates.sectionNames.get(c) + ".a7h");

				partitionHeader.getParentFile().mkdirs();
				partitionHeader.delete();

				// write header file
				OutputStream fw = new FileOutputStream(partitionHeader);
				partitionProps.setProperty("majorversion", String.valueOf(fwmajor));
				partitionProps.setProperty("minorversion", String.valueOf(fwminor));
				partitionProps.setProperty("loadaddress", String.format("%08X", memaddr));
				partitionProps.setProperty("flag", String.format("%08X", flag1));
				partitionProps.setProperty("sectionmagic", String.format("%08X", magic));
				partitionProps.setProperty("compressed", Boolean.toString(isCompressed));
				partitionProps.store(fw, "Ambarella Firmware Toolbox section header file. Do not edit!");
				fw.close();

				firmware.success = true;
			}

			data.a.close();

		} catch (Exception e) {
			AppUtils.reportError(e, "Error during disassembling, invalid firmware?", ErrorCode.DIRTYFIRMWARE);
			firmware.success = false;
		}

	}
}
