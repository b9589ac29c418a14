/*
 * Builds the download entry for the AUTOUPGRADE tool jar. It fetches a JSON descriptor into the
 * config files folder, parses it, and turns its checksum, release date, version, size and URL into
 * one ToolFile. The entry also carries the version of any jar already in the target folder. If the
 * descriptor download fails, the failure is logged and printed and the method returns an empty
 * list instead of throwing.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.OffsetDateTime;
import java.time.format.TextStyle;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commons.aru.HttpRequestDetails;
import oracle.commons.aru.search.ToolFile;
import oracle.commons.boot.Utility;
import oracle.commons.helpers.Utilities;
import oracle.commons.http.ContentType;
import oracle.commons.http.RequestMethod;
import oracle.commons.utils.errors.HTTP100;
import oracle.commonx.io.StdUtil;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.config.PatchSettings;
import oracle.patch.helpers.PatchUtilities;
import oracle.patch.pojo.AutoupgradeJson;

public class ApplyAU extends ToolLocator {

  public ApplyAU(UpgLogger logger) {
    super(logger);
  }

  @Override
  public List<ToolFile> getFilesToDownload(PatchConfig config) throws IOException {
    logger.info(lang.entxt("START"));
    // The descriptor is written to this path and then parsed from it, so the download must finish
    // before parsing.
    Path jsonPath = Paths.get(PatchSettings.getInstance().getConfigFilesBase())
        .resolve("autoupgrade.json");
    try {
      downloadJsonConfigFile(jsonPath);
    } catch (Exception e) {
      logger.warnBoth(e, "APPLY_AU_JSON_DOWNLOAD_ERROR");
      StdUtil.println();
      StdUtil.println(
          lang.txt("APPLY_AU_JSON_ERROR", Utility.AUTOUPGRADE.getOfficialName(),
              Utility.AUTOUPGRADE.getJarFileName()));
      // An empty list means nothing is downloaded; the caller gets no exception for this failure.
      return Collections.emptyList();
    }
    AutoupgradeJson data = Utilities
        .parseFromJsonFile(jsonPath.toString(), AutoupgradeJson.class);
    logger.info(lang.entxt("LOG_ONE_VALUE", data));
    HashMap<String, String> digestMap = new HashMap<>();
    // The checksum is upper-cased and stored under the algorithm name SHA-256.
    digestMap.put("SHA-256", data.getChecksum().toUpperCase());

    HashMap<String, String> headerMap = new HashMap<>();
    headerMap.put("Accept", "application/java-archive");

    // The release date must be an ISO offset date-time; its English month name and year build the
    // description "name version (Month Year)".
    OffsetDateTime odt = OffsetDateTime.parse(data.getReleaseDateTime());
    String releaseMonth = odt.getMonth().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
    int releaseYear = odt.getYear();

    final String fileName = data.getName();

    final String fileDescription = fileName + " " + data.getVersion() + " (" + releaseMonth + " "
        + releaseYear + ")";

    Path downloadedJarPath = config.getFolder().resolve(Utility.AUTOUPGRADE.getJarFileName());

    // Reads the version from an existing jar when there is one; with no jar, or no version found,
    // the ToolFile gets an empty string.
    Optional<String> currentVersion =
        Files.exists(downloadedJarPath) ? PatchUtilities.getJarVersion(downloadedJarPath)
            : Optional.empty();

    return Collections.singletonList(
        new ToolFile(
            fileName,
            fileDescription,
            data.getExpectedSize(),
            data.getDownloadUrl(),
            currentVersion.orElse(""),
            data.getVersion(),
            digestMap,
            headerMap
        )
    );

  }

  private void downloadJsonConfigFile(Path jsonPath) throws HTTP100 {

    // The descriptor URL comes from the identity server settings held by AruUtils.
    String jsonUrl = oracle.commons.aru.AruUtils.getInstance().getIdentityServer().getAuJsonUrl();

    HttpRequestDetails details = new HttpRequestDetails(
        jsonUrl,
        RequestMethod.GET,
        ContentType.JSON
    );

    // The response body is saved to jsonPath, which getFilesToDownload then parses.
    details.setDestination(jsonPath);

    // A request failure propagates as HTTP100 and reaches the catch in getFilesToDownload.
    Utilities.getHttpClient().request(details);

  }

}
