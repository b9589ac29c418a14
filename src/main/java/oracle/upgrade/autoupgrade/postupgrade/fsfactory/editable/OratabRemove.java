/*
 * Deletes the oratab lines that tie the database name and the instance name to the source home,
 * and registers an undo step that can add them back. continueExecution reads the file and
 * removeLines strips matching lines in place. Only when something was removed is the undo step
 * stored on the job and the file rewritten. A missing file or no matching line counts as success.
 * setFileToUpdate must be called first, and setReferencePath supplies the path that the undo
 * record points at.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.editable;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

public class OratabRemove implements Editable
{
	private final Language lang = Language.getInstance();
	private final UpgLogger logger;
	private final UpgradeConfig uc;
	private final Instance instance;
	private final Map<String, Exception> exceptionMap = new HashMap<>();
	private final UpgradeJob job;
	private Path fileToUpdate = null;
	private Path referencePath = null;

	public OratabRemove(UpgLogger logger, UpgradeConfig uc, Instance instance, UpgradeJob job)
	{
		this.logger = logger;
		this.uc = uc;
		this.instance = instance;
		this.job = job;
	}

	/**
	 * Keys are line prefixes of the form name:sourceHome. The values are empty because the lines
	 * are dropped, not rewritten. If the database and instance names are equal, the two keys
	 * coincide and the map holds one entry.
	 */
	private Map<String,String> createDeltas(){
		String empty = "";
		Map<String,String> forwardDeltas = new HashMap<>();
		forwardDeltas.put(
				String.format("%s:%s", uc.getDbName(), uc.getSourceHome()),
				empty);

		forwardDeltas.put(
				String.format("%s:%s",instance.getInstanceName(),uc.getSourceHome()),
				empty);
		return Collections.unmodifiableMap(forwardDeltas);
	}

	private void saveUndoRecord(Map<String,String> changesVector)
	{
		// Chooses a local or a remote line-add undo; the remote one also carries the host name.
		boolean local = instance.isLocalNode(uc.getSID());
		String fileId = "oratab";
		Undoable undoable;
		if (local) {
			undoable =
					UndoFactory.newLocalLineAdd(
							changesVector,
							referencePath,
							fileId);

		} else {
			undoable =
					UndoFactory.newRemoteLineAdd(
							changesVector,
							referencePath,
							instance.getHostName(),
							fileId);
		}
		job.addUndoableStep(instance.getInstanceName(), undoable);
	}

	@Override public boolean continueExecution()
	{
		logger.info(lang.entxt("START"));
		if(Files.exists(fileToUpdate)){
			try {
				List<String> content = Files.readAllLines(fileToUpdate,StandardCharsets.UTF_8);
				Map<String, String> changesVector = removeLines(content);
				if (changesVector.size() == 0) {
					return true;
				}
				// The undo step is registered before the rewrite, so it is already on the job if
				// Files.write then throws.
				saveUndoRecord(changesVector);
				Files.write(fileToUpdate, content, StandardCharsets.UTF_8);
			} catch (IOException e) {
				logger.warn(e.getMessage(), e);
				exceptionMap.put(instance.getInstanceName(), e);
				return false;
			}
			logger.info(lang.entxt("END"));
		}
		return true;
	}

	private Map<String, String> removeLines(List<String> content)
	{
		Map<String, String> forwardDeltas = createDeltas();
		Map<String, String> changesVector = new HashMap<>();
		// Matching is by prefix, and only the first matching key removes a given line. With keys
		// DB1:/s and INST1:/s, the lines [#x, DB1:/s:N, INST1:/s:N] end as [#x] after two
		// removals.
		for (int i = 0; i < content.size(); i++) {
			String currentLine = content.get(i);
			for (Map.Entry<String, String> delta : forwardDeltas.entrySet()) {
				if (!currentLine.startsWith(delta.getKey())) {
					continue;
				}
				content.remove(i);
				// the following line has shifted into position i
				i--;
				changesVector.put(currentLine, "");
				break;
			}
			// Stops once as many distinct lines have been removed as there are keys. Identical
			// duplicate lines collapse into one map entry, so the scan continues past them.
			if (forwardDeltas.size() == changesVector.size()) {
				break;
			}
		}
		return Collections.unmodifiableMap(changesVector);
	}

	@Override public Map<String, Exception> exceptions()
	{
		return exceptionMap;
	}

	@Override public void setFileToUpdate(Path fileToUpdate)
	{
		this.fileToUpdate = fileToUpdate;
	}

	@Override public void setReferencePath(Path path)
	{
		this.referencePath = path;
	}
}
