package oracle.patch.config;

import oracle.patch.config.validators.PatchConfigValidator;

/**
 * Creates the {@link PatchConfigValidator} of a configuration parameter once its raw value is known.
 *
 * @param <T> the type of validator created
 */
@FunctionalInterface
public interface ValidationSupplier<T extends PatchConfigValidator<?>> {

  /**
   * Creates the validator for a value of the configuration file.
   *
   * @param value         the raw value read from the configuration file
   * @param prefix        the prefix of the parameter
   * @param parameterName the name of the parameter
   * @return the validator of the value
   */
  T get(String value, String prefix, String parameterName);
}
