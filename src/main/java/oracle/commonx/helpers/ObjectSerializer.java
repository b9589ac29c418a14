/*
 * Writes objects with Java serialization to a file or a byte array and reads them back. The file
 * variants check the file first and raise IllegalStateException for a file they cannot use. The
 * byte-array variants only pass on stream exceptions.
 */
package oracle.commonx.helpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * A helper class to serialize objects into the file system or byte arrays for later reuse
 */
public class ObjectSerializer {

  private static final Language lang = Language.getInstance();

  private ObjectSerializer() {}

  public static void serialize(final Object o, final String path, final UpgLogger logger)
      throws IOException {

    final File file = new File(path);

    // A missing file is created first, and if that fails the error is logged and
    // IllegalStateException thrown; an existing file is overwritten from the start.
    if (!file.exists()) {
      if (!file.createNewFile()) {
        logger.warn(
            lang.entxt("OS_M1", file.getAbsolutePath()), lang.txt("OS_M1", file.getAbsolutePath()));
        throw new IllegalStateException(lang.txt("OS_M2", file.getAbsolutePath()));
      }
    }

    logger.debug("Serializing object to " + file.getAbsolutePath());

    try (ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file))) {
      oos.writeObject(o);
    }

    logger.debug("Object serialization successful to " + file.getAbsolutePath());
  }

  public static Object deserialize(final String path, final UpgLogger logger) throws IOException {

    final File file = new File(path);

    if (!file.exists() || !file.isFile()) {

      logger.error(
          lang.entxt("OS_M3", file.getAbsolutePath()), lang.txt("OS_M3", file.getAbsolutePath()));

      throw new IllegalStateException(lang.txt("OS_M3", file.getAbsolutePath()));
    }

    // An empty file is rejected before a stream is opened, since reading the stream header would
    // fail on it.
    if (file.length() == 0L) {

      logger.error(
          lang.entxt("OS_M5", file.getAbsolutePath()), lang.txt("OS_M5", file.getAbsolutePath()));

      throw new IllegalStateException(lang.txt("OS_M5", file.getAbsolutePath()));
    }

    try (ObjectInputStream ois = new ObjectInputStream(new FileInputStream(file))) {
      return ois.readObject();
    } catch (final ClassNotFoundException e) {
      logger.error(
          lang.entxt("OS_M6", file.getAbsolutePath()),
          e,
          lang.txt("OS_M6", file.getAbsolutePath()));
      throw new IOException(lang.txt("OS_M6", file.getAbsolutePath()));
    }
  }

  public static byte[] serialize(Object o) throws IOException {
    try (ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutput out = new ObjectOutputStream(bos)) {
      out.writeObject(o);
      // Flushes buffered block data into bos, because toByteArray runs before the streams are
      // closed.
      out.flush();
      return bos.toByteArray();
    }
  }

  public static Object deserialize(byte[] bytes) throws IOException, ClassNotFoundException {
    try (ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
        ObjectInput in = new ObjectInputStream(bis)) {
      // ClassNotFoundException goes to the caller here, unlike the file variant.
      return in.readObject();
    }
  }
}
