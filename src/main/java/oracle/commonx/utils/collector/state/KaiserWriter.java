/*
 * Persists byte snapshots by rotating across N redundancy files. A control file holds a fixed
 * signature, N, the index of the last successful write, one timestamp per file, and the
 * length-prefixed absolute paths of the files. newInstance lays this out when the control file is
 * empty, while newRecoveryInstance, or any non-empty control file, reopens the files listed there.
 * saveData writes the next file in the rotation and only afterwards records its index and time;
 * readData, getLastWrite and getPreviousState let callers walk back through earlier snapshots.
 * closeFiles releases every handle.
 */
package oracle.commonx.utils.collector.state;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import oracle.commonx.io.StdUtil;

/**
 * Writes and reads state data through a control file and a rotating set of
 * redundancy files.
 * 
 */
public final class KaiserWriter {
    
    private final RandomAccessFile controlFile;
    
    /**
     * List position i is file i, matching the indexes stored in the control file.
     */
    private final List<RandomAccessFile> redundancyFiles = new ArrayList<>();

    /**
     * Each timestamp is stored as the 22 characters this pattern produces, which is also
     * DATETIME_LENGTH.
     */
    private static final String dateFormat = "yy-MM-dd HH:mm:ss.SSSS";

    private static final int INT_LENGTH = 4;

    private static final int ZERO = 0;

    private static final int DATETIME_LENGTH = dateFormat.length();

    /**
     * Appended after every payload and after the path table; writeBytes stores only the low byte
     * of each char.
     */
    private static final String EOF = System.getProperty("line.separator") + '\0';

    private static final String MODE = "rw";

    /**
     * Written as 19 four-byte ints, 76 bytes, at offset 0 of a new control file.
     */
    private static final int[] FILE_SIGNATURE = { 202, 254, 186, 190, 0, 65, 117, 116, 111, 85, 112, 103, 114, 97,
            100, 101, 91, 49, 93 };
    /**
     * From the argument when the control file is created; read from the control header when it is
     * reopened.
     */
    private final int totalFiles;

    //// LAYOUT ////
    //
    // Files signature, 4 bytes / 1 int per number. The offsets below are sequential
    // so it's easier to know which offset a certain method expects.
    private final long HEADERS_ZONE = 0;

    // Total number of backup files involved in Kaiser, it won't change on already allocated files
    private final long TOTAL_FILES = HEADERS_ZONE + INT_LENGTH * FILE_SIGNATURE.length;

    // What is the latest file where we wrote successfully? It takes 4 bytes / 1 int
    private final long LAST_WRITE = TOTAL_FILES + INT_LENGTH;

    // Write cycles. Each field takes DATETIME_LENGTH bytes
    private final long WRITE_CYCLES = LAST_WRITE + INT_LENGTH;

    // Starts where write cycles end.
    private final long FILES_LOCATION;

    private KaiserWriter(final String fileName, final int redundancyFiles) {
        try {
            this.controlFile = new RandomAccessFile(fileName, MODE);
            // Any non-empty control file is reopened from its header, so the requested count is
            // ignored then. A negative count forces this branch even for an empty file, where
            // readInt hits end of file and the constructor throws IllegalStateException.
            if (redundancyFiles < 0 || controlFile.length() > 0) {
                this.totalFiles = readInt(controlFile, TOTAL_FILES);
                // FILES_LOCATION must be set before getFiles runs, since getFiles starts reading
                // there. With 3 files, the offsets are TOTAL_FILES 76, LAST_WRITE 80, WRITE_CYCLES
                // 84 and FILES_LOCATION 84 + 3*22 = 150.
                this.FILES_LOCATION = WRITE_CYCLES + totalFiles * DATETIME_LENGTH;
                for (final Entry<Integer, String> e : getFiles().entrySet()) {
                    this.redundancyFiles.add(new RandomAccessFile(e.getValue(), MODE));
                }
            } else {
                this.FILES_LOCATION = WRITE_CYCLES + redundancyFiles * DATETIME_LENGTH;
                this.totalFiles = redundancyFiles;
                initControlFile(fileName, redundancyFiles);
            }
        } catch (IOException e) {
            // Closes whatever was already opened, then rethrows as an unchecked exception carrying
            // only the message.
            closeFiles();
            throw new IllegalStateException(e.getMessage());
        }
    }

    public static KaiserWriter newInstance(final String fileName, final int redundancyFiles) {
        return new KaiserWriter(fileName, redundancyFiles);
    }

