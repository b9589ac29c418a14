package oracle.commons.http;

/**
 * Content types of the bodies sent over HTTP.
 */
public enum ContentType {

  /** Form fields, URL encoded. */
  FORM_ENCODED,

  /** JSON document. */
  JSON,

  /** XML document. */
  XML
}
