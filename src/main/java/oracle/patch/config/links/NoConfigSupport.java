/*
 * Generates a starter configuration when the run has neither --config nor --config-values. From a
 * SID and a source home it derives a logs location, writes a config.cfg of default patching values
 * there, creates the jobs, config and patches folders, and points the gear at the new file.
 * process wraps process_, passes the gear on only when generation succeeds or is skipped, and
 * turns CommonException and IOException into ConfigurationError. The three env fields are fixed at
 * construction and read only inside process_.
 */
package oracle.patch.config.links;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.config.CliOption;
import oracle.commons.config.parser.FileParser;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.CommonConfigUtils;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.pojo.DbAvailability;
import oracle.patch.pojo.PatchApply;
import oracle.patch.pojo.PatchMethod;

/**
 * This CLILink extension is designed to support the no-configuration user case.
 * No-configuration cases for standard databases depend on the existence of a couple of values. This class uses
 * such information to create no-config support files under the logs location.
 */
public class NoConfigSupport extends CLILink<PatchSettingsGear>
{
   private final Language       lang = Language.getInstance();
   /**
    * envSid and envOH must both be non-null for a file to be generated. envTnsAdmin may be null,
    * and then its entry in the content becomes an empty line.
    */
   private final String         envOH;
   private final String         envSid;
   private final String         envTnsAdmin;


   /**
    * @param envOH       Oracle home to use as source home
    * @param envSid      SID of the database
    * @param envTnsAdmin TNS admin directory of the source
    */
   public NoConfigSupport(final String envOH,
                          final String envSid,
                          final String envTnsAdmin)
   {
      this.envOH = envOH;
      this.envSid = envSid;
      this.envTnsAdmin = envTnsAdmin;
   }


   public NoConfigSupport()
   {
      // Uses the three Constants values in place of caller-given ones.
      this(Constants.ORACLE_HOME_ENV, Constants.ORACLE_SID_ENV, Constants.TNS_ADMIN_ENV);
   }


   @Override
   public void process(PatchSettingsGear gear)
   {
      try
      {
         process_(gear);
         // Reached only after process_ returns normally, including the skip case, so any failure
         // stops the chain here.
         nextLink(gear);
      }
      catch ( CommonException | IOException e )
      {
         // Both checked failure types surface as the unchecked ConfigurationError, keeping the
         // original as the cause.
         throw new ConfigurationError(e.getMessage(), e);
      }
   }


   private void process_(final PatchSettingsGear gear) throws IOException, CommonException
   {
      final UpgLogger logger = gear.getLogger();
      // All no-config support actions are skipped when --config or --config-values is given
      boolean hasConfig = gear.getOptionsList().hasOption(CliOption.CONFIG.val());
      boolean isConfigValues = gear.getOptionsList().hasOption(CliOption.CONFIG_VALUES.val());

      if ( !hasConfig && !isConfigValues )
      {
         // Both values are required because they are the only inputs for resolving the logs
         // location below.
         if ( this.envSid != null && this.envOH != null )
         {
            final String utilityName = BootSettings.utilityName.get();
            final String prefix = BootSettings.getOptions().getUtility()
                                              .map(Utility::getPrefix).orElse("N/A");

            // The two-line byte source holds just the sid and source_home keys under the utility
            // prefix, which is enough for the logs location lookup. With no utility set, the
            // prefix is the literal N/A.
            FileParser fileParser = FileParser.newByteInstance(String.join(
               Constants.NEW_LINE,
                  String.format("%s.%s=%s", prefix, "sid", this.envSid),
                  String.format("%s.%s=%s", prefix, "source_home", this.envOH))
                                                               .getBytes(),
                                                         true);

            // Resolve the logs location from a minimal in-memory configuration
            CommonConfigUtils.setDefaultLocation(fileParser, gear);
            final Path defaultBaseDir = CommonConfigUtils.getLogsLocation(fileParser, gear, false);

            logger.info(lang.entxt("NCS_LOCATION", defaultBaseDir));
            StdUtil.errPrintln(lang.entxt("NCS_LOCATION", defaultBaseDir));

            // The global directory is only named in the file content; unlike the three folders
            // below, it is not created here.
            final Path defaultGlobalDir = defaultBaseDir.resolve("global");
            final Path jobDir = defaultBaseDir.resolve("jobs");
            final Path configDir = defaultBaseDir.resolve("config");
            final Path configFile = configDir.resolve("config.cfg");
            final Path patchDir = defaultBaseDir.resolve("patches");
            // The list keeps a fixed order. A null envTnsAdmin yields an empty line rather than
            // removing the entry. target_home appends .target to envOH, so a home of /u01/db gives
            // /u01/db.target.
            final List<String> configContent = Arrays.asList(
               lang.txt("CONFIG_VALUES_COMMENT", utilityName),
               lang.txt("NCS_GLOBAL_PARAMETERS"),
               String.format("global.global_log_dir=%s",
                             defaultGlobalDir),
               lang.txt("NCS_DB_LOCAL_PARAMETERS", this.envSid),
               String.format("%s.%s=%s", prefix, "log_dir",
                             jobDir),
               String.format("%s.%s=%s", prefix, "sid",
                             this.envSid),
               String.format("%s.%s=%s", prefix, "source_home",
                             this.envOH),
               this.envTnsAdmin != null ? String.format(
                  "%s.%s=%s", prefix, "source_tns_admin_dir",
                  this.envTnsAdmin) : "",
               String.format("%s.%s=%s", prefix, "target_home",
                             this.envOH + ".target"),
               String.format("%s.%s=%s", prefix, "folder",
                             patchDir),
               String.format("%s.%s=%s", prefix, "patch",
                             PatchApply.RECOMMENDED),
               String.format("%s.%s=%s", prefix, "download",
                             "NO"),
               String.format("%s.%s=%s", prefix, "db_availability",
                             DbAvailability.OFFLINE),
               String.format("%s.%s=%s", prefix, "method",
                             PatchMethod.OUTOFPLACE)
            );

            // Called with a fourteen-digit yyyyMMddHHmmss stamp of the current time, before the
            // directories are created and the content is written.
            CommonConfigUtils.makeConfigFile(configFile.toString(),
                                             new SimpleDateFormat("yyyyMMddHHmmss").format(
                                                new Date()));

            // The gear receives the path before the file exists. The writes below must succeed, or
            // their IOException reaches process as a ConfigurationError.
            gear.setUserConfigFile(configFile.toString());

            Files.createDirectories(jobDir);
            Files.createDirectories(configDir);
            Files.createDirectories(patchDir);
            Utilities.writeAryToFile(configFile, configContent);
         }
         else
         {
            // With no config option and a missing SID or source home there is nothing to build
            // from, so the run stops.
            throw new ConfigurationError(lang.txt("NCS_NO_CONFIG_OR_DB"));
         }
      }
      else
      {
         // With either option present nothing is written, and process still passes the gear to the
         // next link.
         logger.info(lang.entxt("SKIPPING_LINK", getClass().getName()));
      }

   }
}
