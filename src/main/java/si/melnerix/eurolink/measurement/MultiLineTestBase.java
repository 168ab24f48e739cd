/*
 * Base for tests assembled from several raw records: it holds them as text lines, hands them out
 * as an array and joins one field of each into a code string.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;

import si.melnerix.eurolink.device.CheckboxTest;
import si.melnerix.eurolink.device.LinesProvider;

public abstract class MultiLineTestBase extends CheckboxTest implements LinesProvider {


    protected ArrayList<String> lines;

    @Override
    public String[] getLines() {
        final String[] lineArray = new String[lines.size()];
        lines.toArray(lineArray);
        return lineArray;
    }

    @Override
    protected String getTypeCodes() {
        final StringBuilder codesBuilder = new StringBuilder();
        for (final String line : lines) {
            // Appends field 4 of each line with no separator, in line order, so fields A and B
            // give AB. A line with fewer than five fields throws ArrayIndexOutOfBoundsException.
            codesBuilder.append(line.split(";")[4]);
        }
        return codesBuilder.toString();
    }

    @Override
    public String getHeaderText() {
        return null;
    }
}
