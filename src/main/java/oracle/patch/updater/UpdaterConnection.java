/*
 * Holds up to two cached registrations, one for CSI and one without, in a singleton created on
 * first request. Creation reads them from an encrypted "apikey" file in the keystore directory;
 * every setActiveConnection rewrites that file with both slots. Only API keys are stored, an empty
 * string marking an empty slot, and loading rebuilds each non-empty key as a registration. reset
 * forgets the singleton but keeps the file, while resetAndDelete removes both.
 */
package oracle.patch.updater;

import java.io.CharArrayReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonWriter;

import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER111;
import oracle.patch.utils.errors.UPDATER112;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

public class UpdaterConnection {
  /**
   * A null slot means no registration of that kind; getConnection then returns empty.
   */
  private UpdaterRegisterInfo connectionCSI = null;
  private UpdaterRegisterInfo connection = null;

  private final Path connectionFile;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();

  private static UpdaterConnection instance = null;

  private static final String CONNECTION_CSI_KEY = "connectionCSI";
  private static final String CONNECTION_KEY = "connection";

  private UpdaterConnection(final Path connectionFileDir, final UpgLogger logger) {
    this.connectionFile = connectionFileDir.resolve("apikey");
    this.logger = logger;
  }

  public static UpdaterConnection getInstance(final UpgLogger logger) throws UPDATER105, UPDATER112 {
    // Fails with IllegalStateException when the keystore reports no directory.
    final Path apiKeyPath = (Path) KeyStore.getInstance().getKeyStoreDir().orElseThrow(IllegalStateException::new);
    return getInstance(apiKeyPath, logger);
  }

  /**
   * The first successful call wins: later calls get the same instance whatever directory or logger
   * they pass. The file is loaded before the instance is published, so a failed load leaves it
   * null and the next call tries again.
   */
  static synchronized UpdaterConnection getInstance(Path apiKeyBase, final UpgLogger logger) throws UPDATER112, UPDATER105 {
    if (instance != null) {
      return instance;
    }
    final UpdaterConnection created = new UpdaterConnection(apiKeyBase, logger);
    created.loadFromFile();
    instance = created;
    return instance;
  }

  static synchronized boolean isDefined() {
    return instance != null;
  }

  Optional<UpdaterRegisterInfo> getConnection(final boolean useCSI) {
    this.logger.info(lang.entxt("LOG_ONE_VALUE", useCSI));
    // The caller's flag picks the slot here, whereas setActiveConnection picks it from the info's
    // own flag.
    final UpdaterRegisterInfo regInfo = useCSI ? this.connectionCSI : this.connection;
    this.logger.info(lang.entxt("STOP"));
    return Optional.ofNullable(regInfo);
  }

  void setActiveConnection(final UpdaterRegisterInfo activeConnection) throws UPDATER111 {
    this.logger.info(lang.entxt("START"));
    // The new info replaces whatever the matching slot held.
    if (activeConnection.isCsi())
      this.connectionCSI = activeConnection;
    else
      this.connection = activeConnection;
    saveToFile();
    this.logger.info(lang.entxt("STOP"));
  }

  private void loadFromFile() throws UPDATER112 {
    this.logger.info(lang.entxt("START"));
    // No file means both slots stay null.
    if (!Files.exists(this.connectionFile)) {
      this.logger.info(lang.entxt("STOP"));
      return;
    }
    char[] decrypted = null;

    try {
      decrypted = UpdaterStorageInfo.decryptFromFile(this.connectionFile);

      try (JsonReader reader = Json.createReader(new CharArrayReader(decrypted));) {
        final JsonObject jsonObject = reader.readObject();
        // Absent keys and empty strings both leave a slot null, matching the empty string
        // saveToFile writes for a null slot.
        if (jsonObject.containsKey(CONNECTION_CSI_KEY)) {
          final String connectionCSIJson = jsonObject.getString(CONNECTION_CSI_KEY);
          if (!connectionCSIJson.equals("")) {
            this.connectionCSI = new UpdaterRegisterInfo(connectionCSIJson.toCharArray(), true);
          }
        }
        if (jsonObject.containsKey(CONNECTION_KEY)) {
          final String connectionJson = jsonObject.getString(CONNECTION_KEY);
          if (!connectionJson.equals("")) {
            this.connection = new UpdaterRegisterInfo(connectionJson.toCharArray(), false);
          }
        }
      }
    } finally {
      // The decrypted plaintext is cleared even when parsing throws.
      Utilities.clearCharArray(decrypted);
      this.logger.info(lang.entxt("STOP"));
    }
  }

  private void saveToFile() throws UPDATER111 {
    this.logger.info(lang.entxt("START"));
    // Without the key pair, nothing is written, while the in-memory slot set by the caller stays
    // updated.
    if (!PatchUtilities.hasPublicPrivateKeys()) {
      return;
    }
    char[] jsonContent = null;
    // Closing CustomCharArrayWriter zeroes its internal buffer, so only the copy taken below
    // outlives this block, and that copy is cleared afterwards.
    try (CustomCharArrayWriter charArrayWriter = new CustomCharArrayWriter();
        JsonWriter jsonWriter = Json.createWriter(charArrayWriter);) {
      final JsonObject jsonObject = Json
          .createObjectBuilder().add(CONNECTION_CSI_KEY,
              connectionCSI != null ? connectionCSI.getApiKey() : "")
          .add(CONNECTION_KEY, connection != null ? connection.getApiKey() : "").build();

      jsonWriter.writeObject(jsonObject);
      jsonContent = charArrayWriter.toCharArray();
      UpdaterStorageInfo.encryptToFile(jsonContent, this.connectionFile);
    } catch (final Exception e) {
      // Any failure, encryption included, reaches the caller as UPDATER111.
      throw new UPDATER111(e);
    } finally {
      Utilities.clearCharArray(jsonContent);
      this.logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * The file stays in place, so the next getInstance reloads the same registrations.
   */
  static synchronized void reset() {
    instance = null;
  }

  public static synchronized void resetAndDelete() throws UPDATER112, UPDATER105, IOException {
    if (isDefined()) {
      // Because an instance exists at this point, getInstance only returns it and the logger
      // argument is unused.
      Files.deleteIfExists(getInstance(Utilities.getNoLoggingLogger()).connectionFile);
      reset();
    }
  }

}
