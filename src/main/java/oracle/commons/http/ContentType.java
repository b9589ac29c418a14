package oracle.commons.http;

/**
 * Content types of the bodies sent over HTTP.
 */
public enum ContentType {

  /** Form fields, URL encoded. */
  FORM_ENCODED("application/x-www-form-urlencoded"),

  /** JSON document. */
  JSON("application/json"),

  /** XML document. */
  XML("application/xml");

  private final String type;

  ContentType(String type) {
    this.type = type;
  }

  /**
   * @return the media type, as the Content-Type header carries it
   */
  public String getType() {
    return type;
  }
}
