package oracle.patch.config.validators;

import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;

/**
 * {@link PatchConfigValidator} that validates values naming a directory or a file of the file system
 *
 */
public class DirectoryValidator extends PatchConfigValidator<String> {

    /**
     * What is checked on the path
     */
    private enum Check {
        /**
         * Only that the value is a path
         */
        PATH,
        /**
         * That the path exists
         */
        EXISTS,
        /**
         * That the path is a directory this process can write to, or can be created
         */
        WRITABLE
    }

    /**
     * What is checked on the path
     */
    private final Check check;

    /**
     * Whether an undefined value (N/A) is handed to the builder, which then works out its default
     */
    private final boolean applyUndefined;

    /**
     * Whether the value NO is refused
     */
    private final boolean rejectNo;

    /**
     * Constructor
     *
     * @param builderMethod  {@link Function} to {@link String} {@link Consumer} method on
     *                       {@link PatchConfigBuilder} to set by this <code>value</code>
     * @param value          the value to validate
     * @param prefix         the config parameter prefix
     * @param parameterName  the parameter name
     * @param check          what is checked on the path
     * @param applyUndefined whether an undefined value is handed to the builder
     * @param rejectNo       whether the value NO is refused
     */
    private DirectoryValidator(final Function<PatchConfigBuilder, Consumer<String>> builderMethod,
                               final String value,
                               final String prefix,
                               final String parameterName,
                               final Check check,
                               final boolean applyUndefined,
                               final boolean rejectNo) {
        super(value, prefix, parameterName, builderMethod);
        this.check = check;
        this.applyUndefined = applyUndefined;
        this.rejectNo = rejectNo;
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link DirectoryValidator} for directories that must be
     * writable, e.g. the folder the patches are downloaded to
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<DirectoryValidator> newOnlyWritableSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) ->
                new DirectoryValidator(builderMethod, value, prefix, parameterName, Check.WRITABLE, false, false);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link DirectoryValidator} for paths that must exist when
     * they are defined
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<DirectoryValidator> newExistsIfDefinedSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) ->
                new DirectoryValidator(builderMethod, value, prefix, parameterName, Check.EXISTS, true, false);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link DirectoryValidator} for paths that must exist when
     * they are defined, and that may not be given as NO
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<DirectoryValidator> newExistsIfDefinedSupplierRejectNo(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) ->
                new DirectoryValidator(builderMethod, value, prefix, parameterName, Check.EXISTS, true, true);
    }

    /**
     * Constructs a {@link ValidationSupplier} for {@link DirectoryValidator} for paths that need not exist
     * yet, e.g. the Oracle home to create. An undefined value keeps the default of the builder.
     *
     * @param builderMethod {@link Function} to {@link String} {@link Consumer} method on
     *                      {@link PatchConfigBuilder} to set by this <code>value</code>
     * @return the validation supplier
     */
    public static ValidationSupplier<DirectoryValidator> newPathSupplier(
            final Function<PatchConfigBuilder, Consumer<String>> builderMethod) {

        return (value, prefix, parameterName) ->
                new DirectoryValidator(builderMethod, value, prefix, parameterName, Check.PATH, false, false);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {

        final String trimmed = value.trim();

        if (trimmed.equalsIgnoreCase("N/A")) {
            if (applyUndefined) {
                this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(trimmed));
            }
            return Optional.empty();
        }

        if (rejectNo && trimmed.equalsIgnoreCase("NO")) {
            return Optional.of(
                    new String[] {
                            lang.entxt("DIRECTORY_NO_FAIL", parameterName, prefix),
                            lang.txt("DIRECTORY_NO_FAIL", parameterName, prefix)
                    }
            );
        }

        final Path path;
        try {
            path = Paths.get(trimmed);
        } catch (InvalidPathException e) {
            return fail("FORMAT_FAIL");
        }

        switch (check) {
            case EXISTS:
                if (!Files.exists(path)) {
                    return fail("DIRECTORY_FAIL");
                }
                break;
            case WRITABLE:
                if (!isWritable(path)) {
                    return fail("DIRECTORY_NOT_WRITABLE");
                }
                break;
            default:
                break;
        }

        this.getBuilderMethod().ifPresent(b -> b.apply(builder).accept(trimmed));
        return Optional.empty();
    }

    /**
     * An existing path must be a writable directory; a path that does not exist yet must have its
     * nearest existing parent writable, so it can be created.
     */
    private static boolean isWritable(final Path path) {
        if (Files.exists(path)) {
            return Files.isDirectory(path) && Files.isWritable(path);
        }
        Path parent = path.toAbsolutePath().getParent();
        while (parent != null && !Files.exists(parent)) {
            parent = parent.getParent();
        }
        return parent != null && Files.isDirectory(parent) && Files.isWritable(parent);
    }

    private Optional<String[]> fail(final String key) {
        if (key.equals("FORMAT_FAIL")) {
            return Optional.of(new String[] {
                    lang.entxt(key, parameterName, prefix),
                    lang.txt(key, parameterName, prefix)
            });
        }
        return Optional.of(new String[] {
                lang.entxt(key, parameterName, prefix, value),
                lang.txt(key, parameterName, prefix, value)
        });
    }
}
