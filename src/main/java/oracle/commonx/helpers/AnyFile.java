package oracle.commonx.helpers;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;
import java.util.Objects;

import oracle.commons.boot.BootSettings;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecutionEnv;

/**
 * This class can be used to abstract away the underlying storage solutions. Currently, only
 * OS file systems and ASM are supported.
 */
public abstract class AnyFile {

  final Path path;
  final AnyFileType anyFileType;
  final UpgLogger logger;
  final Language lang = Language.getInstance();

  AnyFile(final Path path, final AnyFileType anyFileType, final UpgLogger logger) {

    this.path = Objects.requireNonNull(path);
    this.anyFileType = anyFileType;
    this.logger = logger;
  }

  /**
   * Creates a new {@link AnyFile} using the given {@link Path}, {@link ExecutionEnv} and a {@link
   * UpgLogger}.
   */
  public static AnyFile newFile(
      final Path path, final ExecutionEnv env, final UpgLogger logger) {
    final AnyFileType fileType =
        (path.toString().trim().startsWith("+")) ? AnyFileType.ASM : AnyFileType.FILESYSTEM;

    switch (fileType) {
      case ASM:
        return new AsmFile(path, env, logger);
      case FILESYSTEM:
        return new OsFile(path, logger);
      default:
        throw new IllegalArgumentException(fileType.name());
    }
  }

  /**
   * Creates a new {@link AnyFile} using the given {@link Path}. Uses the {@code
   * Constants#TMP_DIR} dir for all temporary files.
   */
  public static AnyFile newFile(final Path path) {
    final ExecutionEnv env = new ExecutionEnv.ExecutionEnvBuilder(Constants.TMP_DIR).build();
    return newFile(path, env, Utilities.getNoLoggingLogger());
  }

  /** Returns the underlying path of this {@link AnyFile}. */
  public Path getPath() {
    return path;
  }

  /** Returns the {@link AnyFileType} of this {@link AnyFile}. */
  public AnyFileType getAnyFileType() {
    return anyFileType;
  }

  abstract boolean exists(LinkOption... options);

  abstract boolean isReadable();

  abstract boolean isWritable();

  abstract AnyFile copyTo(AnyFile target, CopyOption... options) throws IOException;

  abstract AnyFile createDirectories(FileAttribute<?>... attrs) throws IOException;

  public abstract AnyFile getParent();

  public abstract AnyFile resolve(final String other);

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final AnyFile anyFile = (AnyFile) o;
    return path.equals(anyFile.path);
  }

  @Override
  public int hashCode() {
    return Objects.hash(path);
  }

  @Override
  public String toString() {
    return path.toString();
  }

  /**
   * Returns true if the file is accessible via the containing file store.
   */
  public static boolean exists(final AnyFile path, final LinkOption... options) {
    return path.exists(options);
  }

  /**
   * Returns true if the given file is readable.
   */
  public static boolean isReadable(final AnyFile path) {
    return path.isReadable();
  }

  /**
   * Returns true if the given file is writable.
   */
  public static boolean isWritable(final AnyFile path) {
    return path.isWritable();
  }

  /**
   * Returns true if both {@link AnyFile}s have the same storage type and refer to the same file.
   */
  public static boolean isSameFile(final AnyFile path1, final AnyFile path2) throws IOException {
    final AnyFileType path1FileType = path1.anyFileType;
    if (path1FileType != path2.anyFileType) return false;

    if (path1FileType == AnyFileType.FILESYSTEM) {
      return Files.isSameFile(path1.path, path2.path);
    } else if (path1FileType == AnyFileType.ASM) {
      return path1.path.equals(path2.path);
    }
    return false;
  }

  /**
   * Creates a directory by creating all nonexistent parent directories first.
   *
   * @throws IOException if an I/O error occurs
   */
  public static AnyFile createDirectories(final AnyFile dir, final FileAttribute<?>... attrs)
      throws IOException {
    return dir.createDirectories(attrs);
  }

  /**
   * Copy a file to a target file of the same storage type.
   */
  public static AnyFile copy(
      final AnyFile source, final AnyFile target, final CopyOption... options)
      throws IOException {
    final AnyFileType sourceFileType = source.anyFileType;
    final AnyFileType targetFileType = target.anyFileType;
    if (sourceFileType == AnyFileType.FILESYSTEM && targetFileType == AnyFileType.FILESYSTEM) {
      return source.copyTo(target, options);
    } else if (sourceFileType == AnyFileType.ASM && targetFileType == AnyFileType.ASM) {
      return source.copyTo(target, options);
    } else {
      final Language lang = Language.getInstance();
      throw new IOException(lang.txt("AF_NO_COPY_POSSIBLE", BootSettings.utilityName.get()));
    }
  }
}
