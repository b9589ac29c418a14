/*
 * Sends signed calls to the updater service through one shared, lazily created instance whose
 * endpoint set is fixed when it is built. Registration first asks the UpdaterConnection cache for
 * a stored registration and checks it with a signed HEAD request; only if none is cached or the
 * check fails does it POST a fresh XML registration and store the result back in the cache.
 * requestResponse and poll build requests signed from the registration's API key, then go through
 * getJsonResponse, which also turns JSON error bodies into responses. reset drops both the
 * connection cache and this instance, so the next getInstance starts over.
 */
package oracle.patch.updater;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Optional;

import oracle.commons.aru.HttpRequestDetails;
import oracle.commons.config.Settings;
import oracle.commons.helpers.Utilities;
import oracle.commons.http.ContentType;
import oracle.commons.http.RequestMethod;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.logger.UpgLoggerBuilder;
import oracle.patch.utils.errors.UPDATER100;
import oracle.patch.utils.errors.UPDATER101;
import oracle.patch.utils.errors.UPDATER104;
import oracle.patch.utils.errors.UPDATER105;
import oracle.patch.utils.errors.UPDATER106;
import oracle.patch.utils.errors.UPDATER108;
import oracle.patch.utils.errors.UPDATER112;

/**
 * Client for the updater service: registration, verification, requests and polling.
 */
public class OracleUpdater {
  /**
   * Endpoint set fixed at construction: register and verify use its register site, requestResponse
   * its request site, and poll resolves paths against its base site.
   */
  final UpdaterSite siteToUse;
  private final UpgLogger logger;
  private final Language lang = Language.getInstance();
  /**
   * Shared instance; null before the first getInstance and again after reset.
   */
  private static OracleUpdater updater = null;

  private OracleUpdater(final UpdaterSite siteToUse) {
    this.siteToUse = siteToUse;
    // The log file sits under the ARU path; reset stops this logger, and RequestIdCache borrows
    // the same one through getLogger.
    this.logger = new UpgLoggerBuilder(Settings.getInstance().getAruPath().resolve("ous.log"))
                                       .create();
  }

  /**
   * Uses the UAT endpoints for test builds and the production endpoints otherwise.
   *
   * @return the shared updater instance
   */
  public static synchronized OracleUpdater getInstance() {
    if (updater != null) {
      return updater;
    }
    // The build type is read only here, so the site choice stays in force until reset clears the
    // instance.
    updater = Utilities.isTestBuild()
        ? new OracleUpdater(UpdaterSite.UAT)
        : new OracleUpdater(UpdaterSite.PRODUCTION);
    return updater;
  }

  /**
   * Resets the connection cache and the shared updater, stopping its logger.
   *
   * @return the updater itself.
   */
  public static synchronized OracleUpdater reset() {
    // Clearing the connection singleton makes the next register reload the stored registrations
    // from the encrypted file.
    UpdaterConnection.reset();
    // Returns the previous instance, possibly null, with its logger already stopped; it is not a
    // new instance.
    final OracleUpdater current = updater;
    if (current != null) {
      current.logger.stopLogger();
    }
    updater = null;
    return current;
  }

