/*
 * Turns one field array from a device record into an ordered map of labelled loop-impedance
 * readings for display. The constructor reads the measurement kind from field 2. It then fills
 * values in insertion order: first the fields shared by every kind (4 to 6), then a layout that
 * differs between the voltage-drop kind and the three impedance kinds, adding unit suffixes to
 * most readings. Localised labels are read through the application context, so that context must
 * be ready before construction.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class LoopImpedance extends MapTestItem {

    public enum ImpedanceType {
        Z,
        ZmOhmLN,
        ZmOhmLL,
        dU
    }

    public LoopImpedance(String[] strings, boolean useOhms) {
        String typeLabel = "";
        // A non-numeric field throws NumberFormatException. A code outside 0 to 3 leaves type null
        // and the type label empty; such a record then takes the impedance branch below and gets
        // only fields 7 to 11.
        switch (Integer.parseInt(strings[2])) {
            case 0:
                type = ImpedanceType.Z;
                typeLabel = "Z";
                break;
            case 1:
                type = ImpedanceType.ZmOhmLN;
                typeLabel = "Z mΩ L-N";
                break;
            case 2:
                type = ImpedanceType.ZmOhmLL;
                typeLabel = "Z mΩ L-L";
                break;
            case 3:
                type = ImpedanceType.dU;
                typeLabel = "dU";
                break;
            default:
                break;
        }

        // LinkedHashMap keeps rows in the order they are added, so the put calls below also set
        // the order in which rows are listed.
        values = new LinkedHashMap<String, String>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), typeLabel);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fusetype), strings, 4);
        putIfPresent("I", strings, 5);
        putIfPresent("T", strings, 6);

        // The voltage-drop layout puts the limit at 7 with no unit and the drop itself at 8, so Z
        // moves from index 8 to index 10.
        if (type == ImpedanceType.dU) {
            putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.limit), strings, 7);
            putIfPresent("dU", strings, 8);
            putIfPresentWithSuffix("IscStd", strings, 9, "A");
            putIfPresentWithSuffix("Z", strings, 10, "Ω");
            putIfPresentWithSuffix("Zref", strings, 11, "Ω");
        } else {
            // The limit is given either as an impedance or as a current
            if (useOhms) {
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), strings, 7, "Ω");
            } else {
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), strings, 7, "A");
            }
            putIfPresentWithSuffix("Z", strings, 8, "Ω");
            putIfPresentWithSuffix("IscStd", strings, 9, "A");
            putIfPresentWithSuffix("R", strings, 10, "Ω");
            putIfPresentWithSuffix("Xl", strings, 11, "Ω");

            // The volt-system code sits at a different index for each kind: 13 for Z (index 12 is
            // skipped), 16 for L-N (15 is skipped) and 17 for L-L. Each length check makes sure
            // that index exists; for example, a Z record of 14 fields has index 13, but one of 13
            // fields gets no volt-system row.
            if (type == ImpedanceType.Z) {
                if (strings.length > 13) {
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(strings[13])).getLabel());
                }
            } else if (type == ImpedanceType.ZmOhmLN) {
                putIfPresentWithSuffix("IscMaxLN", strings, 12, "A");
                putIfPresentWithSuffix("IscMinLN", strings, 13, "A");
                // The IscStd key was already used at index 9, and a map holds at most one row per
                // key, so both values can't be listed.
                putIfPresentWithSuffix("IscStd", strings, 14, "A");
                if (strings.length > 16) {
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(strings[16])).getLabel());
                }
            } else if (type == ImpedanceType.ZmOhmLL) {
                putIfPresentWithSuffix("IscMax3ph", strings, 12, "A");
                putIfPresentWithSuffix("IscMin3ph", strings, 13, "A");
                putIfPresentWithSuffix("IscMax2ph", strings, 14, "A");
                putIfPresentWithSuffix("IscMin2ph", strings, 15, "A");
                putIfPresentWithSuffix("IscStd", strings, 16, "A");
                if (strings.length > 17) {
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(strings[17])).getLabel());
                }
            }
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.zline;
    }

    /**
     * Null when field 2 holds a code other than 0 to 3.
     */
    public ImpedanceType type;
}
