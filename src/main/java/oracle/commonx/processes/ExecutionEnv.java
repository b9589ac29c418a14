/*
 * Builds and holds the environment variables used to launch processes against a source, target or
 * target CDB database home, then copies them into a child process environment. The nested builder
 * gathers the SID, home, base, TNS and LDAP directories from the configuration, or takes only an
 * Oracle home, and picks a work directory and SQL search path. Its build() then chooses a private
 * constructor, and every constructor ends by deriving PERL5LIB from ORACLE_HOME. The string "N/A"
 * marks a variable as unset: accessors turn it into an empty Optional, and addEnvToProcess removes
 * such keys from the child environment.
 */
package oracle.commonx.processes;

import java.io.File;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.commons.config.Settings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.pojo.CommonWorkOption;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.pojos.Instance;

/**
 * Environment used for Upgrade processes.
 */
public class ExecutionEnv
{
  /**
   * Backed by a ConcurrentHashMap, so any put or putAll with a null key or value throws
   * NullPointerException.
   */
  private final Map<String, String> envMap = new ConcurrentHashMap<>();
  private final SelectDB selectDB;
  private String workDir;

  /**
   * Used by getEnvForInstance: the map is taken as given, with no defaults reapplied, and only
   * PERL5LIB is recomputed, so the map must already contain ORACLE_HOME.
   */
  private ExecutionEnv(Map<String, String> envMap, String workDir, SelectDB selectDB)
  {
    this.envMap.putAll(envMap);
    this.workDir = workDir;
    this.selectDB = selectDB;
    setPerl5Lib();
  }

  /**
   * Builder values are set first, and the parsed custom variables are layered over them.
   * ORACLE_UNQNAME is added only if the custom string did not supply it, using the source
   * cluster's name or else the database unique name.
   */
  private ExecutionEnv(CommonConfig config, ExecutionEnvBuilder builder)
  {
    this(builder);
    envMap.putAll(getCustomEnv(config.getCustomEnv()));
    envMap.putIfAbsent(EnvVar.ORACLE_UNQNAME.name(), config.getSourceCluster()
            .getOracleUnqName()
            .orElse(config.getDbUniqueName()));
    // Runs again after the custom variables, so a PERL5LIB given in the custom string is replaced
    // by the one derived from ORACLE_HOME.
    setPerl5Lib();
  }

  private ExecutionEnv(ExecutionEnvBuilder builder)
  {
    this.selectDB = builder.selectDB;
    this.workDir = builder.workDir;
    // Defaults go in first; the five core values below are then required to be non-null, and
    // builder fields left untouched hold "N/A".
    setDefaultEnv(builder.envPath);
    envMap.put(EnvVar.ORACLE_SID.name(), Objects.requireNonNull(builder.oracleSid));
    envMap.put(EnvVar.ORACLE_HOME.name(), Objects.requireNonNull(builder.oracleHome));
    envMap.put(EnvVar.ORACLE_BASE.name(), Objects.requireNonNull(builder.oracleBase));
    envMap.put(EnvVar.TNS_ADMIN.name(), Objects.requireNonNull(builder.tnsAdmin));
    envMap.put(EnvVar.LDAP_ADMIN.name(), Objects.requireNonNull(builder.ldapAdmin));
    setPerl5Lib();
  }

  /**
   * Parses NAME=value pairs from the custom string. For example, on Unix
   * "ORACLE_SID=x,FOO=/u01/app,ORACLE_BASE=" yields FOO=/u01/app and ORACLE_BASE=N/A, while
   * ORACLE_SID is dropped. Any character outside the pattern's value set ends a value, and commas
   * between pairs are skipped by find().
   */
  private Map<String, String> getCustomEnv(String customEnv)
  {
    Map<String, String> rMap = new ConcurrentHashMap<>();
    // The literal "N/A" means no custom variables; a null string would throw NullPointerException
    // here.
    if (customEnv.equals("N/A"))
      return rMap;
    Matcher envMatcher = getVariablePattern().matcher(customEnv);
    while (envMatcher.find())
    {
      String envName = envMatcher.group(1);

      // Don't overwrite builtin env
      if (!(envName.equals(EnvVar.ORACLE_SID.name())
              || envName.equals(EnvVar.ORACLE_HOME.name())
              || envName.equals(EnvVar.TNS_ADMIN.name())
              || envName.equals(EnvVar.LDAP_ADMIN.name())))
      {
        String envValue;
        if (!envName.equals(EnvVar.ORACLE_BASE.name()))
          envValue = envMatcher.group(2);
        else
        {
          // A non-empty ORACLE_BASE is ignored and the builder's value stays. An empty one is
          // stored as "N/A", which overrides the builder's value and makes addEnvToProcess remove
          // ORACLE_BASE from the child.
          if (!envMatcher.group(2).isEmpty())
            continue;
          else
            envValue = "N/A";
        }
        rMap.put(envName, envValue);
      }
    }
    return rMap;
  }

