package oracle.commons.aru.server;

/**
 * Server from which the patches are searched and downloaded.
 */
public interface ResourceServer {

  /**
   * @return host (and port) of the server
   */
  String getSite();

  /**
   * @param url download address the search gave
   * @return the address to download from
   */
  String translateDownloadUrl(String url);
}
