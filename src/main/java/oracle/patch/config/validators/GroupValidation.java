package oracle.patch.config.validators;

import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.helpers.PatchUtilities;

/**
 * {@link PatchConfigValidator} that validates if configured value is a group
 *
 */
public class GroupValidation extends PatchConfigValidator<String> {

    /**
     * {@link List} of groups the current user is a member of
     */
    public static final List<String> groups =
            PatchUtilities.getGroupsOfCurrentUser(Utilities.getNoLoggingLogger()).orElse(null);

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private GroupValidation(final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                            final String value,
                            final String prefix,
                            final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link GroupValidation}
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<GroupValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) -> new GroupValidation(builderMethod, value, prefix, parameterName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (value.equals("N/A") || Constants.IS_WINDOWS) {
            return Optional.empty();
        }

        final List<String> groups = GroupValidation.getGroups()
                .orElse(null);

        if (groups == null) {
            return Optional.of(
                    new String[] {
                            lang.entxt("GROUP_FAIL", parameterName, prefix),
                            lang.txt("GROUP_FAIL", parameterName, prefix)
                    }
            );
        }

        if (!GroupValidation.isAMemberOfGroup(value))
            return Optional.of(
                    new String[] {
                            lang.entxt("GROUP_NOT_A_GROUP", value, parameterName, prefix),
                            lang.txt("GROUP_NOT_A_GROUP", value, parameterName, prefix)
                    }
            );

        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(value));

        return Optional.empty();
    }

    /**
     * Checks whether the current user is a member of a particular group
     *
     * @param group the group description to check
     * @return whether they are a member
     */
    public static boolean isAMemberOfGroup(String group) {
        return groups != null && groups.contains(group);
    }

    /**
     * @return the list of groups that the current user is a member of
     */
    static Optional<List<String>> getGroups() {
        return Optional.ofNullable(GroupValidation.groups);
    }
}
