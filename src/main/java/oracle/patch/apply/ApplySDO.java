package oracle.patch.apply;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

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

public class ApplySDO extends PatchLocator {

    /**
     * Patch description line pattern
     * <br> 
     * SPATIAL BUNDLE PATCH ... #[n] ... [version]
     */
    static final Pattern SDO_BP_ABSTRACT_PATTERN =
        Pattern.compile("^SPATIAL BUNDLE PATCH.*#(\\d+).* ([\\d.]+)$", Pattern.CASE_INSENSITIVE);

    public ApplySDO(final UpgLogger logger) {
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
        final String sdoRequestedVersion = getVersion(config);
        logger.info(lang.entxt("LOG_TWO_VALUES", aruReleaseForVersion, sdoRequestedVersion));

        // Main SDO search

        SearchBuilder sb = new SearchBuilder().addProductFamily(product.DB_PRODUCT_ID)
                .addRelease(aruReleaseForVersion).addPatchType(patch_type.PATCH)
                .addDescription("SPATIAL BUNDLE PATCH").addShowFixesBugs(false);

        final AruRestServices ars = AruRestServices.search(sb);
        final AruSearchXml asx = ars.getSearchXml();

        Stream<patch> patchStream = asx.getPatches().stream().filter(
                p -> p.getPlatform().getId() == config.getAruPlatform().getId());
        
        
        /*
         * Keep only the patch with the highest version in its description
         */
        
        SortSDO sdo = new SortSDO();
        List<patch> sdoPatch = patchStream.max(sdo::comparePatch)
                    .map(Collections::singletonList)
                    .orElse(Collections.emptyList());
        
        

        final Optional<AruPatchDownload> download = 
                getFilesForOnePatch(sdoPatch, lang.entxt("APPLY_SDO_NOT_FOUND_ARU"), 
                        lang.txt("APPLY_SDO_NOT_FOUND_ARU"), lang.entxt("APPLY_SDO_TOO_MANY_FOUND_ARU"),
                        lang.txt("APPLY_SDO_TOO_MANY_FOUND_ARU"));

        // Add to the mapping info
        final AruMapManager mm = AruMapManager.getInstance();
        download.ifPresent(d -> mm.addRecord(PatchApply.SDOBP, sdoRequestedVersion, d.patch.getBugId()));

        return download.map(Collections::singletonList).orElse(Collections.emptyList());
    }

    /**
     * Gets the zipfiles that match the Spatial bundle patch criteria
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
        
        
        final Predicate<Patchable> predicate = patch -> {
            boolean b1 = patch.getDescription().contains(getVersion(config));
            boolean b2 = SDO_BP_ABSTRACT_PATTERN.matcher(patch.getDescription()).matches();
            boolean b3 = patch.getPlatformId() == config.getAruPlatform().getId();
            return b1 && b2 && b3 ;
        };


        final SortSDO sdo = new SortSDO();
        final Optional<Patchable> patchO = findMaxPatch(config, predicate,
                (a1,a2) -> sdo.comparePatchable(a1,a2));

        if (patchO.isPresent()) {
            return Collections.singletonList(patchO.get());
        } else {

            // Provide details
            this.messageEN = lang.entxt("APPLY_SDO_NOT_FOUND_FOLDER",
                    config.getFolder(), config.getPrefix().orElse(""));
            this.message = lang.txt("APPLY_SDO_NOT_FOUND_FOLDER",
                    config.getFolder(), config.getPrefix().orElse(""));

            return Collections.emptyList(); 
        }

    }
    
    /**
     * Validate the patch in oracle home based on the patchOutput
     *
     * @return 1 if the Spatial bundle patch was previously applied, 0 otherwise
     */
    @Override
    public int validatePatchInOH(final PatchConfig config, final List<String> patchOutput) {

        return getOnePatchable(config, ZipInventory.class, p -> {
                return SDO_BP_ABSTRACT_PATTERN.matcher(p.getDescription()).matches();
            })
         .map(patch -> patchOutputContainsPatch(patchOutput, patch))
         .map(b -> b ? 1 : 0)
         .orElse(0);
    }

    @Override
    public PatchApply getPatchApply() {
        return PatchApply.SDOBP;
    }

}
