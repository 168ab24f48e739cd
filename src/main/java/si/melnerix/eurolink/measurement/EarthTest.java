/*
 * Converts an earth resistance record into an ordered label-to-text map. The mode code at index 2
 * selects an EarthType, whose label heads the map, and the switch chooses which indexes to read.
 * The three-wire, one-clamp and two-clamp modes read a limit at index 4 followed by resistances.
 * The resistivity mode reads distance and ρ without a unit suffix.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class EarthTest extends MapTestItem {
    public EarthType earthType;

    public EarthTest(String [] parts) {
        earthType = EarthType.fromCode(Integer.parseInt(parts[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), earthType.getLabel());

        switch (earthType) {
            case ThreeW:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
                putIfPresentWithSuffix("R", parts, 5, "Ω");
                putIfPresentWithSuffix("Rc", parts, 6, "Ω");
                putIfPresentWithSuffix("Rp", parts, 7, "Ω");
                break;
            // One clamp inserts Rk at index 5, so R, Rc and Rp sit one place later than in the
            // three-wire layout.
            case OneClamp:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
                putIfPresentWithSuffix("Rk", parts, 5, "Ω");
                putIfPresentWithSuffix("R", parts, 6, "Ω");
                putIfPresentWithSuffix("Rc", parts, 7, "Ω");
                putIfPresentWithSuffix("Rp", parts, 8, "Ω");
                break;
            case TwoClamps:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
                putIfPresentWithSuffix("R", parts, 5, "Ω");
                break;
            // The resistivity mode has no limit. It reads distance at index 4 and ρ at index 6
            // through the helper that takes no suffix, skips index 5, then reads Rc and Rp at 7
            // and 8.
            case Ro:
                putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.distance), parts, 4);
                putIfPresent("ρ", parts, 6);
                putIfPresentWithSuffix("Rc", parts, 7, "Ω");
                putIfPresentWithSuffix("Rp", parts, 8, "Ω");
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.earth;
    }

    /**
     * OneClamp and TwoClamps take their labels from resources when the enum is first initialized,
     * while the other two use fixed text. fromCode rejects codes outside 0 to 3 with
     * IllegalArgumentException.
     */
    public enum EarthType {
        ThreeW(0, "3W"),
        OneClamp(1, ApplicationEurolink.getAppContext().getString(R.string.one_clamp)),
        TwoClamps(2, ApplicationEurolink.getAppContext().getString(R.string.two_clamps)),
        Ro(3, "ρ");

        private int code;
        private String label;
        EarthType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static EarthType fromCode(int code) {
            for (EarthType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid earth type: " + code);
        }

        public int getCode() { return code; }
        public String getLabel() {
            return label;
        }
    }
}
