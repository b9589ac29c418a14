package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commons.context.Version;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commons.utils.errors.TDE100;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.pojos.Container;
import oracle.commonx.processes.ExecuteProcess;
import oracle.commonx.processes.ExecutionEnv;
import oracle.upgrade.autoupgrade.dispatcher.helper.ContextValues;
import oracle.upgrade.autoupgrade.utils.pojos.WorkOption;
import oracle.upgrade.commons.dbinspector.tools.MiscPdbInfo;
import oracle.upgrade.commons.dbinspector.tools.SteadyData;
import oracle.upgrade.commons.pojos.UpgradeConfig;
import oracle.upgrade.commons.pojos.UpgradeJob;
import oracle.upgrade.commons.pojos.tracing.Stage;

/**
 * Helpers of the TDE handling of the upgrade utility.
 */
public class TDEUtils extends CommonTDEUtils {

  /** Container id of the root of a CDB; 0 is a non-CDB, 2 the seed, above the PDBs. */
  private static final int ROOT_CON_ID = 1;

  private TDEUtils() {
  }

  /**
   * @param container a container
   * @return true if the container is a PDB (not a non-CDB nor the root of a CDB)
   */
  public static boolean containerIsPdb(Container container) {
    return container != null && container.getConId() > ROOT_CON_ID && container.getName() != null;
  }

  /**
   * @param container a container
   * @return the name of the PDB, empty for a non-CDB or the root
   */
  public static Optional<String> getPdbNameFromContainer(Container container) {
    return containerIsPdb(container) ? Optional.of(container.getName()) : Optional.empty();
  }

  /**
   * @param container a container
   * @return the name of the PDB, null for a non-CDB or the root
   */
  public static String getPdbNameFromContainerOrNull(Container container) {
    return getPdbNameFromContainer(container).orElse(null);
  }

  /**
   * Orders containers by container id: non-CDB and root first, then the PDBs.
   */
  public static int sortByContainer(Container c1, Container c2) {
    return Integer.compare(c1.getConId(), c2.getConId());
  }

  /**
   * Tells whether the database is at 12.2 or later when it is converted into a PDB: at its
   * source version when it is plugged in before the upgrade, else at its target version.
   *
   * @param uc the configuration of the job
   * @return true if the version at the conversion is 12.2 or later
   */
  public static boolean sourceVersionAtConversionIsMin122(UpgradeConfig uc) {
    final WorkOption workOption = uc.getWorkOption();
    final String version = workOption.pluginBeforeUpgrade() ? uc.getSourceVersion() : uc.getTargetVersion();
    return Utilities.cmpVersions(version, Version.V122) >= 0;
  }

  /**
   * Runs statements in SQL*Plus whose text names keystore secrets through variables
   * (e.g. <code>&amp;pw</code>): each variable is replaced by its secret, quoted, only in what is
   * written to the process; the output read back has the secrets masked before it reaches the
   * consumers, the log and the result.
   *
   * @param uc              configuration of the job
   * @param sqlStatements   the statements
   * @param sqlReplacements the variables and the keystore aliases of their secrets
   * @param lineConsumers   code run on each line of the output
   * @param conName         container to run in, null for the database or the root
   * @param env             environment of the home to run from
   * @param logger          to use for logging
   * @return the output of SQL*Plus, secrets masked
   * @throws IOException          when the process can not be written to or read
   * @throws InterruptedException when interrupted while waiting for the process
   * @throws CommonException      when the process can not be started or a secret can not be read
   */
  public static String executeSQL(UpgradeConfig uc, List<String> sqlStatements,
                                  List<SqlplusReplacement> sqlReplacements, List<Consumer<String>> lineConsumers,
                                  String conName, ExecutionEnv env, UpgLogger logger)
      throws IOException, InterruptedException, CommonException {
    final List<SqlplusReplacement> replacements = sqlReplacements != null ? sqlReplacements
        : Collections.emptyList();
    final ExecuteProcess executeProcess = new ExecuteProcess(env, logger);
    final Process process = executeProcess.startSilentSqlProcessWithLogin(uc, conName);
    if (process == null) {
      throw new IOException(env.getOracleHome());
    }
    final StringBuffer output = new StringBuffer();
    final List<Consumer<String>> consumers = new ArrayList<>();
    if (lineConsumers != null) {
      consumers.addAll(lineConsumers);
    }
    consumers.add(line -> output.append(line).append(Constants.NEW_LINE));
    final Thread reader = new Thread(new TDECoreReader(process.getInputStream(), replacements, consumers,
        Collections.emptyList(), logger, Constants.NEW_LINE), "tde-sqlplus-reader");
    reader.start();
    try {
      final OutputStream stdin = process.getOutputStream();
      // The secrets are written as they are: no substitution may change them
      stdin.write(("set define off" + Constants.NEW_LINE).getBytes(Charset.defaultCharset()));
      for (String statement : sqlStatements) {
        logger.info(statement);
        writeWithSecrets(stdin, statement + Constants.NEW_LINE, replacements);
      }
      stdin.write(("exit" + Constants.NEW_LINE).getBytes(Charset.defaultCharset()));
      stdin.flush();
      process.waitFor();
      reader.join();
    } finally {
      process.destroy();
    }
    return output.toString();
  }

