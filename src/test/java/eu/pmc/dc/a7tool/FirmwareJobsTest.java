/*
 * Drives AppController.main end to end in a temporary folder and checks what it prints and the
 * files it leaves. Each round-trip test writes random section files and property headers, compiles
 * an image, copies it to a second folder and splits it there. It then checks that every section
 * and header value came back, compiles again and requires a byte-identical image. The other tests
 * feed in a missing section, a missing HEADER.a7s, a non-image file and bad commands, and look for
 * error codes or the usage text.
 */
package eu.pmc.dc.a7tool;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tables.FirmwareTemplates;
import tables.PartitionTemplates;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.zip.GZIPOutputStream;

/**
 * Runs the four jobs through the program's start on partition files written here.
 */
class FirmwareJobsTest {

	@TempDir
	File dir;

	/**
	 * The fixed seed gives the same section bytes on every run.
	 */
	private final Random random = new Random(7);

	/** Runs the program and returns what it printed on both streams. */
	private static String run(String... args) throws Exception {
		// Both streams go to one capture, so error reports and normal output can be searched
		// together; the finally block restores them even if main throws.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream capture = new PrintStream(printed, true);
		System.setOut(capture);
		System.setErr(capture);
		try {
			AppController.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return printed.toString();
	}

	private byte[] bytes(int length) {
		byte[] data = new byte[length];
		random.nextBytes(data);
		return data;
	}

	/** Writes NAME.a7s and NAME.a7h for each name into folder/partitions. */
	private void writeSections(File folder, List names, boolean a2) throws IOException {
		File partitions = new File(folder, "partitions");
		partitions.mkdirs();
		for (int i = 0; i < names.size(); i++) {
			String name = (String) names.get(i);
			// The lengths are 777, 1077, 1377 and so on, so each section has a different size and
			// each header offset differs.
			byte[] data = bytes(300 * i + 777);
			// Only for A2 is RFS stored gzip-compressed, which matches its compressed=true header.
			if (name.equals("RFS") && a2) {
				ByteArrayOutputStream gzip = new ByteArrayOutputStream();
				try (OutputStream out = new GZIPOutputStream(gzip)) {
					out.write(data);
				}
				data = gzip.toByteArray();
			}
			Files.write(new File(partitions, name + ".a7s").toPath(), data);
			Properties props = new Properties();
			props.setProperty("majorversion", "" + (i + 1));
			props.setProperty("minorversion", "" + (i + 20));
			// The addresses are C0000000, C0008000 and so on, all from 80000000 up, so the
			// compiler must parse them as long.
			props.setProperty("loadaddress", String.format("C%07X", i * 0x8000));
			// The first flag is two digits and the rest are eight, such as 00000091 for i=1.
			props.setProperty("flag", i == 0 ? "0A" : String.format("%08X", 0x90 + i));
			// The literal is a negative int, but %08X prints its 32 bits, as A324EB91 for i=1.
			props.setProperty("sectionmagic", String.format("%08X", 0xA324EB90 + i));
			if (a2)
				props.setProperty("compressed", "" + name.equals("RFS"));
			try (OutputStream out = new FileOutputStream(new File(partitions, name + ".a7h"))) {
				props.store(out, null);
			}
		}
	}

	private static Properties header(File file) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	/** Compiles folder's partitions, takes the image apart in a fresh folder and compiles that again. */
	private void assertRoundTrip(List names, String compile, String split, String image, String[] extra)
			throws Exception {
		File first = new File(dir, "first"), second = new File(dir, "second");
		second.mkdirs();
		// firmware.bin need not exist, because the compiler uses only its folder; the image is
		// written beside it.
		run(compile, new File(first, "firmware.bin").getPath());
		Files.copy(new File(first, image).toPath(), new File(second, "image.bin").toPath());
		// The split is expected to write its sections into second/partitions, which the loop below
		// reads.
		run(split, new File(second, "image.bin").getPath());

		for (Object name : names) {
			File given = new File(first, "partitions/" + name), back = new File(second, "partitions/" + name);
			assertArrayEquals(Files.readAllBytes(new File(given + ".a7s").toPath()),
					Files.readAllBytes(new File(back + ".a7s").toPath()), name + ".a7s");
			Properties in = header(new File(given + ".a7h")), out = header(new File(back + ".a7h"));
			for (String key : new String[]{"majorversion", "minorversion"})
				assertEquals(in.getProperty(key), out.getProperty(key), name + " " + key);
			// These are compared as numbers, since "0A" and "0000000A" are equal but differ as
			// text.
			for (String key : new String[]{"loadaddress", "flag", "sectionmagic"})
				assertEquals(Long.parseLong(in.getProperty(key), 16), Long.parseLong(out.getProperty(key), 16),
						name + " " + key);
			for (String key : extra)
				assertEquals(in.getProperty(key), out.getProperty(key), name + " " + key);
		}

		// Compiles from the extracted sections in second, so the new image lands there under the
		// same name.
		run(compile, new File(second, "image.bin").getPath());
		assertArrayEquals(Files.readAllBytes(new File(first, image).toPath()),
				Files.readAllBytes(new File(second, image).toPath()), "recompiled image");
	}

	@Test
	void a2CompileThenExtractGivesBackEverySection() throws Exception {
		writeSections(new File(dir, "first"), PartitionTemplates.sectionNames, true);
		assertRoundTrip(PartitionTemplates.sectionNames, "a2-compile", "a2-extract", "a2firmware.bin",
				new String[]{"compressed"});
		// Checks that the compressed flag survives for the gzip-compressed RFS section.
		assertEquals("true", header(new File(dir, "second/partitions/RFS.a7h")).getProperty("compressed"));
	}

	@Test
	void a5CompileThenDisassembleGivesBackEverySectionAndTheHeader() throws Exception {
		File first = new File(dir, "first");
		writeSections(first, FirmwareTemplates.sectionNames, false);
		// 1792 bytes is exactly what writeHeader reads to fill bytes 256 to 2047 of the image
		// header.
		Files.write(new File(first, "partitions/HEADER.a7s").toPath(), bytes(1792));
		assertRoundTrip(FirmwareTemplates.sectionNames, "a5-compile", "a5-disassemble", "a5firmware.bin",
				new String[0]);
		assertArrayEquals(Files.readAllBytes(new File(first, "partitions/HEADER.a7s").toPath()),
				Files.readAllBytes(new File(dir, "second/partitions/HEADER.a7s").toPath()));
	}

	@Test
	void compileWithAMissingPartitionFileReportsAndWritesNoImage() throws Exception {
		// All sections are written, then DSP.a7s is removed so that loading the partitions stops
		// early.
		writeSections(dir, FirmwareTemplates.sectionNames, true);
		new File(dir, "partitions/DSP.a7s").delete();
		String image = new File(dir, "firmware.bin").getPath();

		String printed = run("a2-compile", image);
		assertTrue(printed.contains("Partition files not found!") && printed.contains("COMPILERFAIL"), printed);
		assertFalse(new File(dir, "a2firmware.bin").exists());

		// A5 also fails while DSP.a7s is missing.
		assertTrue(run("a5-compile", image).contains("COMPILERFAIL"));
		// This restores every section but writes no HEADER.a7s, so a5-compile now fails when
		// writeHeader opens that file; the file-not-found message names the path.
		writeSections(dir, FirmwareTemplates.sectionNames, false);
		printed = run("a5-compile", image);
		assertTrue(printed.contains("HEADER.a7s") && printed.contains("COMPILERFAIL"), printed);
		assertFalse(new File(dir, "a5firmware.bin").exists());
	}

	@Test
	void takingApartAFileThatIsNoImageReportsAndWritesNoSection() throws Exception {
		File junk = new File(dir, "junk.bin");
		// Plain text that both split commands must reject as no image.
		Files.write(junk.toPath(), "this is a short text file, not an image".getBytes());
		for (String command : new String[]{"a2-extract", "a5-disassemble"})
			assertTrue(run(command, junk.getPath()).contains("DIRTYFIRMWARE"), command);
		// listFiles returns null when partitions was never created, hence the null check.
		File[] written = new File(dir, "partitions").listFiles((folder, name) -> name.endsWith(".a7s"));
		assertTrue(written == null || written.length == 0);
	}

	@Test
	void anUnknownCommandPrintsTheUsage() throws Exception {
		assertTrue(run("a3-compile", "x.bin").startsWith("usage:"));
		// With no arguments, main takes the empty command and also prints the usage.
		assertTrue(run().startsWith("usage:"));
	}
}
