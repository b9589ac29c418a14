package oracle.patch.jvalid;

import java.util.Optional;

import oracle.commons.config.Settings;
import oracle.commonx.config.jvalid.Validable;
import oracle.commonx.lang.Language;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;

/**
 * Base of the validations the patch utility runs on each configuration before the jobs start.
 *
 * A validation tells whether it applies to a configuration in the current mode
 * ({@link #appliesTo(PatchConfig, DeployMode)}) and, if so, whether the configuration meets it
 * ({@link #isValidSetup(PatchConfig, DeployMode)}). A validation that fails leaves the reason in
 * {@link #message} (translated) and {@link #messageEN} (English).
 */
public abstract class PatchValidable implements Validable<PatchConfig> {

  /**
   * Reason of the failure, translated; null while the validation has not failed
   */
  protected String message = null;

  /**
   * Reason of the failure, in English; null while the validation has not failed
   */
  protected String messageEN = null;

  protected final Language lang = Language.getInstance();

  /**
   * @param config  configuration of one job
   * @param depMode the mode the utility runs in
   * @return true when the rule is checked for this configuration in this mode
   */
  public abstract boolean appliesTo(PatchConfig config, DeployMode depMode);

  /**
   * @param config  configuration of one job
   * @param depMode the mode the utility runs in
   * @return true when the configuration meets the rule; otherwise the reason is left in the messages
   */
  public abstract boolean isValidSetup(PatchConfig config, DeployMode depMode);

  /**
   * @return what the rule is about, translated
   */
  public abstract String validationSummary();

  /**
   * @return true when no further validation is worth running once this one failed
   */
  public boolean stopProcessing() {
    return false;
  }

  /**
   * Checks the rule in the mode the utility runs in.
   *
   * @param config configuration of one job
   * @return the reason the configuration breaks the rule, or empty if it meets it or the rule does not apply
   */
  @Override
  public Optional<String> validate(PatchConfig config) {
    DeployMode depMode = Settings.getInstance().getDepMode();
    if (!appliesTo(config, depMode)) {
      return Optional.empty();
    }
    message = null;
    messageEN = null;
    if (isValidSetup(config, depMode)) {
      return Optional.empty();
    }
    return Optional.of(message != null ? message : validationSummary());
  }

  /**
   * @return the reason of the failure, translated, if the validation failed
   */
  public Optional<String> getBrokenRuleDetails() {
    return Optional.ofNullable(this.message);
  }

  /**
   * @return the reason of the failure, in English, if the validation failed
   */
  public Optional<String> getBrokenRuleDetailsEN() {
    return Optional.ofNullable(this.messageEN);
  }
}
