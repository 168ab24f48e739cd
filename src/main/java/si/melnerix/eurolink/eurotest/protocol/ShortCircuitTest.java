/*
 * Builds a short-circuit test entry with currents Isc1 and Isc2 from fields 5 and 6, followed by
 * the limit from field 4, all in A.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ShortCircuitTest extends MapTestItem {

    public ShortCircuitTest(String[] data) {
        values = new LinkedHashMap<>();

        putIfPresentWithSuffix("Isc1", data, 5, "A");
        putIfPresentWithSuffix("Isc2", data, 6, "A");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 4, "A");
    }

    @Override
    public int getTitleRes() {
        return R.string.isfl;
    }
}
