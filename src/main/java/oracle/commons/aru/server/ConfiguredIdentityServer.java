package oracle.commons.aru.server;

import java.net.URI;

/**
 * Identity server and resource server reached at an address given by a setting, instead of the
 * production ones: used to point the utility at a server on this machine.
 */
public class ConfiguredIdentityServer implements IdentityServer {

  private final URI base;
  private final ResourceServer resourceServer;

  /**
   * @param base address of the server, e.g. {@code https://127.0.0.1:8443}; searches and metadata requests
   *             always use https ({@code SearchBuilder}, {@code MetadataBuilder}), so the server must answer https
   */
  public ConfiguredIdentityServer(String base) {
    this.base = URI.create(base.endsWith("/") ? base.substring(0, base.length() - 1) : base);
    final String site = this.base.getPort() < 0 ? this.base.getHost()
        : this.base.getHost() + ":" + this.base.getPort();
    this.resourceServer = new ResourceServer() {
      @Override
      public String getSite() {
        return site;
      }

      @Override
      public String translateDownloadUrl(String url) {
        URI uri = URI.create(url);
        return ConfiguredIdentityServer.this.base.resolve(uri.getRawPath()
            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())).toString();
      }
    };
  }

  @Override
  public String getTokenSite() {
    return base + "/oauth2/v1/token";
  }

  @Override
  public String getDeviceSite() {
    return base + "/oauth2/v1/device";
  }

  @Override
  public ResourceServer getResourceServer() {
    return resourceServer;
  }

  @Override
  public boolean isProduction() {
    return false;
  }

  @Override
  public String getAlias() {
    return "pbasic";
  }

  @Override
  public String getAuJsonUrl() {
    return base + "/autoupgrade.json";
  }
}
