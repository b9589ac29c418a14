package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.postupgrade.fssteps.IFileNode;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Implementation used to merge network files that reference other files through IFILE entries
 */
public class IFileLinearMerger implements Mergeable {
  private final Language lang = Language.getInstance();
  private final UpgLogger logger;
  private final Instance instance;
  private final Map<String, Exception> exceptionMap = new HashMap<>();
  private final UpgradeJob job;
  private final String currentNode;
  private final String fileId;
  private final List<IFileNode> tnsNamesTree;
  private List<String> iFilesSource = new ArrayList<>();
  private List<String> iFilesTarget = new ArrayList<>();

  public IFileLinearMerger(UpgLogger l, Instance i, String cNode, UpgradeJob ujob, String fId, List<IFileNode> tnsTree) {
    logger = l;
    instance = i;
    currentNode = cNode;
    job = ujob;
    fileId = fId;
    tnsNamesTree = tnsTree;
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    try {
      // Only the nodes with a relative path are merged
      for (IFileNode node : tnsNamesTree) {
        if (!node.isAbsolute()) {
          mergeFiles(node.getTmpPathSource(), node.getTmpPathTarget(), node.getTarget(), instance.getInstanceName());
        }
      }
    } catch (IOException ioe) {
      logger.warnBoth(ioe.getMessage(), ioe);
      exceptionMap.put(instance.getInstanceName(), ioe);
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  public void mergeFiles(Path sourceFile, Path targetFile, Path realTarget, String instanceName) throws IOException {
    Map<String, String> sourceHash = PostUtils.generateMap(sourceFile, logger, true);
    Map<String, String> targetHash = PostUtils.generateMap(targetFile, logger, true);
    // For every service in source, check if it exists in target else insert it.
    int deltasToAdd = 0;
    for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
      if (targetHash.get(sourceEntry.getKey()) == null) {
        deltasToAdd++;
      } else {
        logger.infoBoth("NETWORK_M16", sourceEntry.getKey(), targetFile, sourceFile);
      }
    }
    // Retain the iFile values not in the target
    deltasToAdd += iFilesDeltas(sourceFile, targetFile);

    // Replace the source contents with the target ones, the deltas are appended afterwards
    Files.write(sourceFile, Files.readAllLines(targetFile));
    // There is no differences, abort appending to the TMP file
    if (deltasToAdd == 0) {
      return;
    }
    String startMark = PostUtils.getStartMark(instanceName);
    String endMark = PostUtils.getEndMark(instanceName);
    Undoable fileDelta;
    if (currentNode.startsWith(instance.getHostName()) || currentNode.startsWith("localhost")) {
      fileDelta = UndoFactory.newLocalFileDelta(startMark, endMark, realTarget, fileId);
    } else {
      fileDelta = UndoFactory.newRemoteFileDelta(startMark, endMark, realTarget, instance.getHostName(), fileId);
    }
    try (BufferedWriter br = Files.newBufferedWriter(sourceFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
      logger.infoBoth("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile);
      // This is a critical section
      synchronized (LinearMerger.class) {
        br.append(startMark);
        // For each service in source, check if it exists in target and if it doesn't exist in target insert it.
        for (Map.Entry<String, String> sourceEntry : sourceHash.entrySet()) {
          if (targetHash.get(sourceEntry.getKey()) == null) {
            br.append(sourceEntry.getValue()).append(Constants.NEW_LINE);
          }
        }
        // Add the iFiles of the source that are missing in the target
        for (String iFiles : iFilesSource) {
          br.append("IFILE = ").append(iFiles).append(Constants.NEW_LINE);
        }
        br.append(endMark);
        br.flush();
      }
    } finally {
      job.addUndoableStep(instanceName, fileDelta);
    }
  }

  private int iFilesDeltas(Path source, Path target) throws IOException {
    iFilesSource = searchIFiles(source);
    iFilesTarget = searchIFiles(target);
    // Remove all the values that already exist in the target
    iFilesSource.removeIf(iFilesTarget::contains);
    return iFilesSource.size();
  }

  private List<String> searchIFiles(Path path) throws IOException {
    try (Stream<String> source = Files.lines(path)) {
      return source.filter(Constants.IFILES_PATTERN.asPredicate())
          .map(iFile -> iFile.substring(iFile.indexOf("=") + 1).trim())
          .collect(Collectors.toList());
    }
  }

  @Override
  public Map<String, Exception> exceptions() {
    return exceptionMap;
  }

  @Override
  public void setSource(Path path) {
    // Not used
  }

  @Override
  public void setTarget(Path path) {
    // Not used, origin is a parameter of the mergeFiles method
  }

  @Override
  public void setReferencePath(Path path) {
    // Not used, the target of each node is used directly
  }
}
