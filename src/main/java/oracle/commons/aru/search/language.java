package oracle.commons.aru.search;

import org.w3c.dom.Node;

/**
 * The language of a patch: {@code <language id="0" iso_code="EN">American English</language>}.
 */
public class language extends AruElement {
    language(Node languageNode) {
        super(languageNode);
    }

    public String getIsoCode() {
        return getAttribute("iso_code");
    }
}
