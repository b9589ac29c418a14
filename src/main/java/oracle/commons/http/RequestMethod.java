package oracle.commons.http;

/**
 * Methods available for sending the request using HTTP.
 *
 */
public enum RequestMethod {

  /** HTTP GET. */
  GET,

  /** HTTP HEAD. */
  HEAD,

  /** HTTP POST. */
  POST
}
