package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} for free text values (connect strings, names, environment settings):
 * the value is handed to the {@link PatchConfigBuilder} as it is, an undefined value (N/A) included,
 * so the builder can work out its default. Only an empty value is refused.
 */
public class TextValidation extends PatchConfigValidator<String> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private TextValidation(final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                           final String value,
                           final String prefix,
                           final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link TextValidation}
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<TextValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) -> new TextValidation(builderMethod, value, prefix, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (value.trim().isEmpty()) {
            return Optional.of(
                    new String[] {
                            lang.entxt("FORMAT_FAIL", parameterName, prefix),
                            lang.txt("FORMAT_FAIL", parameterName, prefix)
                    }
            );
        }

        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(value.trim()));
        return Optional.empty();
    }
}