  /**
   * TWO_TASK is set to "N/A" so it is removed from the child. ORACLE_PATH and SQLPATH both start
   * as the env path. On Windows LOCAL is also marked for removal, and elsewhere the locale is
   * forced to en_US.UTF-8.
   */
  private void setDefaultEnv(String envPath)
  {
    envMap.put(EnvVar.TWO_TASK.name(), "N/A");
    envMap.put(EnvVar.ORACLE_PATH.name(), envPath);
    envMap.put(EnvVar.SQLPATH.name(), envPath);
    if (Constants.IS_WINDOWS)
    {
      envMap.put(EnvVar.LOCAL.name(), "N/A");
    }
    else
    {
      envMap.put(EnvVar.LANG.name(), "en_US.UTF-8");
      envMap.put(EnvVar.LC_ALL.name(), "en_US.UTF-8");
    }
  }

  private void setPerl5Lib()
  {
    // ORACLE_HOME must be present. A home of "/u01/home" gives PERL5LIB "/u01/home/perl/lib", and
    // a home of "N/A" makes PERL5LIB "N/A" too.
    String oracleHome = Objects.requireNonNull(getOracleHome());
    if (oracleHome.equals("N/A"))
      envMap.put(EnvVar.PERL5LIB.name(), "N/A");
    else
      envMap.put(EnvVar.PERL5LIB.name(), Paths.get(oracleHome, "perl", "lib").toString());
  }

  /**
   * Keys that appear only in processEnv are left untouched. Each key here is either removed, when
   * its value is null or "N/A", or overwritten, and the whole map is then logged through toString.
   */
  public void addEnvToProcess(Map<String, String> processEnv, UpgLogger logger)
  {
    for (Map.Entry<String, String> e : envMap.entrySet())
    {
      if (e.getValue() == null || e.getValue().equals("N/A"))
      {
        logger.debug("Removing Env [" + e.getKey() + "]");
        processEnv.remove(e.getKey());
      }
      else
      {
        logger.debug("Adding Env [" + e.getKey() + "]=[" + e.getValue() + "]");
        processEnv.put(e.getKey(), e.getValue());
      }
    }
    logger.info("[" + this + "]");
  }

  public String getOracleSid()
  {
    return envMap.get(EnvVar.ORACLE_SID.name());
  }

  public String getOracleHome()
  {
    return envMap.get(EnvVar.ORACLE_HOME.name());
  }

  public Optional<String> getOracleBase()
  {
    return getEnvValue(EnvVar.ORACLE_BASE);
  }

  public Optional<String> getTNSAdmin()
  {
    return getEnvValue(EnvVar.TNS_ADMIN);
  }

  public Optional<String> getLDAPAdmin()
  {
    return getEnvValue(EnvVar.LDAP_ADMIN);
  }
  
  /**
   * On Windows TEMP is preferred and elsewhere TMPDIR, with TMP as the fallback in both cases. For
   * example, on Linux with only TMP=/var/tmp set, "/var/tmp" is returned; if none is set, the
   * result is empty.
   */
  public Optional<String> getTmpDir()
  {
    Optional<String> tmpdir = getEnvValue(EnvVar.TMPDIR);
    Optional<String> tmp = getEnvValue(EnvVar.TMP);
    Optional<String> temp = getEnvValue(EnvVar.TEMP);
    if(Utilities.isWindows() && temp.isPresent())
    {
      return temp;
    }
    
    if(!Utilities.isWindows() && tmpdir.isPresent())
    {
      return tmpdir;
    }
    return tmp;
  }

  public Optional<String> getEnvValue(EnvVar key)
  {
    String value = envMap.get(key.name());

    if (value == null || value.equals("N/A"))
    {
      return Optional.empty();
    }
    else
    {
      return Optional.of(value);
    }
  }

