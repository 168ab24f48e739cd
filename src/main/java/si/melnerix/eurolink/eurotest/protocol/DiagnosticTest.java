/*
 * Fills the inherited values map of a diagnostic test entry from a pre-split field array. It reads
 * fields 4 to 9, tagging the resistances with Ω and the voltages with V, and getTitleRes supplies
 * the title resource.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class DiagnosticTest extends MapTestItem {
    public DiagnosticTest(String data[]) {
        values = new LinkedHashMap<>();

        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.r10min), data, 4, "Ω");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.Um), data, 5, "V");
        // Field 9 is read here, out of index order. Because values is a LinkedHashMap, the Un
        // entry follows Um in the map's order.
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.Un), data, 9, "V");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.r60s), data, 6, "Ω");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.dar), data, 7, "");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.pi), data, 8, "");
    }

    @Override
    public int getTitleRes() {
        return R.string.diagnostic_test;
    }
}
