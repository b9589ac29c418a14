package oracle.upgrade.autoupgrade.utils.ux;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import oracle.commons.context.Constants;

/**
 * Builds a text table out of a list of rows.
 *
 * Each column is declared once with its header and the function that reads the cell of a row,
 * then {@link #createString(Collection)} lays the rows out:
 * <pre>
 * +-----+------+
 * |Job# |STAGE |
 * +-----+------+
 * |100  |SETUP |
 * +-----+------+
 * </pre>
 * Each column is as wide as its longest header or cell; a cell holding several lines takes
 * several text lines of the table. A null cell is shown empty.
 *
 * @param <T> type of the rows
 */
public class TableBuilder<T>
{
    private static final String NEW_LINE = Constants.NEW_LINE;

    private final List<String> headers = new ArrayList<>();
    private final List<Function<? super T, ?>> readers = new ArrayList<>();

    /**
     * Declares a column at the right of the columns declared so far.
     *
     * @param header text of the column's header
     * @param reader function giving the cell of this column for a row
     */
    public synchronized void addColumn(String header, Function<? super T, ?> reader)
    {
        headers.add((header != null) ? header : "");
        readers.add(reader);
    }

    /**
     * Lays out the given rows under the declared columns.
     *
     * @param rows rows to show, in order (null is taken as no rows)
     * @return the table, each line ended by a line separator; empty when no column is declared
     */
    public synchronized String createString(Collection<? extends T> rows)
    {
        if (headers.isEmpty())
        {
            return "";
        }

        final Collection<? extends T> allRows = (rows != null) ? rows : Collections.emptyList();
        final int columns = headers.size();

        // Cells of every row, each split in its lines
        final List<List<String[]>> cells = new ArrayList<>();
        for (T row : allRows)
        {
            final List<String[]> rowCells = new ArrayList<>(columns);
            for (Function<? super T, ?> reader : readers)
            {
                final Object value = reader.apply(row);
                rowCells.add(splitLines((value != null) ? value.toString() : ""));
            }
            cells.add(rowCells);
        }

        final List<String[]> headerCells = new ArrayList<>(columns);
        headers.forEach(header -> headerCells.add(splitLines(header)));

        // Width of each column
        final int[] widths = new int[columns];
        for (int col = 0; col < columns; col++)
        {
            widths[col] = maxLength(headerCells.get(col));
            for (List<String[]> rowCells : cells)
            {
                widths[col] = Math.max(widths[col], maxLength(rowCells.get(col)));
            }
        }

        final String separator = separatorLine(widths);
        final StringBuilder table = new StringBuilder();
        table.append(separator);
        appendRow(table, headerCells, widths);
        table.append(separator);
        for (List<String[]> rowCells : cells)
        {
            appendRow(table, rowCells, widths);
        }
        if (!cells.isEmpty())
        {
            table.append(separator);
        }
        return table.toString();
    }

    private static String[] splitLines(String text)
    {
        return text.replace("\r", "").split("\n", -1);
    }

    private static int maxLength(String[] lines)
    {
        return Arrays.stream(lines).mapToInt(String::length).max().orElse(0);
    }

    private static String separatorLine(int[] widths)
    {
        final StringBuilder line = new StringBuilder("+");
        for (int width : widths)
        {
            line.append("-".repeat(width)).append('+');
        }
        return line.append(NEW_LINE).toString();
    }

    private static void appendRow(StringBuilder table, List<String[]> rowCells, int[] widths)
    {
        final int height = rowCells.stream().mapToInt(lines -> lines.length).max().orElse(1);
        for (int lineNo = 0; lineNo < height; lineNo++)
        {
            table.append('|');
            for (int col = 0; col < widths.length; col++)
            {
                final String[] lines = rowCells.get(col);
                final String text = (lineNo < lines.length) ? lines[lineNo] : "";
                table.append(text).append(" ".repeat(widths[col] - text.length())).append('|');
            }
            table.append(NEW_LINE);
        }
    }
}