  /**
   * Unlike setting "N/A", removing the key makes addEnvToProcess leave any value the child
   * inherited in place.
   */
  public void removeEnvValue(EnvVar key)
  {
    envMap.remove(key.name());
  }

  /**
   * Checks only that a key is present, so an "N/A" value still counts as set here, unlike in
   * getEnvValue.
   */
  public boolean isLdLibraryPathSet()
  {
    return envMap.get(EnvVar.LD_LIBRARY_PATH.name()) != null
            || envMap.get(EnvVar.LD_LIBRARY_PATH_64.name()) != null
            || envMap.get(EnvVar.LIBPATH.name()) != null;
  }

  public Optional<String> getLdLibraryPath()
  {
    // The first present key wins in the order LD_LIBRARY_PATH, LD_LIBRARY_PATH_64, LIBPATH, and
    // its value is returned unfiltered.
    if (envMap.get(EnvVar.LD_LIBRARY_PATH.name()) != null)
      return Optional.of(envMap.get(EnvVar.LD_LIBRARY_PATH.name()));
    else if (envMap.get(EnvVar.LD_LIBRARY_PATH_64.name()) != null)
      return Optional.of(envMap.get(EnvVar.LD_LIBRARY_PATH_64.name()));
    else if (envMap.get(EnvVar.LIBPATH.name()) != null)
      return Optional.of(envMap.get(EnvVar.LIBPATH.name()));
    else
      return Optional.empty();
  }

  public SelectDB getSelectDB()
  {
    return selectDB;
  }

  /**
   * Replaces schar+NAME+echar with each variable's value; for example, with '$' and a null echar,
   * "$ORACLE_HOME/bin" becomes "/u01/home/bin". Without an end character, a name that is a prefix
   * of another, such as TMP inside TMPDIR, can match within the longer name, depending on map
   * order.
   */
  public String replaceWithEnv(String str, char schar, Character echar)
  {
    String finalString = str;
    for (Map.Entry<String, String> e : envMap.entrySet())
    {
      finalString = finalString.replace(schar + e.getKey() + (echar != null ? echar : ""), e.getValue());
    }
    return finalString;
  }

  /**
   * Copies the map and swaps any value equal to the local instance name, ignoring case, for the
   * remote one. For example, ORACLE_SID=db1 becomes db2, and the work directory and database
   * selection carry over.
   */
  public ExecutionEnv getEnvForInstance(Instance localInstance, Instance remoteInstance)
  {
    Map<String, String> remoteMap = new ConcurrentHashMap<>();
    this.envMap.
            forEach((key, value) ->
            {
              if (value.equalsIgnoreCase(localInstance.getInstanceName()))
              {
                remoteMap.put(key, remoteInstance.getInstanceName());
              }
              else
              {
                remoteMap.put(key, value);

              }
            });
    return new ExecutionEnv(
            remoteMap,
            this.workDir,
            this.selectDB);
  }
  
  

  /**
   * Envs to be used when connecting to Source instances.
   */
  public static ExecutionEnv getSourceEnv(CommonConfig config)
  {
    return new ExecutionEnvBuilder(config, SelectDB.SOURCE).build();
  }

  /**
   * Envs to be used when connecting to Target instances.
   */
  public static ExecutionEnv getTargetEnv(CommonConfig config)
  {
    // Unplug-relocate and any mode not listed use the target CDB settings. In-place,
    // non-CDB-to-PDB, PDB upgrade and standby deploy use the plain target settings.
    CommonWorkOption workOption = config.getCommonWorkOption();
    if (workOption.isUnplugRelocate())
      return getTargetCDBEnv(config);
    else if (workOption.isInPlaceUpgrade() || workOption.isNoncdb2pdb() || workOption.isPdbUpgrade() || workOption.isStandbyDeploy())
    {
      return new ExecutionEnvBuilder(config, SelectDB.TARGET).build();
    }
    else
      return getTargetCDBEnv(config);
  }

  /**
   * Envs to be used when connecting to Target CDB instances.
   */
  public static ExecutionEnv getTargetCDBEnv(CommonConfig config)
  {
    return new ExecutionEnvBuilder(config, SelectDB.TARGET_CDB).build();
  }

