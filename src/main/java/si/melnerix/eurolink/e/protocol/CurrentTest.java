/*
 * Builds the current reading map from an answer array: type 0 gives a limit and one current from
 * indices 4 and 5, type 4 gives two currents from the same indices, and any other type leaves the
 * map empty, without even a type entry.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class CurrentTest extends MapTestItem {

    public CurrentTest(String[] answer) {
        values = new LinkedHashMap<>();
        int type = Integer.parseInt(answer[2]);
        if (type == 0) {
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), answer, 4, "A");
            putIfPresentWithSuffix("I", answer, 5, "A");
        } else if (type == 4) {
            putIfPresentWithSuffix("I1", answer, 4, "A");
            putIfPresentWithSuffix("I2", answer, 5, "A");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.current;
    }
}
