package oracle.commonx.console.cmds.status;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import oracle.commonx.logger.UpgLogger;

public class StatusUtils {

    private StatusUtils() {
    }

    public static String formatTable(String table, UpgLogger logger) {
        return formatTable("\t", table, logger);
    }
    
    /**
     * Sets a predefined spaces at the beginning of each line for a given string.
     * @param prefix the prefix to be appended as a one string.
     * @param table table to be formatted.
     * @param logger logger interface.
     * @return formatted table.
     */
    public static String formatTable(String prefix, String table, UpgLogger logger) {
        StringBuilder formattedTable = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new StringReader(table));) {
            String line;
            while ((line = br.readLine()) != null) {
                formattedTable.append(prefix).append(line).append(System.lineSeparator());
            }
        } catch (IOException e) {
            logger.warn(e.getMessage(), e);
        }
        return formattedTable.toString();
    }
    
    /**
     * Create a progress bar with string representation.
     * @param progress value to define the length of the bar.
     * @return the created bar.
     */
    public static String createBar(int progress) {
        int increment = Math.min((progress + 2) / 2, 50);
        String bar = new String(new char[increment]).replace("\0", "|");
        return String.format("[%1$-50s] %2$-3s", bar, progress)+"%";
    }
}
