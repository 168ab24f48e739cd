/*
 * Maps a polarity record to a single display value: the resistance R from field 4, suffixed with
 * the ohm sign.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class PolarityTest extends MapTestItem {
  public PolarityTest(String[] line) {
    values = new LinkedHashMap<String, String>();
    putIfPresentWithSuffix("R", line, 4, "\u03a9");
  }

  @Override
  public int getTitleRes() {
    return R.string.polarity;
  }
}
