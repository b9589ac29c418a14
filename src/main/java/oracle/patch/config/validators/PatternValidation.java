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
    // regex to use for validation
    private final Pattern pattern;

    /**
     * Whether the value may be N/A
     */
    // Whether to skip the pattern check if the value is N/A
    private final boolean optional;

    /**
     * Separator for multiple values, or null for a single value
     */
    // Whether pattern applies to multiple values separated by <multiple>.
    // If not empty, the value is considered to be a list of values separated by it.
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
    private PatternValidation(Pattern pattern, Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                             String value, String prefix, String parameter) {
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
    private PatternValidation(Pattern pattern, Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                             String value, String prefix, String parameter, boolean optional, String multiple) {
        super(value, prefix, parameter, builderMethod);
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
    public static ValidationSupplier<PatternValidation> nameSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod, boolean optional) {
        Pattern sidPattern = Pattern.compile("^[A-Za-z][A-Za-z0-9]*$");
        return (v, pre, param) -> new PatternValidation(sidPattern, builderMethod, v, pre, param, optional, null);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PatternValidation} for instance names
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<PatternValidation> instanceSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        Pattern instancePattern = Pattern.compile("^[\\w\\-_.]+$");
        return (v, pre, param) -> new PatternValidation(instancePattern, builderMethod, v, pre, param);
    }

    public static ValidationSupplier<PatternValidation> multipleInstancesSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        // comma-separated names of 1 to 15 letters, digits or hyphens
        Pattern multipleInstancePattern = Pattern.compile("^[a-z0-9-]{1,15}$", Pattern.CASE_INSENSITIVE);
        return (v, pre, param) -> new PatternValidation(multipleInstancePattern, builderMethod, v, pre, param, true, ",");
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PatternValidation} for windows accounts with optional domains
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<PatternValidation> windowsAccountTypeSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (v, pre, param) -> new PatternValidation(Constants.WINDOWS_ACCOUNT_TYPE_PATTERN, builderMethod, v, pre, param, true, null);
    }

    public static ValidationSupplier<PatternValidation> drainTimeOutSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        return (v, pre, param) -> new PatternValidation(oracle.commons.context.Constants.DRAIN_TIMEOUT_PATTERN, builderMethod, v, pre, param, true, null);
    }

    public static ValidationSupplier<PatternValidation> patchSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        String supportOptions = Arrays.stream(PatchApply.values())
                .filter(PatchApply::isSupported)
                .map(patchApply -> {
                    if (patchApply == PatchApply.RU || patchApply == PatchApply.OJVM || patchApply == PatchApply.OCW)
                        return String.format("%s(:\\d{2}\\.\\d{1,2}(\\.\\d)?)?", patchApply.name().toUpperCase());
                    else if (patchApply == PatchApply.PATCH_NUMBER)
                        return "\\d+";
                    return patchApply.name().toUpperCase();
                })
                .collect(Collectors.joining("|"));
        // combine into single regular expression
        String patternString = String.format("^(%s)(,(\\s?)(%s))*$", supportOptions, supportOptions);
        Pattern patchPattern = Pattern.compile(patternString, Pattern.CASE_INSENSITIVE);
        return (v, pre, param) -> new PatternValidation(patchPattern, builderMethod, v, pre, param);
    }

    public static ValidationSupplier<PatternValidation> oraLpEnableSupplier(Function<PatchConfigBuilder, Consumer<String>> builderMethod) {
        Pattern oraLpEnablePattern = Pattern.compile("[012]", Pattern.CASE_INSENSITIVE);
        return (v, pre, param) -> new PatternValidation(oraLpEnablePattern, builderMethod, v, pre, param, true, null);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(PatchConfigBuilder builder) {
        if (optional && value.equalsIgnoreCase("N/A"))
            return Optional.empty();

        // Check the pattern
        if (multiple == null || multiple.isEmpty()) {
            // regex check just the one value
            if (!pattern.matcher(value).matches()) {
                return Optional.of(new String[]{
                        lang.entxt("FORMAT_FAIL", parameterName, prefix),
                        lang.txt("FORMAT_FAIL", parameterName, prefix)
                });
            }
        }
        else {
            //multiple names/services: split separator, verify each value
            // split the value into individual values and check for dupes and formatting
            Set<String> existingNames = new HashSet<>();
            for (String name : value.split(multiple)) {
                // Error if we already have name or if it doesn't match the pattern
                if (!existingNames.add(name.toLowerCase()) || !pattern.matcher(name).matches()) {
                    return Optional.of(new String[]{
                            lang.entxt("FORMAT_FAIL", parameterName, prefix),
                            lang.txt("FORMAT_FAIL", parameterName, prefix)
                    });
                }
            }
        }

        // Passed checks, so apply the value
        getBuilderMethod().ifPresent(consumerFunction -> consumerFunction.apply(builder).accept(value));

        return Optional.empty();
    }
}
