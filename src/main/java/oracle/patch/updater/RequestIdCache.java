package oracle.patch.updater;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.JsonValue;
import javax.json.JsonWriter;
import javax.json.stream.JsonCollectors;
import javax.xml.bind.DatatypeConverter;

import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.pojo.CommonConfig;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.upgrade.autoupgrade.utils.security.keystore.KeyStore;

/**
 * 
 *         Stores request ids together with a hash of the corresponding
 *         configuration, and looks up the request id for a given configuration.
 */
public final class RequestIdCache {
  private static RequestIdCache INSTANCE;
  private static final String CACHE_FILE_NAME = "request_id_cache.json";
  private final Path cacheFile;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  private Integer fallbackSequence;


  private RequestIdCache() {
    this.cacheFile = Settings.getInstance().getAruPath().resolve(CACHE_FILE_NAME);
    this.logger    = OracleUpdater.getInstance().getLogger();
  }
  
  public static synchronized RequestIdCache getInstance( ) {
    if (INSTANCE == null) {
      INSTANCE = new RequestIdCache();
    }
    return INSTANCE;
  }
  
  private synchronized void updateCacheData(final CommonConfig config, final CacheData newCacheData) throws IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));
    final String expectedHash = hashConfig(config);
    final List<CacheData> cacheDataList = new ArrayList<>();
    if (Files.exists(cacheFile)) {
      try (
          InputStream is = Files.newInputStream(cacheFile);
          JsonReader reader = Json.createReader(is);
          ) {
        final JsonArray cacheDataArray = reader.readArray();
        cacheDataArray.stream()
            .map(this::parseCacheData)
            .filter(Optional::isPresent)
            .map(Optional::get)
            .filter(cacheData -> !cacheData.getHash().equals(expectedHash))
            .forEach(cacheDataList::add);
      }
    }
    if(newCacheData != null) {
      cacheDataList.add(newCacheData);
    }

    if (cacheDataList.isEmpty()) {
      // Remove the file if the json array is empty
      Files.deleteIfExists(cacheFile);
      logger.info(lang.entxt("STOP"));
      return;
    }

    try (
        OutputStream os = Files.newOutputStream(cacheFile);
        JsonWriter writer = Json.createWriter(os);
        ) {
      logger.info(lang.entxt("LOG_ONE_VALUE", cacheDataList.size()));
      final JsonArray newCacheDataArray = cacheDataList.stream().map(this::toJsonObject).collect(JsonCollectors.toJsonArray());
      writer.writeArray(newCacheDataArray);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Saves the given requestId and the hash of the current configuration in the cache file.
   *
   * @param requestId request id
   * @param config current configuration
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  synchronized void saveRequestId(final String requestId, final CommonConfig config)
          throws IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));
    final String combinedHash = hashConfig(config);
    final CacheData newCacheData = new CacheData(combinedHash, requestId, Instant.now());

    updateCacheData(config, newCacheData);

    logger.info(lang.entxt("STOP"));
  }

  synchronized void removeCacheData(final CommonConfig config)
          throws IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));
    updateCacheData(config, null);

    logger.info(lang.entxt("STOP"));
  }

  /**
   * Retrieves the cached entry from the cache file based on the given config.
   *
   * @param config configuration
   * @return the cached entry, empty if no matching entry is found
   * @throws IOException
   * @throws NoSuchAlgorithmException
   */
  synchronized Optional<CacheData> getCacheData(final CommonConfig config)
          throws IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));
    if (!Files.exists(cacheFile)) {
      logger.info(lang.entxt("STOP"));
      return Optional.empty();
    }

    try (
        InputStream is = Files.newInputStream(cacheFile);
        JsonReader reader = Json.createReader(is);
        ) {
      JsonArray cacheDataArray = reader.readArray();
      final String expectedHash = hashConfig(config);

      // Search for the entry with the given hash
      return cacheDataArray.stream()
          .map(this::parseCacheData)
          .filter(Optional::isPresent)
          .map(Optional::get)
          .filter(cacheData -> cacheData.getHash().equals(expectedHash))
          .findFirst();
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  Optional<CacheData> parseCacheData(final JsonValue jsonValue) {
    logger.info(lang.entxt("START"));
    JsonObject cacheDataObject = (JsonObject) jsonValue;
    String hash = cacheDataObject.getString("hash", null);
    String requestId = cacheDataObject.getString("requestId", null);
    String dateString = cacheDataObject.getString("date", null);

    if (hash != null && requestId != null && dateString != null) {
      try {
        Instant date = Instant.parse(dateString);
        return Optional.of(new CacheData(hash, requestId, date));
      } catch (DateTimeParseException e) {
        // Invalid date format, entry will be skipped
        return Optional.empty();
      } finally {
        logger.info(lang.entxt("STOP"));
      }
    }
    logger.info(lang.entxt("STOP"));
    return Optional.empty();
  }

  JsonObject toJsonObject(final CacheData cacheData) {
    logger.info(lang.entxt("START"));
    return Json.createObjectBuilder()
            .add("hash", cacheData.getHash())
            .add("requestId", cacheData.getRequestId())
            .add("date", cacheData.getDate().toString())
            .build();
  }

  /**
   * Creates a SHA-256 hash of the configuration combined with a sequence number.
   *
   * @param config configuration information.
   * @return The hex-encoded SHA-256 hash of the configuration.
   * @throws IOException If an I/O error occurs during object serialization.
   * @throws NoSuchAlgorithmException If the SHA-256 algorithm is not available.
   */
  String hashConfig(final CommonConfig config) throws IOException, NoSuchAlgorithmException {
    logger.info(lang.entxt("START"));
    try (
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
    ) {
      oos.writeObject(config);
      oos.writeInt(getSequence());
      oos.flush();

      final byte[] bytes = bos.toByteArray();
      final MessageDigest digest = MessageDigest.getInstance("SHA-256");
      final byte[] hashBytes = digest.digest(bytes);

      final String hash = DatatypeConverter.printHexBinary(hashBytes);
      logger.info(lang.entxt("LOG_ONE_VALUE", hash));
      return hash;
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Gets the sequence number from the key store. If the key store does not have the entry,
   * a random integer is generated.
   *
   * @return The sequence number or a random integer if the entry is not found.
   */
  int getSequence() {
    logger.info(lang.entxt("START"));
    try {
      KeyStore keystore = KeyStore.getInstance();
      if (keystore.hasAlias("KS.SEQUENCE")) {
        logger.info(lang.entxt("LOG_ONE_VALUE", true));
        final AtomicReference<Integer> sequenceNumber = new AtomicReference<>();
        keystore.usePassword(sequence -> sequenceNumber.set(Utilities.charArrayToInt(sequence)), "KS.SEQUENCE");
        return sequenceNumber.get();
      }
    } catch (CommonException e) {
      // Ignore and generate a random sequence number.
    }

    logger.info(lang.entxt("LOG_ONE_VALUE", false));
    synchronized (this) {
      if (fallbackSequence == null) {
        fallbackSequence = new SecureRandom().nextInt(Integer.MAX_VALUE);
      }
      return fallbackSequence;
    }
  }

  Path getCacheFile() {
    return cacheFile;
  }
}
