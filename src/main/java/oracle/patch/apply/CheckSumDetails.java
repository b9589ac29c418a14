/*
 * Serializable record of one file's path string, its checksum, its size read at construction and
 * the instant of construction, which CheckSumStore keeps to decide whether a checksum can be
 * skipped.
 */
package oracle.patch.apply;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;

class CheckSumDetails implements Serializable {

    /**
     * File Path
     */
    private final String path;

    /**
     * Checksum
     */
    private final String recordedChecksum;

    /**
     * File size
     */
    private final long size;

    /**
     * Instant when the record was created, used for updates.
     */
    private final Instant recordInstant;

    CheckSumDetails(final Path path, final String recordedChecksum) {
        this.path = path.toString();
        this.recordedChecksum = recordedChecksum;
        // The record time is taken when the record is made, so a later edit to the file has a
        // modification time after it.
        this.recordInstant = Instant.now();

        long size;
        try {
            size = Files.size(path);
        } catch (IOException e) {
            // A size of -1 marks an unreadable file, and CheckSumStore does not keep such records.
            size = -1L;
        }

        this.size = size;
    }

    public String getPath() {
        return path;
    }

    public String getRecordedChecksum() {
        return recordedChecksum;
    }

    public Instant getRecordInstant() {
        return recordInstant;
    }

    public long getSize() {
        return size;
    }

    @Override
    public String toString() {
        // The checksum is left out of the text.
        return "CheckSumDetails{" +
                "path='" + path + '\'' +
                ", size='" + size + '\'' +
                ", recordDate=" + recordInstant +
                '}';
    }
}
