/*
 * Chooses a job from the two command-line arguments and runs it on the image path, made absolute.
 * It also serves as the shared logger, which prints the level and the message to standard output.
 * The split commands call awaitResult on the first worker and start and join the writing worker
 * only if job.success is set; a5-compile finishes inside its compiler's constructor.
 */
package eu.pmc.dc.a7tool;

import app.firmware.A5FirmwareCompiler;
import app.firmware.FirmwareCompiler;
import app.firmware.FirmwareDisassembler;
import app.firmware.HeaderExtractor;
import app.firmware.PartitionExporter;
import app.firmware.PartitionWriter;
import firmware.CompileJob;

import java.io.File;

/**
 * The program's start: runs one job over the image named on the command line, and logs.
 */
public final class AppController {

	private static final AppController logger = new AppController();

	public static AppController getLogger() {
		return logger;
	}

	public final void log(LogLevel level, String message) {
		System.out.println(level + ": " + message);
	}

	public static void main(String[] args) throws InterruptedException {
		// Any argument count other than two gives an empty command, which falls through to the
		// usage line.
		String command = args.length == 2 ? args[0] : "";
		CompileJob job = new CompileJob(new File(args.length == 2 ? args[1] : "").getAbsoluteFile());
		switch (command) {
		case "a2-extract":
			new HeaderExtractor(job).awaitResult();
			if (job.success)
				new PartitionExporter(job).thread.join();
			break;
		case "a2-compile":
			new FirmwareCompiler(job);
			break;
		case "a5-disassemble":
			new FirmwareDisassembler(job).awaitResult();
			if (job.success)
				new PartitionWriter(job).thread.join();
			break;
		case "a5-compile":
			new A5FirmwareCompiler(job);
			break;
		default:
			System.out.println("usage: java -jar program.jar a2-extract|a2-compile|a5-disassemble|a5-compile FILE");
		}
	}
}
