package nett.server.st.file;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Reads whole text files that are small enough to hold in memory (configuration, pages, data).
 */
public class SmallFileReader {

	public static String readSmallFile(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	public static String readSmallFile(String path) throws IOException {
		return readSmallFile(new File(path));
	}

	/**
	 * The lines of the file, each ended by a line break that also shows in an HTML page.
	 */
	public static String readLineSmallFile(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			text.append(line).append("\r\n <br>");
		}
		return text.toString();
	}
}
