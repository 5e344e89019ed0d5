/*
 * Writes each partition's payload of the job to partitions/<name>.a7s next to the job file, on a
 * thread started by the constructor. Any exception is reported with ErrorCode.OTHER and skips the
 * partitions not yet written.
 */
package app.firmware;

import errors.ErrorCode;
import eu.pmc.dc.a7tool.Constants;
import firmware.CompileJob;
import firmware.FirmwarePartition;
import util.AppUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.LinkedList;

/**
 * Writes every partition of the job into its own section file.
 */
public final class PartitionWriter extends FirmwareWorker {

	private CompileJob firmware;

	public PartitionWriter(final CompileJob firmware) {
		super(firmware.file);
		this.firmware = firmware;
		thread.start();
	}

	@Override
	public final void run() {
		try {

			for (FirmwarePartition section : (LinkedList<FirmwarePartition>) firmware.partitions) {

				File partitionStream = new File(firmwareFile.getParent() + Constants.separator + "partitions",
						section.name + ".a7s");
				// mkdirs also makes a directory at the file path itself; delete removes that empty
				// directory or a previous file, leaving the parent directories and an empty path
				// for the write.
				partitionStream.mkdirs();
				partitionStream.delete();

				RandomAccessFile partition = new RandomAccessFile(partitionStream, "rw");
				try {
					partition.write(section.getData());

					System.out.println(section.toString());
				} finally {
					partition.close();
				}

				if (section.compressed) {
					AppUtils.copy(partitionStream, new File(partitionStream.getAbsolutePath() + ".tmp"));
					AppUtils.move(new File(partitionStream.getAbsolutePath() + ".tmp"), partitionStream);
				}

			}

		} catch (Exception e) {
			AppUtils.reportError(e, "Export failed!", ErrorCode.OTHER);
		}

	}

}
