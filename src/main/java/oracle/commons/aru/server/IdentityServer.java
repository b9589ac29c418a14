package oracle.commons.aru.server;

/**
 * Identity provider abstraction.
 */
public interface IdentityServer {

  /**
   * Identity provider token site.
   */
  String getTokenSite();

  /**
   * Identity provider device site.
   */
  String getDeviceSite();

  /**
   * ARU resource site.
   */
  ResourceServer getResourceServer();

  /**
   * Is the provider a production server?
   */
  boolean isProduction();

  /**
   * Credential type.
   */
  String getAlias();

  /**
   * The JSON location.
   */
  String getAuJsonUrl();

}
