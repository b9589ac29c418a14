/*
 * Holds the metadata of one patch archive, read once from its parsed inventory XML into final
 * fields. newInstance parses the XML and wraps it in a ZipInventoryParser. It returns an
 * RuInventory when the description matches the RU pattern, and a plain ZipInventory otherwise;
 * both run the same constructor, which pulls each value from the parser. A missing required value
 * raises IllegalStateException through ise, and newInstance rethrows it as PATCH100 with the zip
 * path, while optional values fall back to fixed defaults. After construction the object only
 * answers getters, and its lists are exposed to the package.
 */
package oracle.patch.patchzip;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;

import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.context.Constants;
import oracle.commons.xml.XmlUtilities;
import oracle.commonx.lang.Language;
import oracle.patch.utils.errors.AutoPatchException;
import oracle.patch.utils.errors.PATCH100;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class ZipInventory implements Patchable, Serializable {

    // local properties
    private final String localZipPath;
    // METADATA
    private final int patchId;
    private final int uniquePatchId;
    private final String description;
    private final String minOPatchVersion;
    private final String patchType;              // TODO: Enum?
    private final String patchLanguage;
    private final String productFamily;          // TODO: Enum?
    private final String patchingModel;          // TODO: Enum?
    private final String oPackVersion;           // TODO: Enum?
    private final String patchStartupMode;
    private final String instanceShutdownMessage;
    /**
     * Negation of the cannot_autorollback tag, so a tag reading TRUE means false here.
     */
    private final boolean autoRollbackSupported;
    /**
     * Negation of not_rollbackable, but false when the tag is absent; a present tag with any text
     * other than true (any case) therefore yields true.
     */
    private final boolean rollbackSupported;
    private final boolean instanceShutdown;
    private final boolean onlineRacSupported;
    /**
     * Taken as is from the ojvm tag, and true when that tag is absent.
     */
    private final boolean ojvmPatch;
    private final boolean runPatchAsRoot;
    private final boolean sqlMigrate;
    private final boolean sqlPatch;
    private final boolean auto;
    private final boolean translatable;
    // BUGS
    private final List<PatchedBug> baseBugs;
    // COMPONENTS
    private final List<PatchComponent> requiredComponents;
    // PLATFORMS
    private final List<PatchPlatform> osPlatforms;
    // EXECUTABLES
    private final List<PatchExecutable> executables;
    /**
     * Built by the parser at midnight, because the inventory gives only a day, month and year.
     */
    private final LocalDateTime creationDate;
    /**
     * Used only by ise to build the localized load-failure message.
     */
    private final Language lang = Language.getInstance();

    /**
     * localZipPath must be assigned first, because the supplier from ise reads it when a required
     * value is missing. lang is already set by its initializer before this body runs.
     */
    ZipInventory(final ZipInventoryParser zipinv, final Path localZipPath) {
        // store local path info
        this.localZipPath = localZipPath.toString();
        // METADATA
        this.uniquePatchId = zipinv.getUniquePatchId()
                .orElseThrow(ise("uniquePatchId"));
        this.patchId = zipinv.getPatchId()
                .orElseThrow(ise("patchId"));
        this.description = zipinv.getDescription()
                .orElseThrow(ise("description"));
        // An absent minimum version becomes the fixed fallback version, not an error.
        this.minOPatchVersion = zipinv.getMinOPatchVersion()
                .orElse("12.2.0.1.46"); // without information, default to this old version
        this.patchType = zipinv.getPatchType()
                .orElseThrow(ise("patchType"));
        this.patchLanguage = zipinv.getPatchLanguage()
                .orElseThrow(ise("patchLanguage"));
        this.productFamily = zipinv.getProductFamily()
                .orElseThrow(ise("productFamily"));
        this.patchingModel = zipinv.getPatchingModel()
                .orElseThrow(ise("patchingModel"));
        this.oPackVersion = zipinv.getOPackVersion()
                .orElseThrow(ise("oPackVersion"));
        // An absent startup mode becomes "normal", and an absent shutdown message becomes "N/A".
        this.patchStartupMode = zipinv.getPatchStartupMode().
                orElse("normal");
        this.instanceShutdownMessage = zipinv.getInstanceShutdownMessage()
                .orElse("N/A");
        // boolean values
        // conditions are reversed, which makes it difficult to read
        this.autoRollbackSupported = zipinv.getBooleanValue("cannot_autorollback")
                .map(v -> !v)
                .orElseThrow(ise("autoRollbackSupported"));
        // Unlike autoRollbackSupported above, an absent tag here falls back to false instead of
        // failing the load.
        this.rollbackSupported = zipinv.getBooleanValue("not_rollbackable")
                .map(v -> !v)
                .orElse(false); // not present means rollbackSupported is false
        // STANDARD
        this.instanceShutdown = zipinv.getBooleanValue("instance_shutdown")
                .orElseThrow(ise("instanceShutdown"));
        this.onlineRacSupported = zipinv.getBooleanValue("online_rac_installable")
                .orElseThrow(ise("onlineRacSupported"));
        // defaults to true when not present
        this.ojvmPatch = zipinv.getBooleanValue("ojvm").orElse(true);
        this.runPatchAsRoot = zipinv.getBooleanValue("run_as_root")
                .orElseThrow(ise("runPatchAsRoot"));
        this.sqlMigrate = zipinv.getBooleanValue("sql_migrate")
                .orElseThrow(ise("sqlMigrate"));
        // sqlPatch is optional and defaults to false, whereas sqlMigrate just above is required.
        this.sqlPatch = zipinv.getBooleanValue("sql_patch")
                .orElse(false);
        this.auto = zipinv.getBooleanValue("auto")
                .orElseThrow(ise("auto"));
        this.translatable = zipinv.getBooleanValue("translatable")
                .orElseThrow(ise("translatable"));
        // GROUPS
        this.baseBugs = zipinv.getBaseBugs()
                .orElseThrow(ise("baseBugs"));
        // Each list is required: a missing group element fails the load, while a present but empty
        // group still loads with an empty list.
        this.requiredComponents = zipinv.getComponents()
                .orElseThrow(ise("requiredComponents"));
        this.osPlatforms = zipinv.getPlatforms()
                .orElseThrow(ise("osPlatforms"));
        this.executables = zipinv.getExecutables()
                .orElseThrow(ise("executables"));
        // CREATION
        this.creationDate = zipinv.getCreationDate()
                .orElseThrow(ise("creationDate"));
    }

    /**
     * Throws PATCH100 carrying the zip path for read, parser-setup, XML-syntax and missing-field
     * failures; only those four exception types are wrapped.
     */
    public static ZipInventory newInstance(InputStream xmlContent, Path localZipPath)
            throws AutoPatchException {
        try {
            Document parsedXml = XmlUtilities.loadXml(xmlContent);
            final ZipInventoryParser zipinv = new ZipInventoryParser(parsedXml);
            // The description is read here only to choose the subclass; the constructor reads it
            // again and requires it.
            final Optional<String> descriptionO = zipinv.getDescription();

            // match the inventory description with the RU pattern
            if (descriptionO.isPresent()) {
                // matches() needs the whole description to fit the pattern; a partial match yields
                // a plain ZipInventory.
                final Matcher matcher = Constants.RU_DESCRITPION_PATTERN.matcher(descriptionO.get());
                if (matcher.matches()) {
                    // it is a Release Update, group 2 holds its version
                    return new RuInventory(zipinv, localZipPath, matcher.group(2));
                }
            }

            // Also reached when there is no description at all; the constructor then throws, and
            // the exception is wrapped below.
            return new ZipInventory(zipinv, localZipPath);
        } catch (IOException | ParserConfigurationException | SAXException | IllegalStateException e) {
            throw new PATCH100(e, localZipPath);
        }
    }

    @Override
    public Path getPathToPatch() {
        // The path is stored as a String and turned back into a Path on each call.
        return Paths.get(this.localZipPath);
    }

    @Override
    public int getPatchId() {
        return this.patchId;
    }

    @Override
    public int getPlatformId() {
        // Uses only the first platform listed in the inventory, and returns -1 when the list is
        // empty.
        return this.osPlatforms.stream()
                .findFirst()
                .map(PatchPlatform::getPlatformId)
                .orElse(-1);
    }

    @Override
    public String getDescription() {
        return this.description;
    }

    public String getMinOPatchVersion() {
        return this.minOPatchVersion;
    }

    /**
     * These package-level getters hand out the list held by this inventory, so callers share it.
     */
    List<PatchedBug> getBaseBugs() {
        return this.baseBugs;
    }

    List<PatchComponent> getRequiredComponents() {
        return this.requiredComponents;
    }

    List<PatchPlatform> getOsPlatforms() {
        return osPlatforms;
    }

    List<PatchExecutable> getExecutables() {
        return executables;
    }

    public boolean isOnlineRACSupported() {
        return this.onlineRacSupported;
    }

    // unchecked exception so it can be thrown from within a lambda
    Supplier<IllegalStateException> ise(String field) {
        // The exception is created lazily, only when an Optional turns out empty. Its localized
        // text names the zip path and the missing field.
        return () -> new IllegalStateException(
                this.lang.txt("ZI_LOAD_FAILED", localZipPath, field));
    }

    @Override
    public String toString() {
        // The lists are summarised by their sizes alone, which keeps the output short.
        return "ZipInventory{" +
                "localZipPath=" + localZipPath +
                ", patchId=" + patchId +
                ", uniquePatchId=" + uniquePatchId +
                ", description='" + description + '\'' +
                ", minOPatchVersion='" + minOPatchVersion + '\'' +
                ", patchType='" + patchType + '\'' +
                ", patchLanguage='" + patchLanguage + '\'' +
                ", productFamily='" + productFamily + '\'' +
                ", patchingModel='" + patchingModel + '\'' +
                ", oPackVersion='" + oPackVersion + '\'' +
                ", patchStartupMode='" + patchStartupMode + '\'' +
                ", instanceShutdownMessage='" + instanceShutdownMessage + '\'' +
                ", autoRollbackSupported=" + autoRollbackSupported +
                ", rollbackSupported=" + rollbackSupported +
                ", instanceShutdown=" + instanceShutdown +
                ", onlineRacSupported=" + onlineRacSupported +
                ", ojvmPatch=" + ojvmPatch +
                ", runPatchAsRoot=" + runPatchAsRoot +
                ", sqlMigrate=" + sqlMigrate +
                ", sqlPatch=" + sqlPatch +
                ", auto=" + auto +
                ", translatable=" + translatable +
                ", creationDate=" + creationDate +
                ", baseBugs=" + baseBugs.size() +
                ", requiredComponents=" + requiredComponents.size() +
                ", osPlatforms=" + osPlatforms.size() +
                ", executables=" + executables.size() +
                '}';
    }
}
