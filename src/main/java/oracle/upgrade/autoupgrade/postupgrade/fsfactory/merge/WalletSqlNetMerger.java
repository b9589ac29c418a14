package oracle.upgrade.autoupgrade.postupgrade.fsfactory.merge;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;
import oracle.commonx.utils.rollback.pojos.Undoable;
import oracle.upgrade.autoupgrade.postupgrade.PostUtils;
import oracle.upgrade.autoupgrade.utils.rollback.pojos.UndoFactory;
import oracle.upgrade.autoupgrade.utils.wallet.SqlNetFile;
import oracle.upgrade.autoupgrade.utils.wallet.SqlnetParam;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;

/**
 * Implementation used to merge wallet encryption parameters from sqlnet.ora files
 */
public class WalletSqlNetMerger implements Mergeable {
  private final Map<String, Exception> exceptionMap = new HashMap<>();
  private final Language lang = Language.getInstance();
  private final UpgradeConfig upgCfg;
  private final UpgLogger logger;
  private final Instance instance;
  private final UpgradeJob job;
  private final String fileId;
  private Path source = null;
  private Path target = null;
  private Path referencePath = null;
  private final StringBuilder tmpTarget;
  private final Instance localInstance;
  private final List<String> deltaContent = new ArrayList<>();

  public WalletSqlNetMerger(UpgradeConfig uCfg, UpgLogger l, Instance i, UpgradeJob ujob, String fId, StringBuilder temp) {
    upgCfg = uCfg;
    logger = l;
    instance = i;
    job = ujob;
    fileId = fId;
    tmpTarget = temp;
    localInstance = upgCfg.getRACInfo().getLocalNode(upgCfg);
  }

  @Override
  public boolean continueExecution() {
    logger.info(lang.entxt("START"));
    // These members cannot be null
    Objects.requireNonNull(source);
    Objects.requireNonNull(target);
    Objects.requireNonNull(referencePath);
    try {
      mergeFiles(source, target, instance.getInstanceName());
      tmpTarget.append(target.toString());
    } catch (IOException ioe) {
      logger.warnBoth(ioe.getMessage(), ioe);
      exceptionMap.put(instance.getInstanceName(), ioe);
      return false;
    }
    logger.info(lang.entxt("END"));
    return true;
  }

  public void mergeFiles(Path sourceFile, Path targetFile, String instanceName) throws IOException {
    logger.info(lang.entxt("SQLNET_NODE", instance.getHostName()));
    // Read the wallet location of the source sqlnet.ora file
    SqlNetFile sourceSqlNet = new SqlNetFile(sourceFile, logger);
    String sourceWalletLocation = sourceSqlNet.getWalletLocationFromSqlNet();
    if (sourceWalletLocation == null) {
      // There is no configuration for wallets, skipping
      logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
      logger.info(lang.entxt("END"));
      return;
    }
    // If we arrive here, that means that there is a configuration to be merged.
    SqlNetFile targetSqlNet = new SqlNetFile(targetFile, logger);
    String startMark = PostUtils.getDrainStartMark(instanceName);
    String endMark = PostUtils.getDrainEndMark(instanceName);
    Undoable fileDelta;
    if (localInstance == instance || upgCfg.getUpgradeNode().startsWith("localhost")) {
      fileDelta = UndoFactory.newLocalFileDelta(startMark, endMark, referencePath, fileId);
    } else {
      fileDelta = UndoFactory.newRemoteFileDelta(startMark, endMark, referencePath, instance.getHostName(), fileId);
    }
    // Compare every wallet parameter of the source against the target
    for (SqlnetParam currentParameter : Arrays.asList(SqlnetParam.ENCRYPTION_WALLET_LOCATION,
        SqlnetParam.WALLET_LOCATION,
        SqlnetParam.SQLNET_WALLET_OVERRIDE)) {
      String sourceDefinition = sourceSqlNet.getDefinition(currentParameter);
      String targetDefinition = targetSqlNet.getDefinition(currentParameter);
      // Details of parameter configuration between source and target
      logger.info(lang.entxt("WALLET_PARAMETER_DETAILS", currentParameter, sourceDefinition, targetDefinition));
      if (sourceDefinition == null) {
        // Parameter not defined on source. Skipping.
        logger.info(lang.entxt("WALLET_SOURCE_NOT_DEFINED", currentParameter, sourceSqlNet.toString()));
        continue;
      }
      if (targetDefinition != null) {
        // Parameter exists on target nodes. Skipping.
        logger.info(lang.entxt("WALLET_TARGET_DEFINED", currentParameter, targetSqlNet.toString()));
        continue;
      }
      // Parameter exists on source but does not exist on target.
      // The wallet locations are validated through their DIRECTORY property, the override through its plain value
      String property = currentParameter != SqlnetParam.SQLNET_WALLET_OVERRIDE ? "DIRECTORY" : null;
      String propertyValue = sourceSqlNet.getPropertyValue(currentParameter, property);
      if (propertyValue == null) {
        // Parameter cannot be empty
        logger.info(lang.entxt("WALLET_NO_LOCATION", sourceSqlNet.toString(), upgCfg.getSID()));
        continue;
      }
      // Parameter exists on source and does not exist on target, so it is a delta that needs to be added to the merge.
      // First, get only the value for the parameter (for instance, to add ENCRYPTION_WALLET_LOCATION=<value> instead of the whole line)
      Pattern replaceEquals = Pattern.compile(currentParameter.getFormalName() + "\\s*=", Pattern.CASE_INSENSITIVE);
      Matcher matchEquals = replaceEquals.matcher(sourceDefinition);
      String newValue = matchEquals.replaceFirst("");
      // Add the delta to be processed later
      addParameter(newValue, currentParameter);
    }
    // After all this logic there are not configuration parameters to merge
    if (deltaContent.isEmpty()) {
      logger.info(lang.entxt("END"));
      return;
    }
    // Temporary sqlnet, use target as destination. We already know which delta should be appended to sqlnet.
    try (BufferedWriter br = Files.newBufferedWriter(targetFile, StandardCharsets.UTF_8, StandardOpenOption.APPEND)) {
      logger.infoBoth("NETWORKFILES_MERGE", sourceFile, targetFile, targetFile);
      synchronized (WalletSqlNetMerger.class) {
        br.append(startMark);
        for (String delta : deltaContent) {
          br.append(delta);
        }
        br.append(endMark);
        br.flush();
      }
    } finally {
      job.addUndoableStep(instanceName, fileDelta);
    }
    logger.info(lang.entxt("END"));
  }

  private void addParameter(String parameterValue, SqlnetParam currentParameter) {
    String entry = Constants.NEW_LINE + currentParameter.getFormalName() + "=" + parameterValue + Constants.NEW_LINE;
    deltaContent.add(entry);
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

  public String getTarget() {
    return target.toString();
  }
}
