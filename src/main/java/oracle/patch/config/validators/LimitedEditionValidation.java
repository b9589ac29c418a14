package oracle.patch.config.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commonx.pojos.pojos.DbEdition;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link EnumValidation} that only accepts the supported {@link DbEdition}s.
 *
 */
public class LimitedEditionValidation extends EnumValidation<DbEdition> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link DbEdition} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     * @param optional      whether this is an optional validation
     */
    LimitedEditionValidation(
            final Function<PatchConfigBuilder, Consumer<DbEdition>> builderMethod,
            final String value,
            final String prefix,
            final String parameterName,
            final boolean optional) {

        super(DbEdition.class, builderMethod, value, prefix, parameterName, optional);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link LimitedEditionValidation}
     *
     * @param builderMethod {@link Function} from {@link PatchConfigBuilder} to a {@link DbEdition}
     *                      {@link Consumer} to set by this <code>value</code>
     * @param optional      whether this validation is optional
     * @return the {@link ValidationSupplier}
     */
    public static ValidationSupplier<LimitedEditionValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<DbEdition>> builderMethod,
            final boolean optional) {

        return (value, prefix, paramName) ->
                new LimitedEditionValidation(builderMethod, value, prefix, paramName, optional);
    }

    /**
     * Validates the input and then if valid sets it in the builder using the provided builder method. If
     * input is invalid or the additional validation fails, we return a message
     *
     * @param builder the {@link PatchConfigBuilder}
     * @return an {@link Optional} containing any errors, otherwise an {@link Optional#empty()}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (this.optional && value.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }

        List<DbEdition> supportedEditions = Arrays.asList(DbEdition.EE, DbEdition.SE2, DbEdition.SE);

        DbEdition edition;
        try {
            edition = Enum.valueOf(enumClass, value.trim().toUpperCase());
            if (!supportedEditions.contains(edition)) {
                throw new IllegalArgumentException(value);
            }
        } catch (IllegalArgumentException e) {
            return Optional.of(
                    new String[] {
                            lang.entxt("DB_EDITION_FAIL", parameterName, prefix),
                            lang.txt("DB_EDITION_FAIL", parameterName, prefix)
                    }
            );
        }

        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(edition));
        return Optional.empty();
    }
}
