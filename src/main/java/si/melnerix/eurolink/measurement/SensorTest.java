/*
 * Maps an illuminance sensor record to display values: the limit from field 4 and the measured E
 * from field 5, both in lux. A voltage system label is added only when field 6 exists, and a
 * non-numeric field 6 throws NumberFormatException.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class SensorTest extends MapTestItem {
  public SensorTest(String[] line) {
    values = new LinkedHashMap<String, String>();
    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), line, 4, "lux");
    putIfPresentWithSuffix("E", line, 5, "lux");

    if (line.length > 6) {
      final VoltSystem voltSystem = VoltSystem.fromCode(Integer.parseInt(line[6]));
      values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());
    }
  }

  @Override
  public int getTitleRes() {
    return R.string.sensor;
  }
}
