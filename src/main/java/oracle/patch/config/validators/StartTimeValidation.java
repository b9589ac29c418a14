package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commonx.config.CommonConfigUtils;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that validates the start time parameter
 *
 */
public class StartTimeValidation extends PatchConfigValidator<String> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private StartTimeValidation(final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                                final String value,
                                final String prefix,
                                final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link StartTimeValidation}
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<StartTimeValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) -> new StartTimeValidation(builderMethod, value, prefix, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (!CommonConfigUtils.validateStartTime(value, logger)) {
            return Optional.of(
                    new String[] {
                            lang.entxt("FORMAT_FAIL", parameterName, prefix),
                            lang.txt("FORMAT_FAIL", parameterName, prefix)
                    }
            );
        }
        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(value));
        return Optional.empty();
    }
}
