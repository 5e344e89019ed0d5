package firmware;

import java.io.File;
import java.util.LinkedList;

/**
 * One image and the partitions read from it or to be written into it.
 */
public final class CompileJob {
	public File file;
	public LinkedList partitions = new LinkedList();
	public boolean success;

	public CompileJob(File file) {
		this.file = file;
	}

	public final void addPartition(FirmwarePartition partition) {
		partitions.add(partition);
	}
}
