/*
 * Checks the home to create first against the source home of the same entry, then against every
 * entry held by PatchSettings. Paths are made absolute and normalized before any comparison. The
 * first conflict found sets the localized and English messages and fails the validation; an entry
 * whose target home is N/A is never checked.
 */
package oracle.patch.jvalid;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;

import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;

/**
 * Checks that the Oracle home to create is a home of its own: it is not the source home of the
 * database, and no other entry of the configuration file creates the same home.
 */
public class UniqueOracleHomeValidator extends PatchValidable {

  private UniqueOracleHomeValidator() {
  }

  public static UniqueOracleHomeValidator newInstance() {
    return new UniqueOracleHomeValidator();
  }

  @Override
  public boolean appliesTo(PatchConfig config, DeployMode depMode) {
    // N/A marks an undefined target home, which leaves nothing to compare.
    return !depMode.isDownload() && !config.getTargetHome().equals("N/A");
  }

  @Override
  public boolean isValidSetup(PatchConfig config, DeployMode depMode) {
    String prefix = config.getPrefix().orElse("prefix");
    // Normalized once, so "/u01/app/../db/19" and "/u01/db/19" compare equal below.
    Path targetHome = normalize(config.getTargetHome());

    if (config.isSourceHomeDefined() && targetHome.equals(normalize(config.getSourceHome()))) {
      message = lang.txt("UOH_SAME_AS_SOURCE", config.getTargetHome(), prefix);
      messageEN = lang.entxt("UOH_SAME_AS_SOURCE", config.getTargetHome(), prefix);
      return false;
    }

    // The identity test skips this entry itself, and entries with an undefined home are skipped
    // too; only the first clash is reported.
    Optional<PatchConfig> conflicting = PatchSettings.getInstance().getConfigEntries().stream()
        .filter(other -> other != config)
        .filter(other -> !other.getTargetHome().equals("N/A"))
        .filter(other -> normalize(other.getTargetHome()).equals(targetHome))
        .findFirst();

    if (conflicting.isPresent()) {
      String otherPrefix = conflicting.get().getPrefix().orElse("prefix");
      message = lang.txt("UOH_SHARED_TARGET", config.getTargetHome(), prefix, otherPrefix);
      messageEN = lang.entxt("UOH_SHARED_TARGET", config.getTargetHome(), prefix, otherPrefix);
      return false;
    }

    return true;
  }

  private static Path normalize(String home) {
    // A relative path is resolved against the working directory, and normalizing is purely
    // textual, so symbolic links are not followed.
    return Paths.get(home).toAbsolutePath().normalize();
  }

  @Override
  public String validationSummary() {
    return lang.txt("UOH_SUMMARY");
  }
}
