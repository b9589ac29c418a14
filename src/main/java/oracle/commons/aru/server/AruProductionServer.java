/*
 * Supplies fixed production endpoints for the identity provider and the resource server. The token
 * and device URLs are built from one host constant over HTTPS. The resource server is created once
 * per instance and passes download URLs through unchanged. isProduction always reports true.
 */
package oracle.commons.aru.server;

/**
 * Production Identity server implementation.
 */
@SuppressWarnings("nls")
public class AruProductionServer implements IdentityServer {

  private static final String site = "login-ext.identity.oraclecloud.com";

  /**
   * Identity provider token site.
   */
  @Override
  public String getTokenSite() {
    // Puts the host into an HTTPS URL with the token path; getDeviceSite differs only in the last
    // path segment.
    return String.format("https://%s/oauth2/v1/token", site);
  }

  /**
   * Identity provider device site.
   */
  @Override
  public String getDeviceSite() {
    return String.format("https://%s/oauth2/v1/device", site);
  }

  /**
   * ARU resource site.
   */
  @Override
  public ResourceServer getResourceServer() {
    return resourceServer;
  }

  /**
   * Built once at construction, so every call to getResourceServer returns the same object.
   */
  private final ResourceServer resourceServer = createResourceServer();

  private ResourceServer createResourceServer() {
    return
        new ResourceServer() {
          @Override
          public String getSite() {
            return "updates.oracle.com";
          }

          @Override
          public String translateDownloadUrl(String url) {
            return url;
          }
        };
  }

  @Override
  public boolean isProduction() {
    return true;
  }

  @Override
  public String getAlias() {
    return "pbasic";
  }

  @Override
  public String getAuJsonUrl() {
    return "https://download.oracle.com/otn-pub/otn_software/autoupgrade.json";
  }

}
