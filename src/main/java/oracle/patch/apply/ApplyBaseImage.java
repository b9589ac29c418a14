/*
 * Handles the base-image install. Nothing is downloaded; instead the config folder is scanned for
 * base-image zips, and the first one whose platform and major version match the configuration is
 * chosen. When none matches, an English and a localized message are stored that name the folder,
 * the expected file and its download site. The wording depends on whether gold-image download is
 * disabled. validatePatchInOH checks a patch listing for a line pairing the platform's RU text
 * with that major version.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.patchzip.BaseImageInstall;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.SupportedBaseImage;
import oracle.patch.patchzip.ZipUtils;
import oracle.patch.pojo.GoldImage;
import oracle.patch.pojo.PatchApply;
import oracle.patch.utils.errors.AutoPatchException;

public class ApplyBaseImage extends PatchLocator {

    public ApplyBaseImage(UpgLogger logger) {
        super(logger);
    }

    @Override
    public List<AruPatchDownload> getFilesToDownload(PatchConfig config) {
        this.logger.info(this.lang.entxt("START"));
        // Always empty, because base images are taken only from the folder.
        return Collections.emptyList();
    }

    @Override
    public List<Patchable> getPatchesToUse(PatchConfig config) throws AutoPatchException, IOException {

        this.logger.info(this.lang.entxt("START"));

        final Path folder = config.getFolder();

        //First try to find matching base image
        final List<BaseImageInstall> baseImages = ZipUtils.getBaseImages(config.getFolder());

        // The first image in list order wins when several match.
        final Optional<BaseImageInstall> usableBaseImage = baseImages
                .stream()
                .filter(image -> image.getPlatformId() == config.getAruPlatform().getId())
                .filter(image -> Utilities.cmpVersions(
                        String.valueOf(image.getMajorVersion()),
                        config.getSourceVersion(),
                        0
                ) == 0)
                .findFirst();

        if (usableBaseImage.isPresent()) {
            return Collections.singletonList(usableBaseImage.get());
        }

        // Needed only on the failure path, to name the expected file and its download site.
        final SupportedBaseImage expectedBaseImage = SupportedBaseImage.getExpectedBaseImage(config);

        // GoldImage.NO selects the plain message key and any other value selects the _OUS variant;
        // both receive the same arguments.
        if (config.getDownloadGoldImage() == GoldImage.NO) {
            this.messageEN = this.lang.entxt(
                    "APPLY_BI_NO_BASE_IMAGE",
                    folder,
                    expectedBaseImage.getFirstFileName(),
                    expectedBaseImage.getDownloadSite(),
                    config.getPrefix().orElse("")
            );

            this.message = this.lang.txt(
                    "APPLY_BI_NO_BASE_IMAGE",
                    folder,
                    expectedBaseImage.getFirstFileName(),
                    expectedBaseImage.getDownloadSite(),
                    config.getPrefix().orElse("")
            );
        } else {
            this.messageEN = this.lang.entxt(
                    "APPLY_BI_NO_BASE_IMAGE_OUS",
                    folder,
                    expectedBaseImage.getFirstFileName(),
                    expectedBaseImage.getDownloadSite(),
                    config.getPrefix().orElse("")
            );
            this.message = this.lang.txt(
                    "APPLY_BI_NO_BASE_IMAGE_OUS",
                    folder,
                    expectedBaseImage.getFirstFileName(),
                    expectedBaseImage.getDownloadSite(),
                    config.getPrefix().orElse("")
            );
        }

        // An empty list together with the stored message signals the broken rule, which
        // getBrokenRuleDetails then exposes.
        return Collections.emptyList();

    }

    @Override
    public int validatePatchInOH(PatchConfig config, List<String> patchList) {

        // Major version of the BaseImageInstall returned by getOnePatchable, empty when there is
        // none.
        final Optional<Integer> majorVersionO = this.getOnePatchable(
                config,
                BaseImageInstall.class
        ).map(BaseImageInstall::getMajorVersion);

        this.logger.info(this.lang.entxt("LOG_ONE_VALUE", majorVersionO));

        if (!majorVersionO.isPresent()) {
            // Without a base image the check reports 0.
            return 0;
        }

        // Each line is upper-cased and must contain the RU text, optional spaces, a colon,
        // optional spaces and the major version; for example, with major version 19, "X : 19"
        // matches when the RU text is X.
        final boolean found = patchList.stream()
                .map(String::toUpperCase)
                .anyMatch(line -> line.matches(
                        String.format(
                                ".*%s\\s*:\\s*%s.*$",
                                config.getAruPlatformDetails().getRuText(),
                                majorVersionO.get()
                        )
                ));

        // Returns 1 when a line matches and 0 otherwise.
        return found ? 1 : 0;

    }

    @Override
    public PatchApply getPatchApply() {
        return PatchApply.BASE_IMAGE;
    }

}
