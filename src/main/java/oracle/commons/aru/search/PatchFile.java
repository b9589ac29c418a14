/*
 * Builds one downloadable patch file from a "file" XML element, taking its name, size, full
 * download URL and digests in the constructor. Downloads go through AruRestServices with a
 * DownloadBuilder endpoint. The file is never skipped on version grounds, and success is always
 * reported with the same message key.
 */
package oracle.commons.aru.search;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import oracle.commons.aru.rest.AruRestServices;
import oracle.commons.aru.rest.DownloadBuilder;
import oracle.commons.utils.errors.HTTP100;

import org.w3c.dom.Node;

public class PatchFile implements DownloadableFile {
    private final String name;
    private final long size;
    private final String downloadUrl;
    private final Map<String, String> digestMap = new HashMap<>();

    /**
     * The name, size and download_url children and the host attribute are all required. A missing
     * one throws before the object exists, and a non-numeric size throws NumberFormatException.
     */
    public PatchFile(Node fileNode) {
        this.name = XmlUtils.getFirstChildElementsByTagName(fileNode, "name").getTextContent();
        this.size = Long.parseLong(XmlUtils.getFirstChildElementsByTagName(fileNode, "size").getTextContent());

        Node downloadUrl = XmlUtils.getFirstChildElementsByTagName(fileNode, "download_url");
        String host = downloadUrl.getAttributes().getNamedItem("host").getTextContent();
        String location = downloadUrl.getTextContent();

        // The host attribute and the element text are joined with no separator, so the host value
        // must carry the scheme and the location its leading slash.
        this.downloadUrl = String.format("%s%s", host, location);
        // Digests are keyed by their type attribute; a second digest with the same type replaces
        // the first.
        XmlUtils.getChildElementsByTagName(fileNode, "digest").forEach(digestNode -> {
            String type = digestNode.getAttributes().getNamedItem("type").getTextContent();
            String value = digestNode.getTextContent();

            this.digestMap.put(type, value);
        });
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public long getSize() {
        return this.size;
    }

    @Override
    public boolean usesEstimatedSize() {
        return false;
    }

    @Override
    public String getDownloadUrl() {
        return this.downloadUrl;
    }

    @Override
    public Map<String, String> getDigestMap() {
        return this.digestMap;
    }

    @Override
    public void download(Path dest) throws HTTP100, InterruptedException {
        // Token and proxy handling are left to the DownloadBuilder endpoint; createFile writes the
        // response to dest.
        AruRestServices.download(new DownloadBuilder().setLink(this.getDownloadUrl()))
                .createFile(dest);
    }

    @Override
    public boolean skipDownloadBasedOnVersion(Path fileDest) {
        // Patch files carry no version to compare, so they are always downloaded.
        return false;
    }

    @Override
    public String getSuccessMessageKey(boolean replaced) {
        // The same key is returned whether or not a file was replaced.
        return "DL_VALIDATED";
    }

    @Override
    public String toString() {
        return "PatchFile{" +
                "name='" + name + '\'' +
                ", size=" + size +
                ", downloadUrl='" + downloadUrl + '\'' +
                ", digestMap=" + digestMap +
                '}';
    }
}
