package oracle.patch.config.validators;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.context.Constants;
import oracle.patch.pojo.PatchApply;

/**
 * {@link PatchConfigValidator} that validates {@link String} values against a regular expression.
 */
public class PatternValidation extends PatchConfigValidator<String> {

    /**
     * The {@link Pattern} object for the regular expression this validation will use
     */
    private final Pattern pattern;

    /**
     * Whether the value may be N/A
     */
    private final boolean optional;

    /**
     * Separator for multiple values, or null for a single value
     */
    private final String multiple;

    /**
     * Constructor
     *
     * @param pattern       the {@link Pattern} this validation will use in {@link
     *                      PatchConfigValidator#validateAndBuild(PatchConfigBuilder)}
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameter     the parameter name
     */
    private PatternValidation(final Pattern pattern,
                              final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                              final String value,
                              final String prefix,
                              final String parameter) {
        this(pattern, builderMethod, value, prefix, parameter, false, null);
    }

    /**
     * Constructor
     *
     * @param pattern       the {@link Pattern} this validation will use in {@link
     *                      PatchConfigValidator#validateAndBuild(PatchConfigBuilder)}
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     * @param optional      whether the validation is considered optional
     */
    private PatternValidation(final Pattern pattern,
                              final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                              final String value,
                              final String prefix,
                              final String parameterName,
                              final boolean optional,
                              final String multiple) {
        super(value, prefix, parameterName, builderMethod);
        this.pattern = pattern;
        this.optional = optional;
        this.multiple = multiple;
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PatternValidation} for SID names
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param optional      whether this validation is optional
     * @return the validation supplier
     */
    public static ValidationSupplier<PatternValidation> nameSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
            final boolean optional) {
        final Pattern sidPattern = Pattern.compile(
                "^[A-Za-z][A-Za-z0-9]*$");

        return (value, prefix, parameter) ->
                new PatternValidation(sidPattern, builderMethod, value, prefix, parameter, optional, null);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PatternValidation} for instance names
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<PatternValidation> instanceSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        final Pattern instancePattern = Pattern.compile(
                "^[\\w\\-_.]+$");

        return (value, prefix, parameter) -> new PatternValidation(instancePattern, builderMethod, value, prefix, parameter);
    }

    public static ValidationSupplier<PatternValidation> multipleInstancesSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        // comma-separated names of 1 to 15 letters, digits or hyphens
        final Pattern multipleInstancePattern = Pattern.compile(
                "^[a-z0-9-]{1,15}$", Pattern.CASE_INSENSITIVE);

        return (value, prefix, parameter) ->
                new PatternValidation(multipleInstancePattern, builderMethod, value, prefix, parameter, true, ",");
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PatternValidation} for windows accounts with optional domains
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<PatternValidation> windowsAccountTypeSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameter) ->
                new PatternValidation(Constants.WINDOWS_ACCOUNT_TYPE_PATTERN, builderMethod, value, prefix, parameter, true, null);
    }

    public static ValidationSupplier<PatternValidation> drainTimeOutSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {

        return (value, prefix, parameter) ->
                new PatternValidation(oracle.commons.context.Constants.DRAIN_TIMEOUT_PATTERN, builderMethod, value,
                        prefix, parameter, true, null);
    }

    public static ValidationSupplier<PatternValidation> patchSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        String supportOptions = Arrays.stream(PatchApply.values()).filter(PatchApply::isSupported).map(e -> {
            String element;
            if (e == PatchApply.RU || e == PatchApply.OJVM || e == PatchApply.OCW) {
                element = "%s(:\\d{2}\\.\\d{1,2}(\\.\\d)?)?";
                element = String.format(element, e.name().toUpperCase());
            } else {
                if (e == PatchApply.PATCH_NUMBER) {
                    element = "\\d+";
                } else {
                    element = e.name().toUpperCase();
                }
            }
            return element;
        }).collect(Collectors.joining("|"));
        String regex = "^(%s)(,(\\s?)(%s))*$";
        regex = String.format(regex, supportOptions, supportOptions);
        Pattern patchPattern = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        return (value, prefix, parameter) ->
                new PatternValidation(patchPattern, builderMethod, value, prefix, parameter);
    }

    public static ValidationSupplier<PatternValidation> oraLpEnableSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod
    ) {
        final Pattern oraLpEnablePattern = Pattern.compile(
                "[012]",
                Pattern.CASE_INSENSITIVE);

        return (value, prefix, parameter) ->
                new PatternValidation(oraLpEnablePattern, builderMethod, value, prefix, parameter, true, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (this.optional && value.equalsIgnoreCase("N/A")) {
            return Optional.empty();
        }

        if (multiple != null && !multiple.isEmpty()) {
            //multiple names/services: split separator, verify each value
            final Set<String> existingNames = new HashSet<>();
            for (final String name : value.split(multiple)) {
                if (!existingNames.add(name.toLowerCase()) || !pattern.matcher(name).matches()) {
                    return Optional.of(
                            new String[] {
                                    lang.entxt("FORMAT_FAIL", parameterName, prefix),
                                    lang.txt("FORMAT_FAIL", parameterName, prefix)
                            }
                    );
                }
            }
        } else {
            if (!pattern.matcher(value).matches()) {
                return Optional.of(
                        new String[] {
                                lang.entxt("FORMAT_FAIL", parameterName, prefix),
                                lang.txt("FORMAT_FAIL", parameterName, prefix)
                        }
                );
            }
        }
        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(value));
        return Optional.empty();
    }
}