  /**
   * Based on the parameter, selects and returns the correct Execution env.
   */
  public static ExecutionEnv getEnv(CommonConfig config, SelectDB selectDB)
  {
    // Every constant is handled; a null selectDB makes the switch throw NullPointerException.
    switch (selectDB)
    {
      case SOURCE:
        return getSourceEnv(config);
      case TARGET:
        return getTargetEnv(config);
      case TARGET_CDB:
        return getTargetCDBEnv(config);
      default:
        throw new IllegalStateException(selectDB.name());
    }
  }

  public static ExecutionEnv getEmptyEnv()
  {
    // With ORACLE_HOME "N/A", every core variable and PERL5LIB are "N/A", so applying this env
    // removes them from the child.
    return getOracleHomeOnlyEnv("N/A");
  }

  public static ExecutionEnv getOracleHomeOnlyEnv(String oracleHome)
  {
    return new ExecutionEnvBuilder(oracleHome).build();
  }

  /**
   * Prepends the directory to the current ORACLE_PATH and SQLPATH. For example, "/logs" with "/w"
   * becomes "/w", DIR_SEP, "/logs", and each further call prepends again.
   */
  public void setWorkDir(String workDir)
  {
    this.workDir = workDir;
    this.envMap.put("WORKDIR", workDir);
    this.envMap.put(EnvVar.ORACLE_PATH.name(),
            String.join(Constants.DIR_SEP, workDir, this.envMap.get(EnvVar.ORACLE_PATH.name())));
    this.envMap.put(EnvVar.SQLPATH.name(),
            String.join(Constants.DIR_SEP, workDir, this.envMap.get(EnvVar.SQLPATH.name())));
  }

  public void addToEnv(String key, String value)
  {
    envMap.put(key, value);
  }

  String getWorkDir()
  {
    return this.workDir;
  }

  @SuppressWarnings(
  {
    "RegExpRedundantEscape", "RegExpDuplicateCharacterInClass"
  })
  // This Pattern Defines Env variables. Handles Windows paths and Slashes.
  private static Pattern getVariablePattern()
  {
    // On Windows a value may also hold backslashes, semicolons and colons, and elsewhere slashes
    // and colons. The '|' separators sit inside a character class, so they are matched literally.
    String extraChars = Utilities.isWindows() ? "|\\\\|;|:" : "|/|:";
    return Pattern.compile("(\\w+)=([\\w" + extraChars + "]*)");
  }

  /**
   * The whole string must be one or more NAME=value pairs, each optionally preceded by a comma.
   * For example, "A=1,B=/x" matches, while "A=1 B=2" fails on the space.
   */
  public static Pattern getParameterPattern()
  {
    String varPatternStr = ExecutionEnv.getVariablePattern().toString();
    String variableDelimiter = ",?";
    return Pattern.compile("^" + varPatternStr + "(" + variableDelimiter + varPatternStr + ")*$");
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    this.envMap.forEach((key, value) ->
    {
      value = value != null && !value.equals("N/A") ? value : "";
      sb.append("(").append(key).append("=").append(value).append(")").append(" ");
    });
    // Drops the space after the last pair; an empty map would make this length negative.
    sb.setLength(sb.length() - 1);
    return sb.toString();
  }

  /**
   * Constant names are used as the map keys through name(), so they must spell the real variable
   * names.
   */
  public enum EnvVar
  {
    LOCAL,
    ORACLE_BASE,
    ORACLE_HOME,
    ORACLE_PATH,
    ORACLE_SID,
    ORACLE_UNQNAME,
    PATH,
    PERL5LIB,
    SQLPATH,
    TNS_ADMIN,
    LDAP_ADMIN,
    TWO_TASK,
    LANG,
    LC_ALL,
    LD_LIBRARY_PATH,
    LD_LIBRARY_PATH_64,
    LIBPATH,
    TMP,
    TMPDIR,
    TEMP;
  }

  public enum SelectDB
  {
    SOURCE,
    TARGET,
    TARGET_CDB;

    private boolean isSource()
    {
      return this == SOURCE;
    }

    private boolean isTargetCDB()
    {
      return this == TARGET_CDB;
    }
  }

