/*
 * Maps a touch voltage record to display values: the limit from field 4 without a unit, then the
 * DC and AC voltages from fields 5 and 6. A voltage system label is added only when field 7
 * exists.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class TouchVoltageTest extends MapTestItem {
    public TouchVoltageTest(String[] line) {
        values = new LinkedHashMap<String, String>();
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.limit), line, 4);
        putIfPresentWithSuffix("Udc", line, 5, "V");
        putIfPresentWithSuffix("Uac", line, 6, "V");

        // A non-numeric field 7 makes parseInt throw NumberFormatException.
        if (line.length > 7) {
            final VoltSystem voltSystem = VoltSystem.fromCode(Integer.parseInt(line[7]));
            values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.touchVoltage;
    }
}