    public static KaiserWriter newRecoveryInstance(final String fileName) {
        return new KaiserWriter(fileName, -1);
    }

    /**
     * offset tracks the write position by hand; after the timestamps it equals FILES_LOCATION,
     * where the path table begins.
     */
    private void initControlFile(final String fileName, final int totalFiles) throws IOException {
        long offset = HEADERS_ZONE;
        this.controlFile.seek(offset);
        for (final int word : FILE_SIGNATURE) {
            this.controlFile.writeInt(word);
            offset += INT_LENGTH;
        }
        this.controlFile.seek(TOTAL_FILES);
        this.controlFile.writeInt(totalFiles);
        offset += INT_LENGTH;
        this.controlFile.seek(LAST_WRITE);
        // LAST_WRITE starts at 0, so with two or more files the first saveData goes to file 1.
        this.controlFile.writeInt(ZERO);
        offset += INT_LENGTH;
        controlFile.seek(WRITE_CYCLES);
        // Write empty state for all of them, it would be initial state.
        final String dateTime = getDateTime();
        final File file = new File(fileName);
        // Every slot starts with the same creation time.
        for (int i = 0; i < totalFiles; i++) {
            controlFile.writeBytes(dateTime); // Write only last write date
            offset += DATETIME_LENGTH;
            controlFile.seek(offset);
        }
        for (int i = 0; i < totalFiles; i++) {
            // Redundancy files sit next to the control file, named by index: control "state.bin"
            // gives "0_state.bin", "1_state.bin" and so on.
            String rafName = i + "_" + file.getName();
            final File newRaf = new File(file.getParent(), rafName);
            this.redundancyFiles.add(new RandomAccessFile(newRaf, MODE)); // Create that new file
            // The stored length is the byte count of the path in the default charset, which is
            // what getFiles reads back.
            final byte[] path = newRaf.getAbsolutePath().getBytes();
            this.controlFile.writeInt(path.length); // Save the length to the path
            offset += INT_LENGTH;
            this.controlFile.seek(offset);
            this.controlFile.write(path);// Save path to the control file
            offset += path.length;
            this.controlFile.seek(offset);
        }
        // Skips four bytes past the last path before writing the end marker.
        offset += INT_LENGTH;
        this.controlFile.seek(offset);
        this.controlFile.writeBytes(EOF);// Keep track of EOF
    }

    /**
     * Writes the bytes to the next redundancy file in rotation and records that
     * file and the write time in the control file.
     * 
     * @param bytes The bytes that would be stored persistently
     * @throws IOException If the input/output process failed
     */
    public synchronized void saveData(final byte[] bytes) throws IOException {
        final int next = nextFileToWrite();
        boolean written = false;
        try {
            final RandomAccessFile redoRAF = this.redundancyFiles.get(next);
            // Redundancy file layout: payload length as an int at 0, payload from byte 4, then
            // EOF.
            redoRAF.seek(ZERO);
            redoRAF.writeInt(bytes.length);
            redoRAF.seek(INT_LENGTH);
            redoRAF.write(bytes);
            redoRAF.seek(bytes.length + INT_LENGTH);
            redoRAF.writeBytes(EOF);
            written = true;
        } finally {
            // The control file changes only after the payload is fully written. If a write throws,
            // the last-write index and timestamps still point at the previous complete file.
            if (written) {
                this.controlFile.seek(LAST_WRITE);
                this.controlFile.writeInt(next);
                // Example: next 2 gives offset 84 + 22*2 = 128.
                long offset = WRITE_CYCLES + (DATETIME_LENGTH * next);
                final String dateTime = getDateTime();
                this.controlFile.seek(offset);
                this.controlFile.writeBytes(dateTime);
            }
        }
    }

    private int nextFileToWrite() throws IOException {
        // Wraps around: with 3 files and last write 2, the value 3 reaches the maximum and 0 is
        // returned. A last write of -1 gives 0.
        final int lastWrite = getLastWrite() + 1;
        final int maxFiles = totalFiles();
        if (lastWrite >= maxFiles) {
            return 0;
        }
        return lastWrite;
    }

    public byte[] readData(final int target) throws IOException {
        if (target >= totalFiles() || target < 0) {
            throw new IllegalArgumentException("Invalid target " + target);
        }
        final RandomAccessFile redoRAF = this.redundancyFiles.get(target);
        // readInt leaves the file pointer at byte 4, so read fills the buffer from the start of
        // the payload.
        final int size = readInt(redoRAF, ZERO);
        final byte[] buffer = new byte[size];
        redoRAF.read(buffer);
        return buffer;
    }

