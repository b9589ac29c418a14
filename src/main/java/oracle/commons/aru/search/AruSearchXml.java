package oracle.commons.aru.search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import oracle.commons.utils.errors.XML100;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The answer of the download server to a search: {@code <results><patch ...>...</patch>...</results>}.
 */
public class AruSearchXml {
    private final List<patch> patches;

    private AruSearchXml(List<patch> patches) {
        this.patches = Collections.unmodifiableList(patches);
    }

    /**
     * Reads the answer of a search.
     *
     * @param response XML text the server answered
     * @return the patches of the answer
     * @throws XML100 if the answer is not a search result
     */
    public static AruSearchXml createFromSearchResponse(String response) throws XML100 {
        try {
            Document document = XmlUtils.parse(response);
            List<patch> patches = new ArrayList<>();
            for (org.w3c.dom.Node patchNode : XmlUtils.getChildElementsByTagName(document.getDocumentElement(), "patch")) {
                patches.add(new patch(patchNode));
            }
            return new AruSearchXml(patches);
        } catch (ParserConfigurationException | IOException | SAXException | RuntimeException e) {
            throw new XML100(e);
        }
    }

    /**
     * @return the patches found, in a list of the caller's own
     */
    public List<patch> getPatches() {
        return new ArrayList<>(patches);
    }

    @Override
    public String toString() {
        return "AruSearchXml{" +
                "patches=" + patches +
                '}';
    }
}
