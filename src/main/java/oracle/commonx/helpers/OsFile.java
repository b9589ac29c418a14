package oracle.commonx.helpers;

import java.io.IOException;
import java.nio.file.CopyOption;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.attribute.FileAttribute;

import oracle.commonx.logger.UpgLogger;

/**
 * A file of the file systems of the operating system.
 */
class OsFile extends AnyFile {

  OsFile(final Path path, final UpgLogger logger) {
    super(path, AnyFileType.FILESYSTEM, logger);
  }

  @Override
  boolean exists(final LinkOption... options) {
    final boolean exists = Files.exists(path, options);
    logger.info(lang.entxt("LOG_TWO_VALUES", this, exists));
    return exists;
  }

  @Override
  boolean isReadable() {
    final boolean readable = Files.isReadable(path);
    logger.info(lang.entxt("LOG_TWO_VALUES", this, readable));
    return readable;
  }

  @Override
  boolean isWritable() {
    final boolean writable = Files.isWritable(path);
    logger.info(lang.entxt("LOG_TWO_VALUES", this, writable));
    return writable;
  }

  /**
   * Copies this file to the target file.
   */
  @Override
  AnyFile copyTo(final AnyFile target, final CopyOption... options) throws IOException {
    logger.info(lang.entxt("COPY_FILE", path.toString(), target.toString()));
    Files.copy(path, target.path, options);
    return target;
  }

  @Override
  OsFile createDirectories(final FileAttribute<?>... attrs) throws IOException {
    Files.createDirectories(path, attrs);
    return this;
  }

  @Override
  public OsFile getParent() {
    final Path parentPath = path.getParent();
    return parentPath != null ? new OsFile(parentPath, logger) : null;
  }

  @Override
  public OsFile resolve(final String other) {
    return new OsFile(path.resolve(other), logger);
  }
}
