package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that validates {@code YES} or {@code NO} only input
 *
 */
public class YesOrNo extends PatchConfigValidator<Boolean> {

    /**
     * Whether this validation is optional
     */
    private final boolean optional;

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link Boolean} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameter     the parameter name
     * @param optional      whether this validation is optional
     */
    YesOrNo(final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod,
            final String value,
            final String prefix,
            final String parameter,
            final boolean optional) {
        super(value, prefix, parameter, builderMethod);
        this.optional = optional;
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link YesOrNo}
     *
     * @param builderMethod {@link Function} to {@link Boolean} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<YesOrNo> newSupplier(
            final Function<PatchConfigBuilder, Consumer<Boolean>> builderMethod,
            final boolean optional) {

        return (value, prefix, parameter) -> new YesOrNo(builderMethod, value, prefix, parameter, optional);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (this.optional && value.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }

        final Pattern yesNo = Pattern.compile(String.format("^(%s|%s)$", "YES", "NO"),
                Pattern.CASE_INSENSITIVE);

        if (!yesNo.matcher(value).matches()) {
            return Optional.of(
                    new String[] {
                            lang.entxt("YES_NO_FAIL", parameterName, prefix),
                            lang.txt("YES_NO_FAIL", parameterName, prefix)
                    }
            );
        }

        this.getBuilderMethod().ifPresent(
                b -> b.apply(builder).accept(value.trim().equalsIgnoreCase("YES")));

        return Optional.empty();
    }
}
