package oracle.patch.jvalid;

import java.util.Optional;

import oracle.commonx.config.jvalid.AbstractValidable;
import oracle.commonx.pojos.DeployMode;
import oracle.patch.config.PatchConfig;

/**
 * Base of the validations the patch utility runs on each configuration before the jobs start.
 *
 * A validation that applies to a configuration in the current mode forgets the reason of an earlier
 * failure before it checks the configuration again.
 */
public abstract class PatchValidable extends AbstractValidable<PatchConfig> {

  @Override
  public Optional<String> validate(PatchConfig config, DeployMode depMode) {
    if (!appliesTo(config, depMode)) {
      return Optional.empty();
    }
    clearBrokenRule();
    if (isValidSetup(config, depMode)) {
      return Optional.empty();
    }
    return Optional.of(getBrokenRuleDetails().orElseGet(this::validationSummary));
  }
}
