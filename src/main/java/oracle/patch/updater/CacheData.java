package oracle.patch.updater;

import java.time.Instant;

/**
 *
 * RequestIdCache calls this class to store requestid and corresponding configuration info.
 *
 */
final class CacheData {
  private final String hash;
  private final String requestId;
  private final Instant date;

  public CacheData(final String hash, final String requestId, final Instant date) {
    this.hash = hash;
    this.requestId = requestId;
    this.date = date;
  }

  public String getHash() {
    return hash;
  }

  public String getRequestId() {
    return requestId;
  }

  public Instant getDate() {
    return date;
  }
}
