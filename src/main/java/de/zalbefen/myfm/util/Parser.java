package de.zalbefen.myfm.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Parser {

	/**
	 * Returns the whole text of the file.
	 */
	public static String readFileCompletely(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()));
	}
}
