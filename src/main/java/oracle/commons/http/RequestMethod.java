package oracle.commons.http;

public enum RequestMethod {

  GET,
  HEAD,
  POST
}
