package oracle.commons.aru.metadata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.aru.AruUtils;
import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.MetadataBuilder;
import oracle.commons.aru.search.XmlUtils;
import oracle.commons.config.Settings;
import oracle.commons.utils.errors.CommonException;
import oracle.commonx.lang.Language;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * A release of the download server, as its releases table gives it:
 * {@code <results><release id="..." name="19.0.0.0.0">Oracle Database 19.0.0.0.0</release>...</results>}.
 * Searches are filtered by the release id; the formal name (the text) tells what the release is.
 *
 * The base releases the patch utility searches in are known by their formal name; their id is the one the
 * releases table of the server gives for that name.
 */
public class AruRelease {
    /** Name of the file the releases table is kept in, in the download folder of the utility. */
    public static final String METADATA_FILE_NAME = "aru_releases.xml";

    /** id given when the releases table has no release of a formal name: a search in it finds nothing */
    private static final String UNKNOWN_ID = "0";

    public static final AruRelease ORACLE_DB_19_0_0_0_0 = new AruRelease("Oracle Database 19.0.0.0.0");
    public static final AruRelease ORACLE_DB_21_0_0_0_0 = new AruRelease("Oracle Database 21.0.0.0.0");
    public static final AruRelease ORACLE_DB_23_0_0_0_0 = new AruRelease("Oracle Database 23.0.0.0.0");
    public static final AruRelease OPATCH_19_0_0_0_0 = new AruRelease("OPatch 19.0.0.0.0");
    public static final AruRelease OPATCH_21_0_0_0_0 = new AruRelease("OPatch 21.0.0.0.0");
    public static final AruRelease OPATCH_23_0_0_0_0 = new AruRelease("OPatch 23.0.0.0.0");

    /** The releases read from the releases table in this run. */
    private static final List<AruRelease> releaseCache = new ArrayList<>();

    private final String formalName;
    private volatile String id;
    private final String name;

    private AruRelease(String id, String name, String formalName) {
        this.id = id;
        this.name = name;
        this.formalName = formalName;
    }

    private AruRelease(String formalName) {
        this(null, null, formalName);
    }

    /**
     * Reads a releases table and keeps its releases for {@link #getReleaseFromPatternCache(Pattern)}.
     *
     * @param metadataPath file of the releases table
     * @return the releases of the table, in its order
     */
    public static List<AruRelease> releases(Path metadataPath)
            throws ParserConfigurationException, IOException, SAXException {
        Document document = XmlUtils.parse(metadataPath);
        List<AruRelease> releases = new ArrayList<>();
        for (Node node : XmlUtils.getChildElementsByTagName(document.getDocumentElement(), "release")) {
            String id = XmlUtils.getAttribute(node, "id");
            if (id == null || id.trim().isEmpty()) {
                continue;
            }
            releases.add(new AruRelease(id.trim(), XmlUtils.getAttribute(node, "name"), node.getTextContent().trim()));
        }
        synchronized (releaseCache) {
            releaseCache.clear();
            releaseCache.addAll(releases);
        }
        return Collections.unmodifiableList(releases);
    }

    /**
     * @param pattern pattern of the formal name
     * @return the first release read in this run whose formal name matches
     */
    public static Optional<AruRelease> getReleaseFromPatternCache(Pattern pattern) {
        synchronized (releaseCache) {
            return releaseCache.stream()
                    .filter(release -> pattern.matcher(release.getFormalName()).matches())
                    .findFirst();
        }
    }

    /**
     * @return the release id of the server; for a release known by its formal name, the id the releases table
     * gives (the table is requested if this run has not read it yet), "0" if it has none
     */
    public String getId() {
        if (id == null) {
            id = resolveId();
        }
        return id;
    }

    private String resolveId() {
        Pattern exactName = Pattern.compile(Pattern.quote(formalName));
        Optional<AruRelease> known = getReleaseFromPatternCache(exactName);
        if (!known.isPresent()) {
            Path metadataPath = Settings.getInstance().getAruPath().resolve(METADATA_FILE_NAME);
            try {
                // a table kept from an earlier run that lacks the release is requested again
                boolean keptFile = Files.exists(metadataPath);
                known = readMetadata(metadataPath, exactName);
                if (!known.isPresent() && keptFile) {
                    Files.deleteIfExists(metadataPath);
                    known = readMetadata(metadataPath, exactName);
                }
            } catch (CommonException | ParserConfigurationException | IOException | SAXException e) {
                AruUtils.getInstance().getAruLogger().warn(Language.getInstance().entxt("LOG_ONE_VALUE", formalName), e);
                return UNKNOWN_ID;
            }
        }
        return known.map(AruRelease::getId).orElse(UNKNOWN_ID);
    }

    /**
     * Reads the releases table, requested from the server first if its file is missing.
     *
     * @param metadataPath file of the releases table
     * @param pattern pattern of the formal name
     * @return the first release of the table whose formal name matches
     */
    private static Optional<AruRelease> readMetadata(Path metadataPath, Pattern pattern)
            throws CommonException, ParserConfigurationException, IOException, SAXException {
        if (!Files.exists(metadataPath)) {
            AruRestServices.metadata(new MetadataBuilder().setTable(MetadataBuilder.MetadataTable.RELEASES))
                    .createFile(metadataPath);
        }
        releases(metadataPath);
        return getReleaseFromPatternCache(pattern);
    }

    /**
     * @return the release number, e.g. 19.0.0.0.0 (null for a release known by its formal name only)
     */
    public String getName() {
        return name;
    }

    /**
     * @return what the release is, e.g. "Oracle Database 19.0.0.0.0"
     */
    public String getFormalName() {
        return formalName;
    }

    @Override
    public String toString() {
        return "AruRelease{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", formalName='" + formalName + '\'' +
                '}';
    }
}
