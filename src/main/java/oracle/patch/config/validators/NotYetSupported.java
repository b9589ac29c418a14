package oracle.patch.config.validators;

import java.util.Optional;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that rejects any value other than N/A, as the parameter is not supported yet
 *
 */
public class NotYetSupported extends PatchConfigValidator<Void> {

    /**
     * Constructor
     *
     * @param value         the value to validate
     * @param prefix        the config parameter prefix
     * @param parameterName the parameter name
     */
    private NotYetSupported(final String value, final String prefix, final String parameterName) {
        super(value, prefix, parameterName, null);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link NotYetSupported}
     *
     * @return the validation supplier
     */
    public static ValidationSupplier<NotYetSupported> newSupplier() {
        return NotYetSupported::new;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        if (!value.equals("N/A")) {
            return Optional.of(
                    new String[] {
                            lang.entxt("NOT_YET_SUPPORTED", parameterName, prefix),
                            lang.txt("NOT_YET_SUPPORTED", parameterName, prefix)
                    });
        }
        return Optional.empty();
    }
}
