/*
 * Maps a current test record to a limit and a measured current, taken from indexes 4 and 5 with an
 * ampere suffix; it reads no type code.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class CurrentTest extends MapTestItem {
    public CurrentTest(String [] parts) {
        values = new LinkedHashMap<>();
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "A");
        putIfPresentWithSuffix("I", parts, 5, "A");
    }

    @Override
    public int getTitleRes() {
        return R.string.current;
    }
}
