package app.firmware;

import java.io.File;

/**
 * A worker over one image file. The extractors and writers start thread; the compilers call run().
 */
public abstract class FirmwareWorker implements Runnable {
	protected File firmwareFile;
	public final Thread thread = new Thread(this);

	public FirmwareWorker(File firmwareFile) {
		this.firmwareFile = firmwareFile;
	}
}
