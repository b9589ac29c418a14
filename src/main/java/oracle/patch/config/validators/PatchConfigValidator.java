package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfigBuilder;

/**
 * Base class for all {@link oracle.patch.config.PatchConfig} validators. These take in a
 * function that constructs a {@link PatchConfigBuilder} and applies a {@link T} consumer to that builder. They also
 * offer a {@link PatchConfigValidator#validateAndBuild(PatchConfigBuilder)} method which validates the configured
 * value and if valid sets it to the {@link PatchConfigBuilder} by applying the consumer of type {@link T}
 *
 */
public abstract class PatchConfigValidator<T> {

    /**
     * The value to validate.
     */
    final String value;

    /**
     * The prefix of the config parameter to be validated
     */
    final String prefix;

    /**
     * The name of the parameter to be validated.
     */
    final String parameterName;

    /**
     * The {@link UpgLogger} to use
     */
    final UpgLogger logger = Utilities.getNoLoggingLogger();


    /**
     * The {@link Language} for error reporting
     */
    final Language lang = Language.getInstance();

    /**
     * A {@link Function} from a {@link PatchConfigBuilder} to a {@link Consumer} of type T of that
     * {@link PatchConfigBuilder} used to build the new value and be able to set it on the builder after validation
     * passes
     */
    private final Function<PatchConfigBuilder, Consumer<T>> builderMethod;

    /**
     * Constructor
     *
     * @param value         the value to validate
     * @param prefix        the parameter prefix
     * @param parameterName the parameter name to validate
     * @param builderMethod the {@link PatchConfigBuilder} {@link Function} that parses the value and sets onto
     *                      {@link PatchConfigBuilder}
     */
    public PatchConfigValidator(final String value,
                                final String prefix,
                                final String parameterName,
                                final Function<PatchConfigBuilder, Consumer<T>> builderMethod) {
        this.value = value;
        this.prefix = prefix;
        this.parameterName = parameterName;
        this.builderMethod = builderMethod;
    }

    /**
     * Validates submitted value and if valid sets on the {@link PatchConfigBuilder} used by the implementing class
     *
     * @return an {@link Optional#empty()} if the value was valid and set to the builder currently in use,
     * otherwise an {@link Optional} containing an error translated message and a non-translated message
     */
    public abstract Optional<String[]> validateAndBuild(final PatchConfigBuilder builder);

    /**
     * @return the {@link Function} that parses the value and sets onto {@link PatchConfigBuilder} in a {@link
     * Optional}
     */
    final Optional<Function<PatchConfigBuilder, Consumer<T>>> getBuilderMethod() {
        return Optional.ofNullable(this.builderMethod);
    }
}
