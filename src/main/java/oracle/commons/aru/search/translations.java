/*
 * Collects the direct language children of a translations element, in document order, as language
 * objects that each give their iso_code attribute. getLanguages returns that list itself.
 */
package oracle.commons.aru.search;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Node;

/**
 * The languages a patch is translated to: {@code <translations><language .../>...</translations>}.
 */
public class translations extends AruElement {
    final List<language> languages = new ArrayList<>();

    translations(Node translationsNode) {
        super(translationsNode);
        XmlUtils.getChildElementsByTagName(translationsNode, "language").forEach(node -> languages.add(new language(node)));
    }

    public List<language> getLanguages() {
        return languages;
    }
}
