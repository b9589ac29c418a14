/*
 * Parses one "patch" element of an ARU search response into a read-only record. The constructor
 * reads required attributes and children, plus the file list and timestamps, and fails on any that
 * is missing or malformed. Optional sections and repeating lists are filled through XmlUtils
 * helpers. A few getters expose the release, platform, files, bug data and RU version, and derive
 * the open-access flag.
 */
package oracle.commons.aru.search;

import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;

import oracle.commons.context.Constants;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Fields are package-private and final, set once by the constructor; lists are created empty and
 * filled in place.
 */
public class patch {
    final boolean hasPrereqs;
    final boolean hasPostreqs;
    final boolean isSystemPatch;
    final bug bug;
    final String name;
    final patch_type type;
    final patch_status status;
    final access access;
    final url url;
    final long request_id;
    final product product;
    final release release;
    final platform platform;
    final language language;
    final boolean translationsAvailable;
    final classification classification;
    final support_level support_level;
    /**
     * Holds -1 when the size text is not a plain digit string.
     */
    final long size;
    final List<PatchFile> files = new ArrayList<>();
    /**
     * Both timestamps are stored in UTC with whole-second precision.
     */
    final LocalDateTime updatedDate;
    final LocalDateTime releasedDate;
    final patch_classification patchClassification;
    final patchset patchset;
    final platforms platforms;
    final translations translations;
    final product_group product_group;
    final message message;
    final psu_bundle psu_bundle;
    final patch_replacements patchReplacements;
    final patch_inclusions patchInclusions;
    final entitlements entitlements;
    final patch_relationships patchRelationships;
    final target_type target_type;
    final fixes_bugs fixes_bugs;
    final compatible_with compatible_with;
    final downloads_count downloads_count;
    final prereqs prereqs;
    final List<patch_tag> patch_tags = new ArrayList<>();
    final sub_patches subPatches;
    final urm_components urmComponents;
    final List<qpart> qparts = new ArrayList<>();
    final List<urm_release> urm_releases = new ArrayList<>();
    final life_cycle life_cycle;