  /**
   * Starts every core value as "N/A" and lets the fluent setters override them before build().
   */
  public static class ExecutionEnvBuilder
  {
    private final CommonConfig config;
    private final String oracleHome;
    private final ExecutionEnv.SelectDB selectDB;
    private final String sqlFileDir;
    private String oracleSid = "N/A";
    private String oracleBase = "N/A";
    private String tnsAdmin = "N/A";
    private String ldapAdmin = "N/A";
    private String workDir;
    private String envPath;

    /**
     * TARGET_CDB takes its SID from the optional target CDB or "N/A", while the other two use the
     * configured SID. Home, base, TNS and LDAP come from the source side only for SOURCE.
     */
    public ExecutionEnvBuilder(CommonConfig config, ExecutionEnv.SelectDB selectDB)
    {
      // Assigned before setEnvPath runs at the end of the constructor, because setEnvPath reads
      // it.
      this.sqlFileDir = Settings.isSettingsDefined() ? Settings.getInstance().getSqlFileDir(): "N/A";
      this.config = config;
      if (!selectDB.isSource() && selectDB.isTargetCDB())
      {
        this.oracleSid = Objects.requireNonNull(config.getOptionalTargetCdb().orElse("N/A"));
      }
      else
      {
        this.oracleSid = Objects.requireNonNull(config.getSid());
      }
      this.oracleHome = Objects.requireNonNull(selectDB.isSource() ? config.getSourceHome() : config.getTargetHome());
      this.oracleBase = Objects.requireNonNull(selectDB.isSource() ? config.getSourceBase() : config.getTargetBase());
      this.tnsAdmin = Objects.requireNonNull(selectDB.isSource() ? config.getSourceTnsAdminDir() : config.getTargetTnsAdminDir());
      this.ldapAdmin = Objects.requireNonNull(selectDB.isSource() ? config.getSourceLdapAdminDir() : config.getTargetLdapAdminDir());
      setWorkDir(getDefaultWorkingDir(config));
      setEnvPath(this.workDir);
      this.selectDB = selectDB;
    }

    /**
     * Without a config, build() uses the core constructor. The work directory is the shared temp
     * directory, and the database selection is fixed to SOURCE.
     */
    public ExecutionEnvBuilder(String oracleHome)
    {
      this.sqlFileDir = Settings.isSettingsDefined() ? Settings.getInstance().getSqlFileDir(): "N/A";
      this.config = null;
      this.oracleHome = oracleHome;
      setWorkDir(getDefaultWorkingDir(null));
      setEnvPath(this.workDir);
      this.selectDB = SelectDB.SOURCE;
    }

    public ExecutionEnvBuilder oracleSid(String oracleSid)
    {
      this.oracleSid = oracleSid;
      return this;
    }

    public ExecutionEnvBuilder oracleBase(String oracleBase)
    {
      this.oracleBase = oracleBase;
      return this;
    }

    public ExecutionEnvBuilder tnsAdmin(String tnsAdmin)
    {
      this.tnsAdmin = tnsAdmin;
      return this;
    }

    public ExecutionEnvBuilder ldapAdmin(String ldapAdmin)
    {
      this.ldapAdmin = ldapAdmin;
      return this;
    }

    public ExecutionEnvBuilder setWorkDir(String workDir)
    {
      this.workDir = workDir;
      return this;
    }

    public ExecutionEnvBuilder setEnvPath(String envPath)
    {
      // For example, an env path "/logs" with SQL file directory "sql" becomes "/logs", DIR_SEP,
      // "sql".
      if (sqlFileDir.equals("N/A"))
        this.envPath = envPath;
      else
        this.envPath = String.join(Constants.DIR_SEP, envPath, sqlFileDir);
      return this;
    }

    public ExecutionEnv build()
    {
      // A config triggers custom-variable parsing and ORACLE_UNQNAME; otherwise only the core
      // variables are set.
      if (this.config != null)
        return new ExecutionEnv(this.config, this);
      else
        return new ExecutionEnv(this);
    }

    private String getDefaultWorkingDir(CommonConfig config)
    {
      if (config == null)
      {
        return Constants.TMP_DIR;
      }
      else
      {
        // The log directory is created if missing, and failure throws IllegalStateException with a
        // localized message.
        File workDir = new File(config.getLogDir());
        if (workDir.isDirectory() || workDir.mkdirs())
          return workDir.getAbsolutePath();
        else
          throw new IllegalStateException(Language.getInstance().txt("EE_MSG_1"));
      }
    }

  }
}
