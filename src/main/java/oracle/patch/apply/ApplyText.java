package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.SearchBuilder;
import oracle.commons.aru.search.AruSearchXml;
import oracle.commons.aru.search.patch;
import oracle.commons.aru.search.patch_type;
import oracle.commons.aru.search.product;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.logger.UpgLogger;
import oracle.patch.config.PatchConfig;
import oracle.patch.patchzip.Patchable;
import oracle.patch.patchzip.ZipInventory;
import oracle.patch.pojo.PatchApply;
import oracle.patch.updater.mapping.AruMapManager;
import oracle.patch.utils.errors.AutoPatchException;

public class ApplyText extends PatchLocator {

    /**
     * Patch description line patterns
     * <br>
     * MERGE OF [version] ORACLE TEXT RAC + NON-RAC MLRS
     * <br>
     * MERGE ON DATABASE RU [version] ... (ORACLE TEXT [version] MLR)
     */
    static final Pattern TEXT_ABSTRACT_PATTERN =
        Pattern.compile(String.format("(%s)|(%s)",
                "MERGE OF [\\d.]+ ORACLE TEXT RAC \\+ NON-RAC MLRS",
                "MERGE ON DATABASE RU [\\d.]+ .*\\(ORACLE TEXT [\\d.]+ MLR\\)"),
                Pattern.CASE_INSENSITIVE);

    public ApplyText(final UpgLogger logger) {
        super(logger);
    }

    /**
     * Gets the list of patches that need to be downloaded to build
     * the patch list.
     * 
     * @param config
     *            PatchConfig object containing initialization data
     * @return List of files to download.
     * @throws CommonException
     * @throws IOException
     */
    @Override
    public List<AruPatchDownload> getFilesToDownload(final PatchConfig config)
            throws CommonException, IOException {

        logger.info(lang.entxt("START"));

        final String aruReleaseForVersion =
            AruUtils.getAruReleaseIdForTargetRU(config, getExpectedTargetVersion(config), logger)
            .orElse("0");
        final String textRequestedVersion = getVersion(config);
        logger.info(lang.entxt("LOG_TWO_VALUES", aruReleaseForVersion, textRequestedVersion));

        // Main Text search

        SearchBuilder sb = new SearchBuilder().addPlatform(config.getAruPlatform().getId())
                .addProductFamily(product.RDBMS_SERVER_PRODUCT_ID)
                .addRelease(aruReleaseForVersion).addPatchType(patch_type.PATCH)
                .addDescription("ORACLE TEXT").addShowFixesBugs(false);

        final AruRestServices ars = AruRestServices.search(sb);
        final AruSearchXml asx = ars.getSearchXml();

        List<patch> patchesToConsider = asx.getPatches().stream()
                .filter(patch -> TEXT_ABSTRACT_PATTERN.matcher(patch.getDescription()).matches())
                .collect(Collectors.toList());

        // Exactly one matching patch is expected
        final Optional<AruPatchDownload> download = 
                getFilesForOnePatch(patchesToConsider, lang.entxt("APPLY_TEXT_NOT_FOUND_ARU"), 
                        lang.txt("APPLY_TEXT_NOT_FOUND_ARU"), lang.entxt("APPLY_TEXT_TOO_MANY_FOUND_ARU"),
                        lang.txt("APPLY_TEXT_TOO_MANY_FOUND_ARU"));

        // Add to the mapping info
        final AruMapManager mm = AruMapManager.getInstance();
        download.ifPresent(d -> mm.addRecord(PatchApply.TEXT, textRequestedVersion, d.patch.getBugId()));

        return download.map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * Gets the zipfiles that match the Oracle Text criteria
     * 
     * @param config
     *            PatchConfig object containing initialization data
     * @return the zipfiles list
     * @throws AutoPatchException
     * @throws IOException
     */
    @Override
    public List<Patchable> getPatchesToUse(final PatchConfig config)
            throws IOException, AutoPatchException {

        logger.info(lang.entxt("START"));

        final Predicate<Patchable> text = patch -> {
            boolean b1 = patch.getDescription().contains(getVersion(config));
            boolean b2 = TEXT_ABSTRACT_PATTERN.matcher(patch.getDescription()).matches();
            boolean b3 = patch.getPlatformId() == config.getAruPlatform().getId();
            return b1 && b2 && b3;        
        };

        final Optional<Patchable> patchO = findSpecificPatch(config, text);

        if (patchO.isPresent()) {
            return Collections.singletonList(patchO.get());
        } else {

            // Provide details
            this.messageEN = lang.entxt("APPLY_TEXT_NOT_FOUND_FOLDER",
                    config.getFolder(), config.getPrefix().orElse(""));
            this.message = lang.txt("APPLY_TEXT_NOT_FOUND_FOLDER",
                    config.getFolder(), config.getPrefix().orElse(""));

            return Collections.emptyList(); 
        }

    }
    
    /**
     * Validate the patch in oracle home based on the patchOutput
     *
     * @return 1 if the Oracle Text patch was previously applied, 0 otherwise
     *
     * Patch description line patterns
     * <br>
     * MERGE OF [version] ORACLE TEXT RAC + NON-RAC MLRS
     * <br>
     * MERGE ON DATABASE RU [version] ... (ORACLE TEXT [version] MLR)
     */
    @Override
    public int validatePatchInOH(final PatchConfig config, final List<String> patchOutput) {

        return getOnePatchable(config, ZipInventory.class, p -> {
            return TEXT_ABSTRACT_PATTERN.matcher(p.getDescription()).matches();
        })
         .map(patch -> patchOutputContainsPatch(patchOutput, patch))
         .map(b -> b ? 1 : 0)
         .orElse(0);
    }

    @Override
    public PatchApply getPatchApply() {
        return PatchApply.TEXT;
    }

}
