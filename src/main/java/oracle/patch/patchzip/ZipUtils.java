package oracle.patch.patchzip;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import oracle.commons.aru.AruUtils;
import oracle.commons.aru.metadata.AruPlatform;
import oracle.commons.context.Constants;
import oracle.commons.helpers.Utilities;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;
import oracle.commonx.processes.ExecuteProcess;
import oracle.patch.config.platform.AruPlatformDetails;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.PATCH103;
import oracle.patch.utils.errors.PATCH106;
import oracle.patch.utils.errors.PATCH117;

/**
 * Utility methods to deal with zip files.
 */
public class ZipUtils {

    /**
     * Cache of the {@link Patchable} instances created for each scanned directory.
     */
    static final Map<Path, List<Patchable>> zipInventoryMap = new HashMap<>();

    private static final UpgLogger logger = AruUtils.getInstance().getAruLogger();
    private static final Language lang = Language.getInstance();

    private ZipUtils() {
    }

    /**
     * This is the most important method and the entry point of this class.
     * Other utility methods use this method as a basis. This methods operates as follows:
     * <ul>
     * <li>First the zipFileDirectory argument is checked for already present in a cache</li>
     * <li>If present, the cache value is returned and no zip files are analyzed</li>
     * <li>Otherwise, the directory is searched for zip files (only zip files at the top level are scanned)</li>
     * <li>If a zip file is found and is able to read it, it is used to creating different implementations of {@link Patchable} interface</li>
     * <li>If it cannot be read because of a {@link ZipException}, ignore it and read other zip files(if any)</li>
     * <li>The method returns a list of {@link Patchable} created after scanning all zip files</li>
     * </ul>
     *
     * @param zipFileDirectory directory containing zip files (only zip files at the top level are scanned)
     * @return list of instances of {@link Patchable} represent the Zip files analyzed
     * @throws AutoPatchException error while creating a {@link Patchable} instance
     */
    public static List<Patchable> getZipInventories(Path zipFileDirectory) throws AutoPatchException, IOException {
        List<Patchable> cachedInventoryList = zipInventoryMap.get(zipFileDirectory);
        if (cachedInventoryList != null) {
            logger.info(lang.entxt("ZU_CACHED_ZIP_INVENTORY", zipFileDirectory));
            return cachedInventoryList;
        }

        List<Patchable> inventories = new ArrayList<>();

        //For each zip file in the zipFileDirectory, create an instance of Patchable
        for (Path patchZip : getAllZipFiles(zipFileDirectory)) {
            try (ZipFile zipFile = new ZipFile(patchZip.toFile())) {
                Optional<Patchable> patchableO = createPatchableInstance(patchZip, zipFile);
                if (!patchableO.isPresent()) {
                    continue;
                }
                Patchable patchable = patchableO.get();
                logger.info(lang.entxt("ZU_CREATED_PATCHABLE_INSTANCE", patchable.getPathToPatch(), patchable.getDescription(), Utilities.getClassName(patchable)));
                inventories.add(patchable);
            } catch(ZipException e) {
                logger.warn(lang.entxt("ZU_ZIP_INVENTORY_FAIL", patchZip), e);
            }
        }

        zipInventoryMap.put(zipFileDirectory, inventories);

        return inventories;
    }

