package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that validates {@link Integer} values
 *
 */
public class NumberValidation extends PatchConfigValidator<Integer> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link Integer} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private NumberValidation(final Function<PatchConfigBuilder, Consumer<Integer>> builderMethod,
                             final String value,
                             final String prefix,
                             final String parameterName) {

        super(value, prefix, parameterName, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link NumberValidation}
     *
     * @param builderMethod {@link Function} to {@link Integer} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<NumberValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<Integer>> builderMethod) {

        return (value, prefix, parameterName) -> new NumberValidation(builderMethod, value, prefix, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (value.equals("N/A")) {
            return Optional.empty();
        }

        int majorVersion;
        try {
            majorVersion = Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return Optional.of(
                    new String[] {
                            lang.entxt("VERSION_FAIL", parameterName, prefix),
                            lang.txt("VERSION_FAIL", parameterName, prefix)
                    }
            );
        }

        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(majorVersion));

        return Optional.empty();
    }
}
