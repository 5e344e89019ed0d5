/*
 * On a thread started by the constructor, writes each partition's payload of the job to
 * partitions/<name>.a7s beside the job file, the names A5FirmwareCompiler reads back. A failure is
 * reported with ErrorCode.OTHER and stops the remaining partitions.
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
public final class PartitionExporter extends FirmwareWorker {

	private CompileJob firmware;

	public PartitionExporter(final CompileJob firmware) {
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
				// mkdirs creates the parent directories but also a directory at the file's own
				// path, which delete then removes; delete also clears an existing older file, so
				// "rw" writes into an empty file.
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
