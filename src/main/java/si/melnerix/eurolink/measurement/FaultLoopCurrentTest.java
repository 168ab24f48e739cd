/*
 * Turns one fault loop current record into labelled display values: the localized limit from field
 * 4, then Isc1 and Isc2 from fields 5 and 6, each given the ampere suffix.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class FaultLoopCurrentTest extends MapTestItem {
  public FaultLoopCurrentTest(String[] line) {
    values = new LinkedHashMap<String, String>();
    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), line, 4, "A");
    putIfPresentWithSuffix("Isc1", line, 5, "A");
    putIfPresentWithSuffix("Isc2", line, 6, "A");
  }

  @Override
  public int getTitleRes() {
    return R.string.isfl;
  }
}
