/*
 * Runs the post-flashback actions of a restore: it points the database's oratab entry back from
 * the target home to the source home, then calls Utilities.modifyOemAgent for the configuration.
 */
package oracle.patch.restore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.pojo.PatchJob;

/**
 * Post db actions to be done after GRP
 *
 */
class RestorePostRestore extends RestoreTask {
	private final PatchConfig config;
	private final Path oratab;

	/**
	 * Taking the oratab path as an argument lets a caller point the step at another file; the
	 * three-argument constructor below uses /etc/oratab.
	 */
	public RestorePostRestore(PatchConfig config, PatchJob job, UpgLogger logger, Path oratab) {
		super(job, logger);
		this.config = config;
		this.oratab = oratab;
	}

	public RestorePostRestore(PatchConfig config, PatchJob job, UpgLogger logger) {
		this(config, job, logger, Paths.get("/", "etc", "oratab"));
	}

	@Override
	public void executeRestoreTask() throws CommonException {
		restoreOratab();
		// update the OEM agent configuration for the restored database
		Utilities.modifyOemAgent(config, logger, false, false);
	}

	private void restoreOratab() throws CommonException {
		// The rewrite is skipped when the file does not exist or when the deploy mode is
		// CREATE_HOME, the same mode in which the orchestrator skips the database steps.
		if (!Files.exists(oratab) || Settings.getInstance().getDepMode() == DeployMode.CREATE_HOME) {
			return;
		}

		// This regular expression find the line
		// <SID>:<targetHome>:[Y|N]
		List<String> content = Utilities.readFileToAry(oratab.toString());
		Pattern pattern = Pattern.compile(String.format("^%s:%s:([Y|N])\\s*$", config.getSid(), config.getTargetHome()));

		List<String> newContent = content.stream().map(line -> {
			Matcher matcher = pattern.matcher(line);

			if (!matcher.matches()) {
				// Line didn't match. Nothing to replace it to
				return line;
			}

			// Example: with SID orcl, target home /u01/new and source home /u01/old, the line
			// orcl:/u01/new:Y becomes orcl:/u01/old:Y, the captured flag is kept, trailing
			// whitespace is dropped, and lines that do not match pass through unchanged.
			return String.format("%s:%s:%s", config.getSid(), config.getSourceHome(), matcher.group(1));
		}).collect(Collectors.toList());

		// The whole file is written back from the mapped list, so every line is rewritten, not
		// only the matched one.
		Utilities.writeAryToFile(newContent, oratab.toString());
	}

	@Override
	public String getMessage() {
		return lang.txt("RESTORE_POST_RESTORE__MSG");
	}
}
