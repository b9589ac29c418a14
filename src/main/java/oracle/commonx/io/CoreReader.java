package oracle.commonx.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commonx.logger.UpgLogger;

/**
 * Reads a stream (the output of a child process, the content of a file) character by character, hands each
 * character to the character consumers and each complete line to {@link #processLine(StringBuilder)}, which by
 * default gives the line to the line consumers, appends it to the output buffers and, if asked, logs it.
 * A last line with no line break is processed when the stream ends.
 */
public class CoreReader implements Runnable {

    private final InputStream stream;
    private final List<Consumer<String>> lineConsumers;
    private final List<Consumer<Character>> charConsumers;
    private final List<StringBuffer> outputs;
    private final UpgLogger logger;
    private final boolean logLines;
    private final String newLine;

    /**
     * @param stream        stream to read
     * @param lineConsumers code run on each line (without its line break)
     * @param charConsumers code run on each character read
     * @param outputs       buffers receiving each line followed by {@code newLine}
     * @param logger        logger, may be null
     * @param logLines      true to write each line to the log
     * @param newLine       line break appended to the lines in the output buffers
     */
    public CoreReader(InputStream stream,
                      List<Consumer<String>> lineConsumers,
                      List<Consumer<Character>> charConsumers,
                      List<StringBuffer> outputs,
                      UpgLogger logger,
                      boolean logLines,
                      String newLine) {
        this.stream = stream;
        this.lineConsumers = lineConsumers != null ? lineConsumers : Collections.emptyList();
        this.charConsumers = charConsumers != null ? charConsumers : Collections.emptyList();
        this.outputs = outputs != null ? outputs : Collections.emptyList();
        this.logger = logger;
        this.logLines = logLines && logger != null;
        this.newLine = newLine != null ? newLine : Constants.NEW_LINE;
    }

    @Override
    public void run() {
        final StringBuilder lineBuilder = new StringBuilder();
        try (Reader reader = new InputStreamReader(stream, Charset.defaultCharset())) {
            int read;
            while ((read = reader.read()) != -1) {
                final char c = (char) read;
                for (Consumer<Character> charConsumer : charConsumers) {
                    charConsumer.accept(c);
                }
                if (c == '\n') {
                    int last = lineBuilder.length() - 1;
                    if (last >= 0 && lineBuilder.charAt(last) == '\r') {
                        lineBuilder.setLength(last);
                    }
                    processLine(lineBuilder);
                    lineBuilder.setLength(0);
                } else {
                    lineBuilder.append(c);
                }
            }
            if (lineBuilder.length() > 0) {
                processLine(lineBuilder);
            }
        } catch (IOException e) {
            if (logger != null) {
                logger.warn(e.getMessage(), e);
            }
        }
    }

    /**
     * Handle one line read. Subclasses may change the line before handing it on with
     * {@link #processLine(String)}.
     *
     * @param lineBuilder the line, without its line break
     */
    protected void processLine(StringBuilder lineBuilder) {
        processLine(lineBuilder.toString());
    }

    /**
     * Hand one line to the line consumers, the output buffers and the log.
     *
     * @param line the line, without its line break
     */
    protected void processLine(String line) {
        for (Consumer<String> lineConsumer : lineConsumers) {
            lineConsumer.accept(line);
        }
        for (StringBuffer output : outputs) {
            output.append(line).append(newLine);
        }
        if (logLines) {
            logger.info(line);
        }
    }

    /**
     * Start a thread that reads the stream to its end into the buffer, and into the file if a file name is given.
     *
     * @param stream        stream to read (e.g. the output of a process)
     * @param buffer        buffer receiving the lines read
     * @param fileName      file receiving the lines read, or null
     * @param logger        logger for read errors
     * @param lineConsumers code run on each line
     * @return the started thread; join it to wait for the end of the stream
     */
    public static Thread startAsynchronousReadThread(InputStream stream, StringBuffer buffer, String fileName,
                                                     UpgLogger logger, List<Consumer<String>> lineConsumers) {
        final List<Consumer<String>> consumers = new ArrayList<>(lineConsumers != null ? lineConsumers : Collections.emptyList());
        final Writer[] fileWriter = new Writer[1];
        if (fileName != null) {
            try {
                fileWriter[0] = Files.newBufferedWriter(Paths.get(fileName), Charset.defaultCharset());
                consumers.add(line -> {
                    try {
                        fileWriter[0].write(line);
                        fileWriter[0].write(Constants.NEW_LINE);
                    } catch (IOException e) {
                        if (logger != null) {
                            logger.warn(e.getMessage(), e);
                        }
                    }
                });
            } catch (IOException | RuntimeException e) {
                if (logger != null) {
                    logger.warn(e.getMessage(), e);
                }
            }
        }
        final CoreReader reader = new CoreReader(stream, consumers, Collections.emptyList(),
                Collections.singletonList(buffer), logger, false, Constants.NEW_LINE);
        final Thread thread = new Thread(() -> {
            try {
                reader.run();
            } finally {
                if (fileWriter[0] != null) {
                    try {
                        fileWriter[0].close();
                    } catch (IOException e) {
                        if (logger != null) {
                            logger.warn(e.getMessage(), e);
                        }
                    }
                }
            }
        }, "CoreReader");
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    /**
     * Builder of {@link CoreReader} for the common case of a stream read line by line.
     */
    public static class CoreReaderBuilder {
        private final InputStream stream;
        private List<Consumer<String>> lineConsumers = Collections.emptyList();

        public CoreReaderBuilder(InputStream stream) {
            this.stream = stream;
        }

        public CoreReaderBuilder setLineConsumers(List<Consumer<String>> lineConsumers) {
            this.lineConsumers = lineConsumers;
            return this;
        }

        public CoreReader build() {
            return new CoreReader(stream, lineConsumers, Collections.emptyList(), Collections.emptyList(), null, false,
                    Constants.NEW_LINE);
        }
    }
}
