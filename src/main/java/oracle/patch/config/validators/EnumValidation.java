/*
 * Checks a configuration value against the constants of a given enum type. newSupplier returns a
 * factory that binds the enum class, the builder setter and the optional flag, and takes the
 * value, prefix and parameter name. On success, validateAndBuild passes the matched constant to
 * the builder; on failure it returns two error messages and the builder is left untouched.
 */
package oracle.patch.config.validators;

import java.util.Arrays;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

public class EnumValidation<T extends Enum<T>> extends PatchConfigValidator<T> {

    final Class<T> enumClass;
    final boolean optional;

    EnumValidation(Class<T> enumClass, Function<PatchConfigBuilder, Consumer<T>> builderMethod,
                   String value, String prefix, String parameterName, boolean optional) {
        super(value, prefix, parameterName, builderMethod);
        this.enumClass = enumClass;
        this.optional = optional;
    }


    public static <T extends Enum<T>> ValidationSupplier<EnumValidation<T>> newSupplier(Class<T> enumClass,
                                                                                        Function<PatchConfigBuilder, Consumer<T>> builderMethod,
                                                                                        boolean optional) {
        return (value, prefix, parameterName) -> new EnumValidation<>(enumClass, builderMethod, value, prefix, parameterName, optional);
    }

    @Override
    public Optional<String[]> validateAndBuild(PatchConfigBuilder builder) {
        // "N/A" is compared in any case but untrimmed, and it skips both the lookup and the
        // builder call.
        if (optional && value.equalsIgnoreCase("N/A"))
            return Optional.empty();

        T instance;
        try {
            // Trimming and upper-casing let " linux_x64" match LINUX_X64; a name with no matching
            // constant throws IllegalArgumentException.
            instance = Enum.valueOf(enumClass, value.trim().toUpperCase());
        } catch (IllegalArgumentException e) {
            // Lists every constant name, sorted and joined with ", ", so the message shows the
            // accepted choices.
            String allowedValues = Arrays.stream(enumClass.getEnumConstants()).map(Enum::name).sorted().collect(Collectors.joining(", "));
            // Holds the entxt message first, then the txt message, built from the same key and
            // arguments.
            return Optional.of(new String[]{
                    lang.entxt("ENUM_FAIL", parameterName, prefix, allowedValues),
                    lang.txt("ENUM_FAIL", parameterName, prefix, allowedValues)
            });
        }

        // Reached only after a successful lookup; if no builder method is set, the value is
        // validated but not stored.
        getBuilderMethod().ifPresent(t -> t.apply(builder).accept(instance));

        return Optional.empty();
    }
}
