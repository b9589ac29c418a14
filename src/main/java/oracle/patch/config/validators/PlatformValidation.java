package oracle.patch.config.validators;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.config.platform.AruPlatformDetails;

/**
 * {@link PatchConfigValidator} that validates platform arguments
 *
 */
public class PlatformValidation extends PatchConfigValidator<AruPlatformDetails> {

    /**
     * Constructor
     *
     * @param builderMethod {@link Function} to {@link AruPlatformDetails} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameter     the parameter name
     */
    private PlatformValidation(final Function<PatchConfigBuilder, Consumer<AruPlatformDetails>> builderMethod,
                               final String value,
                               final String prefix,
                               final String parameter) {
        super(value, prefix, parameter, builderMethod);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link PlatformValidation}
     *
     * @param builderMethod {@link Function} to {@link AruPlatformDetails} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<PlatformValidation> newSupplier(
            final Function<PatchConfigBuilder, Consumer<AruPlatformDetails>> builderMethod) {

        return (value, prefix, parameter) -> new PlatformValidation(builderMethod, value, prefix, parameter);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        Optional<AruPlatformDetails> platformDetailsO = Arrays.stream(AruPlatformDetails.values())
                .filter(platform -> platform.getConfigAlias().equalsIgnoreCase(value))
                .findAny();
        if (!platformDetailsO.isPresent()) {
            List<String> supportedPlatforms = Arrays.stream(AruPlatformDetails.values())
                    .map(AruPlatformDetails::getConfigAlias)
                    .collect(Collectors.toList());
            return Optional.of(
                    new String[] {
                            lang.entxt("PLATFORM_FAIL", prefix, value, supportedPlatforms),
                            lang.txt("PLATFORM_FAIL", prefix, value, supportedPlatforms)
                    }
            );
        }
        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(platformDetailsO.get()));
        return Optional.empty();
    }
}
