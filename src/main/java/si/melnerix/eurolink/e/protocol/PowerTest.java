/*
 * Converts a power-analysis answer into a display map whose keys depend on the measurement kind.
 * The code at index 2 selects a PowerType. The switch then reads a different set of fields from
 * index 4 for each kind, so the same index means P for Power, Pt for Energy, THD_U for Harmonics
 * and Uef for Scope. getTitleRes returns the resource id stored on the selected constant.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class PowerTest extends MapTestItem {

    public PowerType type;

    public PowerTest(String[] answer) {
        values = new LinkedHashMap<>();
        // Codes 1, 2, 3 and 6 are the only accepted ones; 0, 4, 5 or anything else throw
        // IllegalArgumentException from fromCode.
        this.type = PowerType.fromCode(Integer.parseInt(answer[2]));
//        Power; Energy; Harmonics; Scope
        values.put("Type", type.getLabel());
        // Each constant has its own case: Power reads up to index 9, Energy up to 7, and Harmonics
        // and Scope only 4 and 5.
        switch (type) {
            case Power:
                putIfPresentWithSuffix("P", answer, 4, "W");
                putIfPresentWithSuffix("S", answer, 5, "VA");
                putIfPresentWithSuffix("Q", answer, 6, "Var");
                putIfPresentWithSuffix("PF", answer, 7, "");
                putIfPresentWithSuffix("THD_U", answer, 8, "");
                putIfPresentWithSuffix("THD_I", answer, 9, "A");
                break;
            case Energy:
                putIfPresentWithSuffix("Pt", answer, 4, "W");
                putIfPresentWithSuffix("Ep+", answer, 5, "Wh");
                putIfPresentWithSuffix("Ep-", answer, 6, "Wh");
                // This key is localized and takes an empty suffix, like PF and THD_U.
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.hourminsec), answer, 7, "");
                break;
            case Harmonics:
                putIfPresentWithSuffix("THD_U", answer, 4, "");
                putIfPresentWithSuffix("THD_I", answer, 5, "A");
                break;
            case Scope:
                putIfPresentWithSuffix("Uef", answer, 4, "V");
                putIfPresentWithSuffix("Ief", answer, 5, "A");
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return type.getResId();
    }

    /**
     * Labels are resolved once, when the enum loads. resId is kept separately so that getTitleRes
     * returns a resource id, not text.
     */
    public enum PowerType {
        Power(1, ApplicationEurolink.getAppContext().getString(R.string.power), R.string.power),
        Energy(2, ApplicationEurolink.getAppContext().getString(R.string.energy), R.string.energy),
        Harmonics(3, ApplicationEurolink.getAppContext().getString(R.string.harmonics), R.string.harmonics),
        Scope(6, ApplicationEurolink.getAppContext().getString(R.string.scope), R.string.scope);

        private int code;
        private String label;
        private int resId;

        PowerType(int code, String description, int resId) {
            this.code = code;
            this.label = description;
            this.resId = resId;
        }

        /**
         * Linear scan; the codes are not contiguous, so the ordinal cannot stand in for the code.
         */
        public static PowerType fromCode(int code) {
            for (PowerType t : PowerType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid power type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }

        public int getResId() {
            return resId;
        }
    }
}
