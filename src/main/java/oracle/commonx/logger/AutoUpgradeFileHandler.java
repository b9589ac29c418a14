/*
 * Writes log records to a UTF-8 file and tracks the line on which the next record starts;
 * UpgLogger reports this number together with the file name.
 */
package oracle.commonx.logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.FileHandler;
import java.util.logging.LogRecord;
import java.util.stream.Stream;

import oracle.commons.context.Constants;

public class AutoUpgradeFileHandler extends FileHandler {

	private long nextLineNumber = 1L;
	private final String fileName;

	public AutoUpgradeFileHandler(String pattern, boolean append) throws IOException, SecurityException {
		super(pattern, append);
		this.fileName = pattern;
		this.setEncoding(StandardCharsets.UTF_8.name());

		Path path = Paths.get(pattern);
		// Counting happens after super has opened the file, so a file that already holds 10 lines
		// gives 11 as the next line.
		if (new File(pattern).exists()) {
			try (Stream<String> lines = Files.lines(path)) {
				this.nextLineNumber = lines.count() + 1L;
			}
		}
	}

	@Override
	public synchronized void publish(LogRecord record) {
		if (isLoggable(record) && record.getMessage() != null) {
			// Calculate the next line number
			String[] strArray = record.getMessage().split(Constants.NEW_LINE);
			int length = strArray.length;
			nextLineNumber += length;
		}
		super.publish(record);
	}

	public long getNextLineNumber() {
		return nextLineNumber;
	}

	public String getFileName() {
		return fileName;
	}
}