    /**
     * The has_prereqs, has_postreqs and is_system_patch attributes and the children read through
     * getFirstChildElementsByTagName are required; a missing one throws a NullPointerException
     * here.
     */
    patch(Node patchNode) {
        NamedNodeMap attributes = patchNode.getAttributes();

        // Flags are true only for "y" or "Y"; any other value means false.
        this.hasPrereqs = attributes.getNamedItem("has_prereqs").getTextContent().equalsIgnoreCase("y");
        this.hasPostreqs = attributes.getNamedItem("has_postreqs").getTextContent().equalsIgnoreCase("y");
        this.isSystemPatch = attributes.getNamedItem("is_system_patch").getTextContent().equalsIgnoreCase("y");
        this.bug = new bug(XmlUtils.getFirstChildElementsByTagName(patchNode, "bug"));
        this.name = XmlUtils.getFirstChildElementsByTagName(patchNode, "name").getTextContent();
        // Locale.ENGLISH keeps the uppercasing free of locale rules, so "patchset" becomes
        // "PATCHSET" in any default locale. valueOf throws IllegalArgumentException for a type or
        // status that has no enum constant.
        this.type = patch_type.valueOf(XmlUtils.getFirstChildElementsByTagName(patchNode, "type").getTextContent().toUpperCase(Locale.ENGLISH));
        this.status = patch_status.valueOf(XmlUtils.getFirstChildElementsByTagName(patchNode, "status").getTextContent().toUpperCase(Locale.ENGLISH));
        this.access = new access(XmlUtils.getFirstChildElementsByTagName(patchNode, "access"));
        this.url = new url(XmlUtils.getFirstChildElementsByTagName(patchNode, "url"));
        this.request_id = Long.parseLong(XmlUtils.getFirstChildElementsByTagName(patchNode, "request_id").getTextContent());
        this.product = new product(XmlUtils.getFirstChildElementsByTagName(patchNode, "product"));
        this.release = new release(XmlUtils.getFirstChildElementsByTagName(patchNode, "release"));
        this.platform = new platform(XmlUtils.getFirstChildElementsByTagName(patchNode, "platform"));
        this.language = new language(XmlUtils.getFirstChildElementsByTagName(patchNode, "language"));
        // Only "YES" in any case counts as available; other text gives false.
        this.translationsAvailable = XmlUtils.getFirstChildElementsByTagName(patchNode, "translations_available").getTextContent().equalsIgnoreCase("YES");
        this.classification = new classification(XmlUtils.getFirstChildElementsByTagName(patchNode, "classification"));
        this.support_level = new support_level(XmlUtils.getFirstChildElementsByTagName(patchNode, "support_level"));

        String sizeStr = XmlUtils.getFirstChildElementsByTagName(patchNode, "size").getTextContent();
        // The regex accepts only unsigned digits, so "1048576" parses to 1048576 while text like
        // "1.2 MB" or "" becomes -1 instead of throwing.
        this.size = sizeStr.matches("^\\d+$") ? Long.parseLong(sizeStr) : -1;

        // Each "file" under the "files" container becomes a PatchFile, so a malformed file element
        // fails the whole patch.
        XmlUtils.fillList(files, patchNode, "files", "file", PatchFile::new);
        // The in_epoch_ms attribute is in milliseconds and is divided by 1000, dropping the
        // millisecond part: 1600000000123 becomes second 1600000000 with zero nanoseconds, read as
        // UTC.
        this.updatedDate = LocalDateTime.ofEpochSecond(
                Long.parseLong(XmlUtils.getFirstChildElementsByTagName(patchNode, "updated_date").getAttributes().getNamedItem("in_epoch_ms").getTextContent()) / 1000,
                0,
                ZoneOffset.UTC
        );
        this.releasedDate = LocalDateTime.ofEpochSecond(
                Long.parseLong(XmlUtils.getFirstChildElementsByTagName(patchNode, "released_date").getAttributes().getNamedItem("in_epoch_ms").getTextContent()) / 1000,
                0,
                ZoneOffset.UTC
        );

        this.patchClassification = new patch_classification(XmlUtils.getFirstChildElementsByTagName(patchNode, "patch_classification"));

        // The optional sections below can be null; getFixedBugs guards fixes_bugs against null
        // before use.
        this.patchset = XmlUtils.getOptionalField(patchNode, "patchset", oracle.commons.aru.search.patchset::new);
        this.platforms = XmlUtils.getOptionalField(patchNode, "platforms", oracle.commons.aru.search.platforms::new);
        this.translations = XmlUtils.getOptionalField(patchNode, "translations", oracle.commons.aru.search.translations::new);
        this.product_group = XmlUtils.getOptionalField(patchNode, "product_group", oracle.commons.aru.search.product_group::new);
        this.message = XmlUtils.getOptionalField(patchNode, "message", oracle.commons.aru.search.message::new);
        this.psu_bundle = XmlUtils.getOptionalField(patchNode, "psu_bundle", oracle.commons.aru.search.psu_bundle::new);
        this.patchReplacements = XmlUtils.getOptionalField(patchNode, "patch_replacements", patch_replacements::new);
        this.patchInclusions = XmlUtils.getOptionalField(patchNode, "patch_inclusions", patch_inclusions::new);
        this.entitlements = XmlUtils.getOptionalField(patchNode, "entitlements", entitlements::new);
        this.patchRelationships = XmlUtils.getOptionalField(patchNode, "patch_relationships", patch_relationships::new);
        this.target_type = XmlUtils.getOptionalField(patchNode, "target_type", oracle.commons.aru.search.target_type::new);
        this.fixes_bugs = XmlUtils.getOptionalField(patchNode, "fixes_bugs", oracle.commons.aru.search.fixes_bugs::new);
        this.compatible_with = XmlUtils.getOptionalField(patchNode, "compatible_with", oracle.commons.aru.search.compatible_with::new);
        this.downloads_count = XmlUtils.getOptionalField(patchNode, "downloads_count", oracle.commons.aru.search.downloads_count::new);
        this.prereqs = XmlUtils.getOptionalField(patchNode, "prereqs", oracle.commons.aru.search.prereqs::new);

        XmlUtils.fillList(patch_tags, patchNode, "patch_tag", "patch_tag", patch_tag::new);

        this.subPatches = XmlUtils.getOptionalField(patchNode, "sub_patches", sub_patches::new);
        this.urmComponents = XmlUtils.getOptionalField(patchNode, "urm_components", urm_components::new);

        XmlUtils.fillList(qparts, patchNode, "qparts", "qpart", qpart::new);
        XmlUtils.fillList(urm_releases, patchNode, "urm_releases", "urm_release", urm_release::new);

        this.life_cycle = XmlUtils.getOptionalField(patchNode, "life_cycle", oracle.commons.aru.search.life_cycle::new);
    }

