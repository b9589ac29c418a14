/*
 * Merges two network files by appending each source entry whose key the target lacks to the end of
 * the target file, wrapped in start and end marks tied to the instance name. It then registers an
 * undoable file delta for those marks against the reference path, so the block can be rolled back.
 * setSource, setTarget and setReferencePath must all be called before continueExecution. An
 * IOException is logged, stored under the instance name and turned into a false result.
 */
package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Implementation used to merge tnsnames.ora and sqlnet.ora files
 */
public class LinearMerger implements Mergeable {
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Instance instance;
  private final Map<String, Exception> exceptionMap = new HashMap<>();
  private Path source = null;
  private Path target = null;
  private Path referencePath = null;
  private final UpgradeJob job;
  private final String currentNode;
  private final String fileId;

  public LinearMerger(UpgLogger l, Instance i, String cNode, UpgradeJob ujob, String fId) {
    logger = l;
    instance = i;
    currentNode = cNode;
    job = ujob;
    fileId = fId;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    // These members cannot be null
    Objects.requireNonNull(source);
    // If any setter was skipped, these checks throw NullPointerException, which the IOException
    // handler below does not catch.
    Objects.requireNonNull(target);
    Objects.requireNonNull(referencePath);
    try {
      mergeFiles(source, target, instance.getInstanceName());
    } catch (IOException ioe) {
      logger.warnBoth(ioe.getMessage(), ioe);
      // Keyed by instance name, so a later failure for the same instance replaces the earlier one.
      exceptionMap.put(instance.getInstanceName(), ioe);
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  /**
   * Entries are matched by map key only, and when both files have a key the target's entry is
   * kept. Example: source keys {A, B} and target keys {B, C} give deltasToAdd = 1, and only A's
   * value is appended.
   */
  public void mergeFiles(Path sourceFile, Path targetFile, String instanceName) throws IOException {
    Map<String, String> sourceHash = PostUtils.generateMap(sourceFile, logger, false);
    Map<String, String> targetHash = PostUtils.generateMap(targetFile, logger, false);
    // For every service in source, check if it exists in target else insert it.
    int deltasToAdd = 0;
    for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
      if (targetHash.get(sourceEntry.getKey()) == null) {
        deltasToAdd++;
      } else {
        logger.infoBoth("NETWORK_M16", sourceEntry.getKey(), targetFile, sourceFile);
      }
    }
    // There is no differences, abort appending to the TMP file
    if (deltasToAdd == 0) {
      // With nothing to add, the target stays untouched and no undo step is registered.
      return;
    }
    String startMark = PostUtils.getStartMark(instanceName);
    String endMark = PostUtils.getEndMark(instanceName);
    Undoable fileDelta;
    // A node name starting with the instance's host name or "localhost" counts as local; any other
    // gets a remote delta on the instance's host.
    if (currentNode.startsWith(instance.getHostName()) || currentNode.startsWith("localhost")) {
      fileDelta = UndoFactory.newLocalFileDelta(startMark, endMark, referencePath, fileId);
    } else {
      fileDelta = UndoFactory.newRemoteFileDelta(startMark, endMark, referencePath, instance.getHostName(), fileId);
    }
    // Temporary tnsnames/sqlnet, use target as destination
    try (BufferedWriter br = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
      logger.infoBoth("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile);
      // This is a critical section
      synchronized (LinearMerger.class) {
        br.append(startMark);
        // For every service in source, check if it exists in target and if it doesn't exists in target insert it.
        for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
          if (targetHash.get(sourceEntry.getKey()) == null) {
            // No line separator is added here, so each value is written exactly as the map holds
            // it.
            br.append(sourceEntry.getValue());
          }
        }
        br.append(endMark);
        br.flush();
      }
    } finally {
      // The undo step is registered even if the write fails partway, so a partial block can still
      // be rolled back.
      job.addUndoableStep(instanceName, fileDelta);
    }
  }

  @Override
  public void setSource(Path path) {
    source = path;
  }

  @Override
  public void setTarget(Path path) {
    target = path;
  }

  @Override
  public void setReferencePath(Path path) {
    referencePath = path;
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }
}