  /**
   * Writes a statement, its substitution variables replaced by their secrets in double quotes.
   */
  private static void writeWithSecrets(OutputStream stdin, String statement, List<SqlplusReplacement> replacements)
      throws IOException, CommonException {
    final StringBuilder text = new StringBuilder(statement);
    final KeyStore keyStore = KeyStore.getInstance();
    for (SqlplusReplacement replacement : replacements) {
      int idx = text.indexOf(replacement.getVariableName());
      while (idx >= 0) {
        final int at = idx;
        final int[] written = {-1};
        keyStore.usePassword(password -> {
          if (password != null) {
            final StringBuilder quoted = new StringBuilder(password.length + 2).append('"').append(password).append('"');
            text.replace(at, at + replacement.getVariableName().length(), quoted.toString());
            written[0] = quoted.length();
            CommonTDEUtils.clearStringBuilder(quoted);
          }
        }, replacement.getKeystoreAlias());
        if (written[0] < 0) {
          throw new TDE100(new NoSuchElementException(replacement.getKeystoreAlias()));
        }
        idx = text.indexOf(replacement.getVariableName(), at + written[0]);
      }
    }
    final byte[] bytes = text.toString().getBytes(Charset.defaultCharset());
    CommonTDEUtils.clearStringBuilder(text);
    try {
      stdin.write(bytes);
    } finally {
      java.util.Arrays.fill(bytes, (byte) 0);
    }
  }

  /**
   * Tells whether the source of a container held TDE keys or encrypted data, as the steady data of
   * the job recorded it.
   *
   * @param job     the job
   * @param conName name of the container, in the source or in the target CDB
   * @return true when TDE was in use in the source container
   */
  public static boolean sourceHasTde(UpgradeJob job, String conName) {
    final Optional<SteadyData<UpgradeConfig, Stage>> steadyData = job.getFromDB(conName, ContextValues.steady_data);
    if (!steadyData.isPresent() || steadyData.get().getPdbInfo() == null) {
      return false;
    }
    final Map<String, MiscPdbInfo> pdbInfo = steadyData.get().getPdbInfo();
    final MiscPdbInfo info = pdbInfo.get(conName);
    if (info != null) {
      return info.tdeUsage;
    }
    return pdbInfo.values().stream().anyMatch(pdb -> pdb.tdeUsage);
  }

  /**
   * Works out the TDE context of a container of a job from the state of its database and the
   * secrets of the keystore.
   *
   * @param uc        configuration of the job
   * @param container the container
   * @param logger    to use for logging
   * @return the TDE context, empty when the TDE state of the container could not be read
   */
  public static Optional<TdeContext> getTdeContext(UpgradeConfig uc, Container container, UpgLogger logger) {
    final TDEPasswordInfoPopulator populator = new TDEPasswordInfoPopulator(Collections.singletonList(uc),
        Collections.singletonList(container), KeyStore.getInstance(), logger, 1);
    return populator.getPasswordInfo(uc.getSid(), getPdbNameFromContainerOrNull(container), false)
        .map(info -> info.getTdeJobContext(container));
  }
}