    /**
     * Try to create a {@link Patchable} instance based on the arguments. Only inventory.xml files
     * under etc/config inside a folder named after a bug number are counted. The following rules are applied:
     *
     * If the ZipFile has no such inventory.xml, it is considered a Gold Image
     * If the ZipFile has exactly one such inventory.xml, it is considered a {@link ZipInventory}
     * If there is more than one such inventory.xml, it is considered a {@link MergePatchInventory}
     *
     * @param patchZip path of the zip file
     * @param zipFile {@link ZipFile} instance that can be analyzed if it is zip file
     * @return an instance of {@link Patchable} if possible
     * @throws IOException
     * @throws AutoPatchException
     */
    private static Optional<Patchable> createPatchableInstance(Path patchZip, ZipFile zipFile) throws IOException, AutoPatchException {
        logger.info(lang.entxt("START"));

        Pattern startWithBugNumberPattern = Pattern.compile("^[\\d/]+");

        List<? extends ZipEntry> entryList = zipFile.stream()
                .filter(entry -> entry.getName().endsWith("etc/config/inventory.xml"))
                .filter(entry -> startWithBugNumberPattern.matcher(entry.getName()).find())
                .collect(Collectors.toList());

        //If there are no top level inventory.xml at all, it is a Gold Image
        if (entryList.isEmpty()) {
            logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(RuGoldImage.class)));
            return RuGoldImage.newInstance(zipFile).map(goldimage -> goldimage);
        }

        //If there is only one inventory.xml at top level, it is a ZipInventory
        if (entryList.size() == 1) {
            InputStream inventoryContent = zipFile.getInputStream(entryList.get(0));
            logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(ZipInventory.class)));
            ZipInventory zipInventory = ZipInventory.newInstance(inventoryContent, patchZip);
            return Optional.of(zipInventory);
        }

        //Otherwise it is a MergePatchInventory
        logger.info(lang.entxt("LOG_ONE_VALUE", Utilities.getClassName(MergePatchInventory.class)));
        Optional<MergePatchInventory> mergePatchO = MergePatchInventory.newInstance(zipFile);
        if (mergePatchO.isPresent()) {
            MergePatchInventory mergePatch = mergePatchO.get();
            return Optional.of(mergePatch);
        } else {
            return Optional.empty();
        }
    }

    /**
     * Gets the {@link RuGoldImage} instances created from the zip files of the folder.
     *
     * @param folder directory containing zip files
     * @return list of {@link RuGoldImage} objects found in the folder
     * @throws AutoPatchException error while creating a {@link Patchable} instance
     */
    public static List<RuGoldImage> getGoldImages(Path folder) throws AutoPatchException, IOException {
        return getZipInventories(folder).stream()
                .filter(patch -> patch.getClass() == RuGoldImage.class)
                .map(patch -> (RuGoldImage) patch)
                .collect(Collectors.toList());
    }

    /**
     * Create a list of {@link OPatchZipInfo} objects from the OPatch zip files at the top level of the folder.
     * Only the file name and the OPatch version file inside the zip are checked, not the actual contents.
     *
     * @param folder directory containing zip files
     * @return a list of {@link OPatchZipInfo} instances for the folder
     * @throws IOException
     */
    public static List<OPatchZipInfo> getOPatchFiles(Path folder) throws IOException {
        List<OPatchZipInfo> oPatches = new ArrayList<>();

        for (Map.Entry<Integer, List<Path>> entry : getCandidatePatches(folder).entrySet()) {
            candidates:
            for (Path patchZip : entry.getValue()) {
                //Check if the ZipFile starts with p6880880, although this obviously does not guarantee zip is an OPatch zip
                boolean notOPatch = !patchZip.getFileName().toString().startsWith("p6880880");
                if (notOPatch) {
                    continue candidates;
                }

                Optional<String> oPatchVersion;
                Optional<String> oPatchPlatform;

                try {
                    oPatchVersion = readFileInsideZipAsString(patchZip, OPatchZipInfo.OPATCH_VERSION_PATH);
                    oPatchPlatform = readFileInsideZipAsString(patchZip, OPatchZipInfo.OPATCH_PLATFORM_PATH);
                } catch (ZipException e) {
                    logger.warn(lang.entxt("ZU_OPATCH_ZIP_INFO_FAIL", patchZip), e);
                    continue candidates;
                }

                if (!oPatchVersion.isPresent()) {
                    continue candidates;
                }

                int platformId = AruPlatformDetails.getPlatformFromFilename(patchZip)
                        .map(AruPlatform::getId)
                        .orElse(-1);

                OPatchZipInfo oPatchZipInfo = OPatchZipInfo.newInstanceFromZip(patchZip, oPatchVersion.get(), oPatchPlatform.orElse(String.format("mvalue:%s:", platformId)));
                oPatches.add(oPatchZipInfo);
                logger.info(lang.entxt("ZU_CREATE_OPATCH_ZIP_INFO", oPatchZipInfo.getPathToPatch(), oPatchZipInfo.getDescription()));
            }
        }

        return oPatches;
    }

    /**
     * Gets a List of {@link BaseImageInstall} instances created from the zipFileDirectory
     * Right now it is not optimized since getZipInventories returns a List of
     * {@link Patchable} instances and then only the appropriate subset is returned
     *
     * @param folder the zip file directory
     * @return List of {@link BaseImageInstall} instances
     * @throws AutoPatchException error while creating a {@link Patchable} instance
     */
    public static List<BaseImageInstall> getBaseImages(Path folder) throws AutoPatchException, IOException {
        // simply return base image
        return getZipInventories(folder).stream()
                .filter(patch -> patch instanceof BaseImageInstall)
                .map(bi -> (BaseImageInstall) bi)
                .collect(Collectors.toList());
    }

    /**
     * Returns map of all zip files named "p" followed by a 7 to 10 digit bug number and an underscore.
     * Key = patch Id(as integer) and Value = Path object which represent the zip
     *
     * @param zipFileDirectory directory containing zip files(top level only)
     * @return mapping from patch Id -> list of {@link Path} instances representing zip files in the directory
     * @throws IOException any I/O error
     */
    public static Map<Integer, List<Path>> getCandidatePatches(Path zipFileDirectory) throws IOException {
        Pattern patchZipPattern = Pattern.compile("^p(\\d{7,10})_.*$");
        Map<Integer, List<Path>> candidates = new HashMap<>();

        getAllZipFiles(zipFileDirectory).forEach(path -> {
            Matcher patchZipMatcher = patchZipPattern.matcher(path.getFileName().toString());
            if (patchZipMatcher.matches()) {
                int patchId = Integer.parseInt(patchZipMatcher.group(1));
                List<Path> list = candidates.getOrDefault(patchId, new ArrayList<>());
                list.add(path);
                candidates.put(patchId, list);
            }
        });

        return candidates;
    }

    /**
     * Return list of Path object which represent all zip files in a directory(top level)
     *
     * @param zipFileDirectory directory to scan for zip files (top level only)
     * @return list of all zip files in a directory
     * @throws IOException any I/O error
     */
    static List<Path> getAllZipFiles(Path zipFileDirectory) throws IOException {
        Pattern zipPattern = Pattern.compile("^.*\\.zip$");
        List<Path> candidates = new ArrayList<>();
        try (Stream<Path> stream = Files.walk(zipFileDirectory, 1)) {
            stream.forEach(path -> {
                Matcher patchZipMatcher = zipPattern.matcher(path.getFileName().toString());
                if (patchZipMatcher.matches()) {
                    candidates.add(path);
                }
            });
        }
        return candidates;
    }

    /**
     * Return an input stream which represents the file at a relative path within a ZipFile.
     * Only zip is supported currently.
     *
     * @param zipFile {@link ZipFile} instance representing the zip file currently being analyzed
     * @param pathInsideZip relative path inside the zip file
     * @return {@link InputStream} from the file present inside the zip file, if present
     * @throws IOException any I/O error
     */
    public static Optional<InputStream> getInputStreamFromFileInsideZip(ZipFile zipFile, Path pathInsideZip) throws IOException {

        String adjustPathInsideZip = Constants.IS_WINDOWS ? pathInsideZip.toString().replace("\\", "/") : pathInsideZip.toString();
        Optional<? extends ZipEntry> zeO = zipFile.stream()
                .filter(e -> e.getName().equals(adjustPathInsideZip))
                .findAny();

        if (!zeO.isPresent()) {
            return Optional.empty();
        } else {
            return Optional.of(zipFile.getInputStream(zeO.get()));
        }
    }

    /**
     * Read the contents of a file inside a zip file as List of line records. Returns Optional.empty if the file does not exist
     *
     * @param zip zip file to analyze
     * @param pathInsideZip relative path of the file inside the zip file
     * @return List of lines representing the file contents, if file is present
     * @throws IOException any I/O error
     */
    public static Optional<List<String>> readFileInsideZip(Path zip, Path pathInsideZip) throws IOException {
        try (ZipFile zipFile = new ZipFile(zip.toFile())) {
            return getInputStreamFromFileInsideZip(zipFile, pathInsideZip)
                    .map(is -> new BufferedReader(new InputStreamReader(is)).lines().collect(Collectors.toList()));
        }
    }

    /**
     * Same as {@link ZipUtils#readFileInsideZip(Path, Path)} except it returns the single String value with a line separator
     * rather than a List of line records.
     *
     * @param zip zip file to analyze
     * @param pathInsideZip relative path of the file inside the zip file
     * @return the file contents, if file is present
     * @throws IOException any I/O error
     */
    public static Optional<String> readFileInsideZipAsString(Path zip, Path pathInsideZip) throws IOException {
        return readFileInsideZip(zip, pathInsideZip).map(list -> String.join(Constants.NEW_LINE, list));
    }

    /**
     * Extract all the contents into the destination folder.
     * The destination folder is created when the extract utility is tar.
     *
     * @param process {@link ExecuteProcess} object used to run the extract utility
     * @param zipFilePath zip file Path
     * @param zipDest the destination folder
     * @param logDest log folder to store the logs of the process
     * @param lineConsumer consumer of the output lines of the process, may be null
     * @throws PATCH103 cannot extract files to a folder
     * @throws PATCH106 cannot locate utility
     */
    public static void extractFileToFolder(ExecuteProcess process, Path zipFilePath, Path zipDest, String logDest, Consumer<String> lineConsumer) throws PATCH103, PATCH106 {

        Optional<Path> extractUtilityPathO = Utilities.getUtilityPath(null, oracle.patch.context.Constants.EXTRACT_UTILITY);
        if (!extractUtilityPathO.isPresent()) {
            throw new PATCH106(oracle.patch.context.Constants.EXTRACT_UTILITY);
        }

        List<String> commandLine = new ArrayList<>();
        Path extractUtilityPath = extractUtilityPathO.get();
        commandLine.add(extractUtilityPath.toString());
        if (extractUtilityPath.getFileName().toString().startsWith("tar")) {
            // tar -C needs an existing destination folder
            try {
                Files.createDirectories(zipDest);
            } catch (IOException e) {
                throw new PATCH103(e, zipFilePath, zipDest);
            }

            commandLine.add("xfv");
            commandLine.add(zipFilePath.toString());
            commandLine.add("-C");
            commandLine.add(zipDest.toString());
        } else {
            commandLine.add("-o");
            commandLine.add(zipFilePath.toString());
            commandLine.add("-d");
            commandLine.add(zipDest.toString());
        }

        ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, logDest, lineConsumer != null ? Collections.singletonList(lineConsumer) : Collections.emptyList());

        if (!result.wasSuccessful()) {
            throw new PATCH103(zipFilePath, zipDest);
        }
    }

    /**
     * Create a new zip file given a destination and a directory to zip.
     *
     * @param process {@link ExecuteProcess} object used to run the zip utility
     * @param zipFilePath zip file Path
     * @param folderDest the folder to be zipped
     * @param logDest log folder to store the logs of the process
     * @param lineConsumer consumer of the output lines of the process, may be null
     * @throws PATCH106 cannot locate utility
     * @throws PATCH117 cannot create zip files from folder
     */
    public static void createZipFileFromFolder(ExecuteProcess process, Path zipFilePath, Path folderDest, String logDest, Consumer<String> lineConsumer) throws PATCH106, PATCH117 {
        Optional<Path> extractUtilityPathO = Utilities.getUtilityPath(null, oracle.patch.context.Constants.CREATE_ZIP_UTILITY);
        if (!extractUtilityPathO.isPresent()) {
            throw new PATCH106(oracle.patch.context.Constants.CREATE_ZIP_UTILITY);
        }

        List<String> commandLine = new ArrayList<>();
        Path extractUtilityPath = extractUtilityPathO.get();
        commandLine.add(extractUtilityPath.toString());
        if (extractUtilityPath.getFileName().toString().startsWith("tar")) {

            commandLine.add("-czvf");
            commandLine.add(zipFilePath.toString());
            commandLine.add(folderDest.toString());
        } else {
            commandLine.add("-r");
            commandLine.add(zipFilePath.toString());
            commandLine.add(folderDest.toString());
        }

        ExecuteProcess.ProcessResult result = process.doCmds(commandLine, null, logDest, lineConsumer != null ? Collections.singletonList(lineConsumer) : Collections.emptyList());

        if (!result.wasSuccessful()) {
            throw new PATCH117(zipFilePath, folderDest);
        }
    }

    /**
     * Log all zip files in a directory.
     *
     * @param zipFileDirectory directory containing zip file (only top level files are scanned)
     * @param logger {@link UpgLogger} object used for logging
     *
     * @throws IOException any I/O error
     */
    public static void logAllZipFiles(Path zipFileDirectory, UpgLogger logger) throws IOException {
        getAllZipFiles(zipFileDirectory).stream()
                .map(Path::toString)
                .sorted()
                .forEach(zipFile -> logger.info(lang.entxt("LOG_ONE_VALUE", zipFile)));
    }

    public static void clearCache() {
        zipInventoryMap.clear();
    }
}
