/*
 * Maps a varistor record to display values: the lower and upper voltage limits from fields 4 and
 * 5, the test current It from field 6, and the voltages U and Uac from fields 7 and 8.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class VaristorTest extends MapTestItem {
  public VaristorTest(String[] line) {
    values = new LinkedHashMap<String, String>();
    putIfPresentWithSuffix("LoLim", line, 4, "V");
    putIfPresentWithSuffix("HiLim", line, 5, "V");
    putIfPresentWithSuffix("It", line, 6, "A");
    putIfPresentWithSuffix("U", line, 7, "V");
    putIfPresentWithSuffix("Uac", line, 8, "V");
  }

  @Override
  public int getTitleRes() {
    return R.string.varistor;
  }
}