  public UpdaterRegisterInfo register(final boolean useCSI) throws UPDATER100, UPDATER105, UPDATER112 {
    try {
      logger.info(lang.entxt("START"));
      // The token is always null from here, so no oua-auth-token header is sent on this path.
      return register(useCSI, null);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Synchronized on the instance, so concurrent registrations run one at a time and a second
   * caller sees the first caller's cached result.
   */
  private synchronized UpdaterRegisterInfo register(final boolean useCSI, final String token) throws UPDATER100,
                                                                                              UPDATER105, UPDATER112 {
    logger.info(lang.entxt("START"));
    final UpdaterConnection connectionCache = UpdaterConnection.getInstance(logger);

    // useCSI selects which of the two cached registrations is looked up; empty means nothing
    // cached for that kind.
    final Optional<UpdaterRegisterInfo> regInfoO = connectionCache.getConnection(useCSI);

    if (regInfoO.isPresent()) {
      try {
        // A cached registration that passes the HEAD check is returned without any registration
        // POST.
        verify(regInfoO.get());
        logger.info(lang.entxt("STOP"));
        return regInfoO.get();
      } catch (UPDATER101 e) {
        // A failed check is only logged; control falls through to a fresh registration that
        // replaces the cached one.
        logger.info("", e); // re-register if verify failed
      }
    }

    try {
      // Any failure here, including HTTP errors, response parsing and saving the connection file,
      // surfaces to the caller as UPDATER100.
      final UpdaterRegisterInfo regInfo = register_(useCSI, token);
      // Stored in the CSI or non-CSI slot according to the new info's own flag, and written to the
      // encrypted file.
      connectionCache.setActiveConnection(regInfo);
      return regInfo;
    } catch (Exception e) {
      throw new UPDATER100(e);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  private UpdaterRegisterInfo register_(final boolean useCSI, final String token) throws UPDATER105, HTTP100, UPDATER106 {
    logger.info(lang.entxt("START"));
    // The registration body is XML while the Accept header asks for JSON, which
    // UpdaterRegisterInfo then parses.
    HttpRequestDetails details = new HttpRequestDetails(siteToUse.getRegisterSite()
                                                                 .toString(),
                                                        RequestMethod.POST,
                                                        ContentType.XML);
    details.addHeader("Accept", ContentType.JSON.getType());
    details.addPostData(UpdaterRequests.getRegisterXmlRequest(useCSI));
    details.setVerbose();
    if (token != null) {
      details.addHeader("oua-auth-token", token);
    }

    try {
      final String jsonResponse = Utilities.getHttpClient(logger).request(details);
      return new UpdaterRegisterInfo(jsonResponse, useCSI, logger);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Every exception from the check, runtime ones included, becomes UPDATER101, which is the one
   * type register catches to trigger re-registration.
   */
  public void verify(final UpdaterRegisterInfo regInfo) throws UPDATER101 {
    logger.info(lang.entxt("START"));
    try {
      verify_(regInfo);
    } catch (Exception e) {
      throw new UPDATER101(e);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  private void verify_(final UpdaterRegisterInfo regInfo) throws UPDATER104, HTTP100 {
    logger.info(lang.entxt("START"));
    // The Date header below carries the time held by this same signature object, so header and
    // signature always refer to one instant.
    UpdaterSignature updaterSig = UpdaterSignature.getUpdaterSignatureHEAD(regInfo);
    HttpRequestDetails details = new HttpRequestDetails(siteToUse.getRegisterSite()
                                                                 .toString(),
                                                        RequestMethod.HEAD,
                                                        null);
    // With API key K and signature S the header reads "oracle-dts-signed K S".
    details.addHeader("Authorization", String.format("oracle-dts-signed %s %s",
                                                     regInfo.getApiKey(),
                                                     updaterSig.getSignature()));
    details.addHeader("Date",
                      String.valueOf(updaterSig.getTimeInMillis()));
    details.addHeader("x-lang-code",
                      "en");
    details.addHeader("x-country-code",
                      "US");
    details.setVerbose();

    try {
      // The response body is ignored; the check passes simply when the request throws nothing.
      Utilities.getHttpClient(logger).request(details);
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  public UpdaterJsonResponse requestResponse(final char[] json,
                                             final UpdaterRegisterInfo regInfo) throws UPDATER104, UPDATER105,
                                                                                UPDATER108, HTTP100 {
    logger.info(lang.entxt("START"));
    // The signature is computed over the same characters that are posted as the body; signing
    // different text from what is sent would make the two disagree.
    UpdaterSignature updaterSig = UpdaterSignature.getUpdaterSignaturePOST(regInfo,
                                                                           new String(json));
    HttpRequestDetails details = new HttpRequestDetails(siteToUse.getRequestSite()
                                                                 .toString(),
                                                        RequestMethod.POST,
                                                        ContentType.JSON);
    details.addHeader("Authorization", String.format("oracle-dts-signed %s %s",
                                                     regInfo.getApiKey(),
                                                     updaterSig.getSignature()));
    details.addHeader("Date",
                      String.valueOf(updaterSig.getTimeInMillis()));
    details.addHeader("Accept", ContentType.JSON.getType());
    details.addPostData(json);
    details.setVerbose();

    try {
      UpdaterJsonResponse response = getJsonResponse(details);
      logger.info(lang.entxt(response.toString()));
      return waitForAsyncResponseToComplete(response, regInfo, 1);
    } finally {
      logger.info(lang.entxt("STOP"));
    }

  }

  /**
   * A relative uri is resolved against the base site as java.net.URI does, replacing the part
   * after its last slash, while an absolute uri is used as it stands.
   */
  public UpdaterJsonResponse poll(String uri,
                                  final UpdaterRegisterInfo regInfo) throws UPDATER104, UPDATER105,
                                                                     UPDATER108, HTTP100 {
    logger.info(lang.entxt("START"));
    // Signed for GET, so no body enters the signature.
    final UpdaterSignature updaterSig = UpdaterSignature.getUpdaterSignatureGET(regInfo);
    final URI baseUri;
    try {
      baseUri = new URI(this.siteToUse.getSite());
    } catch (final URISyntaxException e) {
      // An unparsable base site string is reported as UPDATER108 before any request is made.
      throw new UPDATER108(e);
    }
    final HttpRequestDetails details = new HttpRequestDetails(baseUri.resolve(uri)
                                                                     .toString());
    details.addHeader("Authorization",
                      String.format("oracle-dts-signed %s %s",
                                    regInfo.getApiKey(),
                                    updaterSig.getSignature()));
    details.addHeader("Date",
                      String.valueOf(updaterSig.getTimeInMillis()));
    details.addHeader("Accept", ContentType.JSON.getType());
    details.setVerbose();
    try {
      UpdaterJsonResponse response = getJsonResponse(details);
      logger.info(lang.entxt(response.toString()));
      return response;
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Parsing failures of a successful body propagate as UPDATER105; only HTTP errors get the second
   * parse attempt below.
   */
  private UpdaterJsonResponse getJsonResponse(final HttpRequestDetails details) throws UPDATER105, HTTP100 {
    logger.info(lang.entxt("START"));
    try {
      final String jsonResponse = Utilities.getHttpClient(logger).request(details);
      return new UpdaterJsonResponse(jsonResponse, logger);
    } catch (HTTP100 e) {
      try {
        // The service may return a JSON status in an error body; parsing it lets callers read that
        // status instead of receiving the HTTP error.
        return new UpdaterJsonResponse(e.getOutput(), logger);
      } catch (UPDATER105 ex) {
        // error output is not a JSON response, rethrow the original HTTP error
      }
      throw e;
    } finally {
      logger.info(lang.entxt("STOP"));
    }
  }

  /**
   * Currently returns the given response unchanged.
   */
  private UpdaterJsonResponse waitForAsyncResponseToComplete(UpdaterJsonResponse response,
                                                             final UpdaterRegisterInfo regInfo,
                                                             final int sleepDuration) throws HTTP100, UPDATER105,
                                                                                         UPDATER104, UPDATER108 {

    return response;
  }

  public UpgLogger getLogger() {
    return logger;
  }
}
