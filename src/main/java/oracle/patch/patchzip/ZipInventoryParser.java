/*
 * Reads patch metadata out of a parsed inventory XML document. Each getter looks up one tag or
 * attribute through XmlUtilities and returns an Optional, which is empty when the item is absent.
 * Nothing is cached, so every call reads the document again. ZipInventory decides which empty
 * results are fatal and which get defaults.
 */
package oracle.patch.patchzip;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import oracle.commons.helpers.Utilities;
import oracle.commons.xml.XmlUtilities;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

class ZipInventoryParser {

    private final Document inventoryXml;

    public ZipInventoryParser(Document inventoryXml) {
        this.inventoryXml = inventoryXml;
    }

    // simple values
    Optional<Integer> getPatchId() {
        // The value comes from the number attribute of patch_id; non-numeric text throws
        // NumberFormatException from Integer.valueOf instead of giving an empty result.
        return XmlUtilities.getAttribute(inventoryXml, "patch_id", "number").map(Integer::valueOf);
    }

    Optional<Integer> getUniquePatchId() {
        return XmlUtilities.getNodeValue(inventoryXml, "unique_patch_id").map(Integer::valueOf);
    }

    Optional<String> getDescription() {
        return XmlUtilities.getNodeValue(inventoryXml, "patch_description");
    }

    Optional<String> getMinOPatchVersion() {
        return XmlUtilities.getNodeValue(inventoryXml, "minimum_opatch_version");
    }

    Optional<String> getPatchType() {
        return XmlUtilities.getAttribute(inventoryXml, "patch_type", "value");
    }

    Optional<String> getPatchLanguage() {
        return XmlUtilities.getAttribute(inventoryXml, "patch_language", "value");
    }

    Optional<String> getProductFamily() {
        return XmlUtilities.getAttribute(inventoryXml, "product_family", "value");
    }

    Optional<String> getPatchingModel() {
        return XmlUtilities.getAttribute(inventoryXml, "patching_model", "value");
    }

    Optional<String> getOPackVersion() {
        return XmlUtilities.getAttribute(inventoryXml, "opack_version", "version");
    }

    Optional<String> getPatchStartupMode() {
        return XmlUtilities.getNodeValue(inventoryXml, "sql_patch_database_startup_mode");
    }

    Optional<String> getInstanceShutdownMessage() {
        return XmlUtilities.getNodeValue(inventoryXml, "instance_shutdown_message");
    }

    /**
     * Only text equal to TRUE in any case gives true: "True" is true, while "yes" or "1" is false.
     * An absent tag gives empty.
     */
    Optional<Boolean> getBooleanValue(final String tagname) {
        return XmlUtilities.getNodeValue(inventoryXml, tagname).map(content -> content.equalsIgnoreCase("TRUE"));
    }

    // group values
    Optional<List<PatchedBug>> getBaseBugs() {
        // Maps each element child of base_bugs through the PatchedBug constructor; text and
        // comment nodes are skipped by the ELEMENT_NODE filter. The other group getters work the
        // same way.
        return Utilities.mapOptionalList(
                XmlUtilities.getChildrenElements(inventoryXml, "base_bugs", Node.ELEMENT_NODE),
                PatchedBug::new);
    }

    Optional<List<PatchComponent>> getComponents() {
        return Utilities.mapOptionalList(
                XmlUtilities.getChildrenElements(inventoryXml, "required_components", Node.ELEMENT_NODE),
                PatchComponent::new);
    }

    Optional<List<PatchPlatform>> getPlatforms() {
        return Utilities.mapOptionalList(
                XmlUtilities.getChildrenElements(inventoryXml, "os_platforms", Node.ELEMENT_NODE),
                PatchPlatform::new);
    }

    Optional<List<PatchExecutable>> getExecutables() {
        return Utilities.mapOptionalList(
                XmlUtilities.getChildrenElements(inventoryXml, "executables", Node.ELEMENT_NODE),
                PatchExecutable::new);
    }

    Optional<LocalDateTime> getCreationDate() {
        // Uses only the first date_of_patch element, and gives empty when there is none.
        final NodeList nodeList = inventoryXml.getElementsByTagName("date_of_patch");

        if (nodeList != null && nodeList.getLength() != 0) {
            final Node node = nodeList.item(0);
            final String day = XmlUtilities.getAttributeOrElse(node, "day");
            final String month = XmlUtilities.getAttributeOrElse(node, "month");
            final String year = XmlUtilities.getAttributeOrElse(node, "year");
            // MMM with Locale.US and the default case-sensitive parsing requires an English short
            // month such as Mar; other spellings throw DateTimeParseException.
            final DateTimeFormatter parser = DateTimeFormatter.ofPattern("d:MMM:yyyy:HH:mm:ss")
                    .withLocale(Locale.US);
            // The time part is appended as fixed zeros only so that the text fits the HH:mm:ss
            // part of the pattern, which yields midnight.
            final LocalDateTime date = LocalDateTime.parse(String.format("%s:%s:%s:00:00:00", day, month, year), parser);

            return Optional.of(date);
        }

        return Optional.empty();
    }
}
