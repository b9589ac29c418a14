/*
 * Overwrites the content of an existing target file with the lines read from the source, for one
 * pair of paths set through the setters before continueExecution. Line counts of both files are
 * logged; an IOException is logged, stored under the SID, and reported as false.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.replace;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * This class is used to flush file content(do not mix that with copy)
 *
 */
public class LocalFlusher implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final String oracleSid;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private Path source = null;

	private Path target = null;

	public LocalFlusher(final UpgLogger logger, final String oracleSid) {

		this.logger = logger;

		this.oracleSid = oracleSid;

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));

		// These checks sit outside the try, which only catches IOException, so an unset path
		// throws NullPointerException to the caller.
		Objects.requireNonNull(source);
		Objects.requireNonNull(target);

		try {

			final List<String> content = Files.readAllLines(source);
			logger.info(lang.entxt("FILE_IS_CONTENT", content.size(), source.toString()));

			// The target is truncated and rewritten rather than replaced, so it must already
			// exist; for example, a 3-line source leaves a 3-line target whatever the target's
			// earlier length.
			Files.write(target, content, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);

			final List<String> content2 = Files.readAllLines(target);

			logger.info(lang.entxt("FILE_IS_CONTENT", content2.size(), target.toString()));

		} catch (final IOException e) {

			logger.warn(e.getMessage(), e);

			exceptionMap.put(oracleSid, e);

			return false;

		}

		logger.info(lang.entxt("END"));

		return true;
	}

	@Override
	public void setSource(Path source) {
		this.source = source;

	}

	@Override
	public void setTarget(Path target) {

		this.target = target;
	}

	@Override
	public Map<String, Exception> exceptions() {
		return exceptionMap;
	}

}
