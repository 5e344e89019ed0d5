/*
 * Error printing plus copy and move helpers that overwrite an existing target instead of failing.
 */
package util;

import errors.ErrorCode;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public final class AppUtils {

	/**
	 * Goes to standard error, which the tests capture along with standard output.
	 */
	public static void reportError(Exception e, String message, ErrorCode code) {
		System.err.println(message + " [" + code + "]: " + e);
	}

	public static void copy(File source, File target) throws IOException {
		Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	public static void move(File source, File target) throws IOException {
		Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}
}
