/*
 * Handles the patching command line on top of CLIOptionsParser. The superclass parses the
 * arguments with a PatchCLIParamsVerifier, and this class supplies three outputs it can ask for: a
 * text listing of precheck checks, a sample configuration file and the help text. process lets the
 * superclass work on the gear first and then passes the gear to the next link.
 */
package oracle.patch.config.links;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import oracle.commons.boot.BootSettings;
import oracle.commons.boot.Utility;
import oracle.commons.context.Constants;
import oracle.commons.pojo.ResourceKey;
import oracle.commons.utils.errors.COM111;
import oracle.commonx.config.links.CLIOptionsParser;
import oracle.commonx.io.StdUtil;
import oracle.commonx.lang.Language;
import oracle.commonx.utils.errors.ConfigurationError;
import oracle.patch.config.PatchCLIParamsVerifier;
import oracle.patch.config.PatchSettingsGear;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.PatchStage;
import oracle.patch.utils.ux.PatchConfigFileMaker;
import oracle.upgrade.commons.dbinspector.tools.Check;

import org.apache.commons.cli.CommandLine;

/**
 * This class extension of CLIOptionsParser handles the patching command-line options: it lists checks,
 * creates sample configuration files and shows the patching help text.
 *
 * This utility will use the Language class to create all its log texts
 */
public final class PatchOptionsParser extends CLIOptionsParser<PatchSettingsGear>
{
   private final Language lang = Language.getInstance();

   /**
    * @param args command-line arguments to be passed to this class to be processed.
    */
   public PatchOptionsParser(String[] args)
   {
      // PatchCLIParamsVerifier::new is passed as a factory, so the superclass creates the verifier
      // itself.
      super(args, PatchCLIParamsVerifier::new);
   }


   @Override
   public void process(PatchSettingsGear gear)
   {
      // super.process runs first, so the gear is filled in before the next link sees it.
      super.process(gear);
      nextLink(gear);
   }


   @Override
   protected String listChecks(final PatchSettingsGear gear,
                               final String checkName)
   {
      final List<Check<?, ?, ?, ?>> checks;
      try
      {
         // Checks come from a fake list built for the PRECHECKS stage. A null checkName keeps all
         // of them; otherwise names are matched ignoring case, so abc selects a check named ABC.
         // Results are sorted by name, and a COM111 becomes a ConfigurationError.
         checks = PatchUtilities.getFakeCheckList(PatchStage.PRECHECKS,
                                                  gear.getLogger()).getChecks().stream()
                                .filter(c -> checkName == null || c.getCheckName()
                                                                   .equalsIgnoreCase(checkName))
                                .sorted(Comparator.comparing(Check::getCheckName))
                                .collect(Collectors.toList());
      }
      catch ( final COM111 e )
      {
         throw new ConfigurationError(e.getMessage(), e);
      }

      final StringBuilder sb = new StringBuilder();
      // Each detail line below is prefixed with the indent obtained for the Check : label.
      final String indent = getIndent("Check : ");

      final ResourceBundle checkMessages = BootSettings.getOptions().getBundle(
         ResourceKey.CHECK_MESSAGES);

      for ( final Check<?, ?, ?, ?> check : checks )
      {
         sb.append("Check : ").append(check.getCheckName()).append(Constants.NEW_LINE);
         // Description and fixup text are looked up as CHECK.<name>.RULE and CHECK.<name>.ACTION.
         // ResourceBundle.getString throws MissingResourceException when a key is absent, and trim
         // drops surrounding whitespace.
         sb.append(indent).append("Description : ").append(checkMessages.getString(
            "CHECK." + check.getCheckName() + ".RULE").trim()).append(Constants.NEW_LINE);
         sb.append(indent).append("Fixup Action : ").append(checkMessages.getString(
            "CHECK." + check.getCheckName() + ".ACTION").trim()).append(Constants.NEW_LINE);
         sb.append(indent).append("Severity : ").append(check.getSeverity()).append(
            Constants.NEW_LINE);
         sb.append(indent).append("Fixup Stage : ").append(check.getFixupStage()).append(
            Constants.NEW_LINE);
         sb.append(indent).append("Min Version(inclusive) Check applies : ").append(
            check.getMinIncVersion()).append(Constants.NEW_LINE);
         sb.append(indent).append("Max Version(exclusive) Check applies : ").append(
            check.getMaxExcVersion()).append(Constants.NEW_LINE);
         sb.append(indent).append("Check Introduced Version : ").append(
            check.getIntroducedInRelease()).append(Constants.NEW_LINE);
         sb.append(indent).append("Check Removed Version : ").append(
            check.getRemovedInRelease()).append(Constants.NEW_LINE);
         // Prints the raw isFixable value under the manual-or-automatic label.
         sb.append(indent).append("Manual Fixup or Automatic : ").append(
            check.isFixable()).append(Constants.NEW_LINE);

         // Two line breaks end each entry. With no matching check, the method returns an empty
         // string.
         sb.append(Constants.NEW_LINE).append(Constants.NEW_LINE);
      }

      return sb.toString();
   }

   @Override
   protected String createSampleConfigFile(String[] taskOptions, Map<String, String> buildInfo, CommandLine commandLine)
   {
      // PatchConfigFileMaker writes the file; its path is echoed on standard output and returned.
      final String pathCFG = PatchConfigFileMaker.createConfigFile(taskOptions, buildInfo, commandLine);
      StdUtil.println(lang.txt("OP_FILE_CREATED", pathCFG));
      return pathCFG;
   }


   @Override
   protected void showHelp()
   {
      // Help goes to standard error, filled with the jar-and-option text from Utility.AUTOPATCH.
      StdUtil.errPrintln(lang.txt("AP_HELP_TEXT", Utility.AUTOPATCH.getJarWithOption()));
   }
}
