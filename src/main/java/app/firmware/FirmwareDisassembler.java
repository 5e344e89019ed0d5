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
import util.AppUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.Properties;

/**
 * Worker thread that will rip one firmware file and automatically fill
 * the provided {@link CompileJob} object with reusable data!
 */
public final class FirmwareDisassembler extends FirmwareWorker {

	private CompileJob firmware;

	public FirmwareDisassembler(final CompileJob firmware) {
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
			for (c = 0; (c < FirmwareTemplates.sectionNames.size()); c++) {

				System.out.println(" --- SECTION " + c + "---");

				// retrieve the start address of the section
				data.a(0L + (Long) FirmwareTemplates.sectionAddresses.get(FirmwareTemplates.sectionNames.get(c)));
				// read the section header address
				final int sectionStart = data.readInt();

				// retrieve the end address of the section
				data.a(128L + (Long) FirmwareTemplates.sectionAddresses.get(FirmwareTemplates.sectionNames.get(c)));
				// read the section end address
				final int sectionEnd = data.readInt();

				System.out.println("START: " + String.format("%06X", sectionStart) + "   END: "
						+ String.format("%06X", sectionEnd));
				int sectionLength = sectionEnd - sectionStart;

				if (sectionLength <= 0) {
					throw new FormatException("Partition length smaller than or equals zero! [" + sectionLength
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
				System.out.println("HEX DUMP:" + Integer.toHexString(crc32));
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

				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", sectionStart));
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", sectionEnd));
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", crc32));
				AppController.getLogger().log(LogLevel.DEBUG, fwmajor + "." + fwminor);
				AppController.getLogger().log(LogLevel.DEBUG,
						fwday + "." + String.format("%02d", fwmonth) + "." + fwyear);
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", sectionLength));
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", memaddr));
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", flag1));
				AppController.getLogger().log(LogLevel.DEBUG, String.format("%08X", magic));

				this.firmware.addPartition(new FirmwarePartition((String) FirmwareTemplates.sectionNames.get(c),
						sectionStart, sectionEnd, crc32, fwmajor, fwminor, fwday, fwmonth, fwyear, sectionLength,
						memaddr, flag1, (byte) 0, magic, false, section));

				Properties partitionProps = new Properties();
				File partitionHeader = new File(firmwareFile.getParent() + Constants.separator + "partitions",
						FirmwareTemplates.sectionNames.get(c) + ".a7h");

				partitionHeader.getParentFile().mkdirs();
				partitionHeader.delete();

				// write header file
				OutputStream fw = new FileOutputStream(partitionHeader);
				partitionProps.setProperty("majorversion", String.valueOf(fwmajor));
				partitionProps.setProperty("minorversion", String.valueOf(fwminor));
				partitionProps.setProperty("loadaddress", String.format("%08X", memaddr));
				partitionProps.setProperty("flag", String.format("%08X", flag1));
				partitionProps.setProperty("sectionmagic", String.format("%08X", magic));
				partitionProps.store(fw, "Ambarella Firmware Toolbox section header file. Do not edit!");
				fw.close();

			}

			data.a.close();

			// extended header: the 1792 bytes behind the first 256 bytes of the firmware
			File extHeaderFile = new File(firmwareFile.getParent() + Constants.separator + "partitions", "HEADER.a7s");
			extHeaderFile.mkdirs();
			extHeaderFile.delete();
			RandomAccessFile partition = new RandomAccessFile(extHeaderFile, "rw");
			RandomAccessFile source = new RandomAccessFile(firmwareFile, "r");

			byte[] extendedHeader = new byte[(256 * 7)];
			source.seek(256);
			source.read(extendedHeader);
			partition.write(extendedHeader);

			source.close();
			partition.close();

			this.firmware.success = true;

		} catch (Exception e) {
			AppUtils.reportError(e, "Error during disassembling, invalid firmware?", ErrorCode.DIRTYFIRMWARE);
			this.firmware.success = false;
		}

	}
}
