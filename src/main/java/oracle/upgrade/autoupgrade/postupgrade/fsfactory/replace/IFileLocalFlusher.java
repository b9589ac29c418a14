/*
 * Rewrites, on the local file system, the target of each non-absolute node in the tree with the
 * lines of that node's temporary source, logging the line count before and after. Paths come from
 * the nodes, so the setters do nothing. An IOException stops the loop, is stored under the SID,
 * and gives false.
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

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;

/**
 * This class deals with flushing .I files, skipping the ones with an absolute
 * path
 *
 */
public class IFileLocalFlusher implements Replaceable {
	private final Language lang = Language.getInstance();

	private final UpgLogger logger;

	private final String oracleSid;

	private final Map<String, Exception> exceptionMap = new HashMap<>();

	private final List<IFileNode> tnsNamesTree;

	public IFileLocalFlusher(final UpgLogger logger, final String oracleSid, final List<IFileNode> tnsNamesTree) {

		this.logger = logger;

		this.oracleSid = oracleSid;

		this.tnsNamesTree = tnsNamesTree;

	}

	@Override
	public boolean continueExecution() {
		logger.info(lang.entxt("START"));
		try {

			for (final IFileNode node : tnsNamesTree) {

				if (node.isAbsolute())
					continue;

				final List<String> content = Files.readAllLines(node.getTmpPathSource());
				logger.info(lang.entxt("FILE_IS_CONTENT", content.size(), node.getTmpPathSource().toString()));

				// Only TRUNCATE_EXISTING is passed, so the existing target is rewritten in place
				// and a missing target raises NoSuchFileException; each line is written followed
				// by the platform line separator.
				Files.write(node.getTarget(), content, StandardCharsets.UTF_8, StandardOpenOption.TRUNCATE_EXISTING);

				// The target is read back only to log its resulting line count.
				final List<String> content2 = Files.readAllLines(node.getTarget());

				logger.info(lang.entxt("FILE_IS_CONTENT", content2.size(), node.getTarget().toString()));

			}

		} catch (final IOException ioe) {

			logger.warn(ioe.getMessage(), ioe);

			exceptionMap.put(oracleSid, ioe);

			return false;

		}

		logger.info(lang.entxt("END"));

		return true;
	}

	@Override
	public void setSource(Path source) {

		// Relies on itself

	}

	@Override
	public void setTarget(Path target) {

		// Relies on itself

	}

	@Override
	public Map<String, Exception> exceptions() {

		return exceptionMap;

	}

}