    /**
     * Returns the internal list itself, so callers can change this patch's file list.
     */
    public List<PatchFile> getFiles() {
        return files;
    }

    public release getRelease(){
        return this.release;
    }

    public platform getPlatform(){
        return this.platform;
    }

    /**
     * The description is the bug abstract, not the patch name.
     */
    public String getDescription(){
        return this.bug.textAbstract;
    }

    public long getBugId(){
        return this.bug.number;
    }

    public psu_bundle getPsu_bundle(){
        return this.psu_bundle;
    }

    /**
     * True only if access is present, its id is m and its text is exactly "Open access"; the text
     * check is case-sensitive.
     */
    public boolean isNotPasswordProtected(){
        return this.access != null && this.access.id == access_type.m && this.access.text.contentEquals("Open access");
    }

    /**
     * Returns a new empty list when there is no fixes_bugs section, otherwise the section's own
     * list.
     */
    public List<bug> getFixedBugs(){ return this.fixes_bugs == null ? new ArrayList<>() : this.fixes_bugs.bugs;}

    public Optional<String> getRuVersion(){
        // matches() needs the whole abstract to fit the pattern; group 2 is the version text, and
        // any other abstract gives an empty Optional.
        Matcher ruMatcher = Constants.RU_DESCRITPION_PATTERN.matcher(this.bug.textAbstract);
        return ruMatcher.matches() ? Optional.of(ruMatcher.group(2)) : Optional.empty();
    }

    @Override
    public String toString() {
        return "patch{" +
                "hasPrereqs=" + hasPrereqs +
                ", hasPostreqs=" + hasPostreqs +
                ", isSystemPatch=" + isSystemPatch +
                ", bug=" + bug +
                ", name='" + name + '\'' +
                ", type=" + type +
                ", status=" + status +
                ", access=" + access +
                ", url=" + url +
                ", request_id='" + request_id + '\'' +
                ", product=" + product +
                ", release=" + release +
                ", platform=" + platform +
                ", language=" + language +
                ", translationsAvailable=" + translationsAvailable +
                ", classification=" + classification +
                ", support_level=" + support_level +
                ", size=" + size +
                ", files=" + files +
                ", updatedDate=" + updatedDate +
                ", releasedDate=" + releasedDate +
                ", patchClassification=" + patchClassification +
                ", patchset=" + patchset +
                ", platforms=" + platforms +
                ", translations=" + translations +
                ", product_group=" + product_group +
                ", message=" + message +
                ", psu_bundle=" + psu_bundle +
                ", patchReplacements=" + patchReplacements +
                ", patchInclusions=" + patchInclusions +
                ", entitlements=" + entitlements +
                ", patchRelationships=" + patchRelationships +
                ", target_type=" + target_type +
                ", fixes_bugs=" + fixes_bugs +
                ", compatible_with=" + compatible_with +
                ", downloads_count=" + downloads_count +
                ", prereqs=" + prereqs +
                ", patch_tags=" + patch_tags +
                ", subPatches=" + subPatches +
                ", urmComponents=" + urmComponents +
                ", qparts=" + qparts +
                ", urm_releases=" + urm_releases +
                ", life_cycle=" + life_cycle +
                '}';
    }
}
