package oracle.patch.config.validators;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commonx.config.links.GlobalParametersValidator;
import oracle.commonx.pojos.UserAction;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that parses and validates configured {@link UserAction}s
 *
 */
public class ParseUserAction extends PatchConfigValidator<UserAction> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link UserAction} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private ParseUserAction(final Function<PatchConfigBuilder, Consumer<UserAction>> builderMethod,
                            final String value,
                            final String prefix,
                            final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link ParseUserAction}.
     *
     * @param builderMethod {@link Function} to {@link UserAction} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the {@link ValidationSupplier}
     */
    public static ValidationSupplier<ParseUserAction> actionSupplier(
            final Function<PatchConfigBuilder, Consumer<UserAction>> builderMethod) {

        return (value, prefix, parameterName) -> new ParseUserAction(builderMethod, value, prefix, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        UserAction userAction = GlobalParametersValidator.validateAction(value);
        if (!userAction.isValid()) {
            return Optional.of(
                    new String[] {
                            lang.entxt("UA_FAIL", parameterName, prefix),
                            lang.txt("UA_FAIL", parameterName, prefix)
                    }
            );
        }
        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(userAction));
        return Optional.empty();
    }
}
