/*
 * Builds the labelled value list for an insulation resistance record. Field 2 holds a numeric code
 * that selects an InsulationType, and its label becomes the first entry. The test voltage Uiso
 * from field 4 and the limit from field 5 follow. The type then decides how many resistance and
 * measured-voltage fields are read from field 6 onward, and under which names: the three-pair
 * types read six fields, the two-pair types four and the single-pair types two.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class InsulationTest extends MapTestItem {
  public enum InsulationType {
    Ln(0, "Ln"), Lpe(1, "Lpe"), Npe(2, "Npe"), All(3, "All"), LpeNpe(4, "LpeNpe"), LnLpe(5, "LnLpe"), L1l2(6, "L1L2"), L1l3(7, "L1L3"), L2l3(8, "L2L3"), All3(9, "All3");

    /**
     * Scans the ten constants comparing codes, so code 5 returns LnLpe. A code outside 0 to 9
     * throws IllegalArgumentException, and that exception escapes the constructor.
     */
    public static InsulationType fromCode(final int code) {
      for (final InsulationType type : values()) {
        if (type.getCode() == code) {
          return type;
        }
      }

      throw new IllegalArgumentException("Invalid insulation type: " + code);
    }

    private int code;
    private String label;

    InsulationType(int code, String label) {
      this.code = code;
      this.label = label;
    }

    public String getLabel() {
      return label;
    }

    public int getCode() {
      return code;
    }
  }

  public InsulationType insulationType;

  public InsulationTest(String[] line) {
    // A non-numeric field 2 makes parseInt throw NumberFormatException. A line with fewer than
    // three fields throws ArrayIndexOutOfBoundsException. Either way a malformed record fails
    // here, before any value is stored.
    insulationType = InsulationType.fromCode(Integer.parseInt(line[2]));

    values = new LinkedHashMap<String, String>();
    // This is the first put into a fresh LinkedHashMap, so the type comes first in iteration
    // order.
    values.put(ApplicationEurolink.getAppContext().getString(R.string.type), insulationType.getLabel());
    putIfPresentWithSuffix("Uiso", line, 4, "V");
    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), line, 5, "\u03a9");

    switch (insulationType) {
    // All resistances come before all measured voltages. For example, fields 6 and 9 carry the LN
    // resistance and voltage, and fields 8 and 11 carry the NPE ones.
    case All:
      putIfPresentWithSuffix("R_Ln", line, 6, "\u03a9");
      putIfPresentWithSuffix("R_LPE", line, 7, "\u03a9");
      putIfPresentWithSuffix("R_NPE", line, 8, "\u03a9");
      putIfPresentWithSuffix("Um_LN", line, 9, "V");
      putIfPresentWithSuffix("Um_LPE", line, 10, "V");
      putIfPresentWithSuffix("Um_NPE", line, 11, "V");
      break;

    case Ln:
      putIfPresentWithSuffix("R_LN", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_LN", line, 7, "V");
      break;

    case Lpe:
      putIfPresentWithSuffix("R_LPE", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_LPE", line, 7, "V");
      break;

    case Npe:
      putIfPresentWithSuffix("R_NPE", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_NPE", line, 7, "V");
      break;

    case LpeNpe:
      putIfPresentWithSuffix("R_LPE", line, 6, "\u03a9");
      putIfPresentWithSuffix("R_NPE", line, 7, "\u03a9");
      putIfPresentWithSuffix("Um_LPE", line, 8, "V");
      putIfPresentWithSuffix("Um_NPE", line, 9, "V");
      break;

    case LnLpe:
      putIfPresentWithSuffix("R_Ln", line, 6, "\u03a9");
      putIfPresentWithSuffix("R_LPE", line, 7, "\u03a9");
      putIfPresentWithSuffix("Um_LN", line, 8, "V");
      putIfPresentWithSuffix("Um_LPE", line, 9, "V");
      break;

    case All3:
      putIfPresentWithSuffix("R_L1L2", line, 6, "\u03a9");
      putIfPresentWithSuffix("R_L1L3", line, 7, "\u03a9");
      putIfPresentWithSuffix("R_L2L3", line, 8, "\u03a9");
      putIfPresentWithSuffix("Um_L1L2", line, 9, "V");
      putIfPresentWithSuffix("Um_L1L3", line, 10, "V");
      putIfPresentWithSuffix("Um_L2L3", line, 11, "V");
      break;

    case L1l2:
      putIfPresentWithSuffix("R_L1L2", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_L1L2", line, 7, "V");
      break;

    case L1l3:
      putIfPresentWithSuffix("R_L1L3", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_L1L3", line, 7, "V");
      break;

    case L2l3:
      putIfPresentWithSuffix("R_L2L3", line, 6, "\u03a9");
      putIfPresentWithSuffix("Um_L2L3", line, 7, "V");
      break;

    default:
      break;
    }
  }

  @Override
  public int getTitleRes() {
    return R.string.insulation;
  }
}
