/*
 * Builds an illumination test entry with the reading from field 5 and then the limit from field 4,
 * both suffixed with lux.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class IlluminationTest extends MapTestItem {

    public IlluminationTest(String[] data) {
        values = new LinkedHashMap<>();
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.sensor_E), data, 5, "lux");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 4, "lux");
    }

    @Override
    public int getTitleRes() {
        return R.string.illumination;
    }
}