    public int totalFiles() {
        return this.totalFiles;
    }

    public int getLastWrite() throws IOException {
        int lastWrite;
        try {
            // A failed read falls through to the timestamp scan, and so does a stored value of -1.
            lastWrite = readInt(this.controlFile, LAST_WRITE);
        } catch (IOException e) {
            lastWrite = -1;
        }
        if (lastWrite != -1) {
            return lastWrite;
        }
        // If we are here, we must try to discover the write cycle, it's reading the
        // time stamps
        String recent = null;
        int fileIndex = -1;
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        for (final Entry<Integer, String> e : getCycles().entrySet()) {
            final String writeCycle = e.getValue();
            if (recent == null) {
                try {
                    LocalDateTime.parse(writeCycle, formatter);
                    recent = writeCycle;
                    fileIndex = e.getKey();
                } catch (Exception e1) {
                    // Skip it, try next
                }
            } else {
                try {
                    final LocalDateTime previous = LocalDateTime.parse(recent, formatter);
                    final LocalDateTime current = LocalDateTime.parse(writeCycle, formatter);
                    // Only a strictly later timestamp replaces the current pick, so equal times
                    // keep the lower index. Unparseable slots are skipped, and if no slot parses,
                    // -1 is returned.
                    if (previous.compareTo(current) < 0) {
                        recent = writeCycle;
                        fileIndex = e.getKey();
                    }
                } catch (Exception e1) {
                    // Skip it, try next
                }
            }
        }
        return fileIndex;
    }

    /**
     * Steps back one file with wraparound: lastState 0 with 3 files gives 2.
     */
    public int getPreviousState(final int lastState) {
        final int prevState = lastState - 1;
        if (prevState >= 0) {
            return prevState;
        }
        return this.totalFiles - 1;
    }

    public void printWriteCycles() throws IOException {
        for (final Entry<Integer, String> e : getCycles().entrySet()) {
            StdUtil.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
        }
    }

    public void printFiles() throws IOException {
        for (final Entry<Integer, String> e : getFiles().entrySet()) {
            StdUtil.println("file #" + e.getKey() + "->[" + e.getValue() + "]");
        }
    }

    /**
     * Returns each slot's raw 22-character string keyed by file index, in index order.
     */
    private Map<Integer, String> getCycles() throws IOException {
        final Map<Integer, String> map = new LinkedHashMap<>();
        final int totalFiles = totalFiles();
        long offset = WRITE_CYCLES;
        this.controlFile.seek(offset);
        for (int i = 0; i < totalFiles; i++) {
            final byte[] buffer = new byte[DATETIME_LENGTH];
            this.controlFile.read(buffer);
            offset += DATETIME_LENGTH;
            this.controlFile.seek(offset);
            map.put(i, new String(buffer));
        }
        return map;
    }

    private Map<Integer, String> getFiles() throws IOException {
        final int totalFiles = totalFiles();
        final Map<Integer, String> map = new LinkedHashMap<>();
        long offset = FILES_LOCATION;
        this.controlFile.seek(offset);
        for (int i = 0; i < totalFiles; i++) {
            // readInt seeks to offset itself, so each entry is read as a length int followed by
            // that many path bytes.
            final int pathLength = readInt(this.controlFile, offset);
            offset += INT_LENGTH;
            this.controlFile.seek(offset);
            final byte[] buffer = new byte[pathLength];
            this.controlFile.read(buffer);
            offset += pathLength;
            map.put(i, new String(buffer));
        }
        return map;
    }

    private String getDateTime() {
        final DateTimeFormatter formatter = DateTimeFormatter.ofPattern(dateFormat);
        final LocalDateTime now = LocalDateTime.now();
        return formatter.format(now);
    }

    private int readInt(final RandomAccessFile raf, final long offset) throws IOException {
        raf.seek(offset);
        final int size = raf.readInt();
        return size;
    }

    /**
     * Close errors are ignored so that every handle is still attempted; the control file is closed
     * first, then each redundancy file in order.
     */
    public void closeFiles() {
        try {
            if (this.controlFile != null) {
                this.controlFile.close();
            }
        } catch (IOException e) {
            // Do nothing
        }
        for (final RandomAccessFile raf : this.redundancyFiles) {
            try {
                raf.close();
            } catch (IOException e) {
                // Do nothing
            }
        }
    }
}
