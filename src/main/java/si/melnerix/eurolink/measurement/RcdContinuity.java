/*
 * Builds the display map for a continuity test from a split record. Index 2 chooses the RcdType,
 * index 4 a sub-mode, and index 5 the limit. The remaining indexes depend on the type. Both
 * sub-mode switches write under the same type key as the mode label, so a recognised sub-mode
 * replaces that label's value.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RcdContinuity extends MapTestItem {
    public RcdType rcdType;

    public RcdContinuity(String[] parts) {

        rcdType = RcdType.fromCode(Integer.parseInt(parts[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), rcdType.getLabel());

        // For R2 and R1R2, 0 means 7mA and 1 means 200mA; for General, 0 means plug and 1 means
        // universal. Neither switch has a default, so any other value leaves the mode label in
        // place. Putting under an existing key keeps that entry's original position, so the type
        // stays first.
        int amps = Integer.parseInt(parts[4]);
        if (rcdType != RcdType.General) {
            switch (amps) {
                case 0:
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.type), "7mA");
                    break;
                case 1:
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.type), "200mA");
            }
        }
        else {
            switch (amps) {
                case 0:
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.type), ApplicationEurolink.getAppContext().getString(R.string.plug));
                    break;
                case 1:
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.type), ApplicationEurolink.getAppContext().getString(R.string.universal));
            }
        }
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 5, "Ω"); // limit

        switch (rcdType) {
            case R2:
                putIfPresentWithSuffix("R2", parts, 6, "Ω");
                putIfPresentWithSuffix("R+", parts, 7, "Ω");
                putIfPresentWithSuffix("R-", parts, 8, "Ω");
                break;
            case R1R2:
                putIfPresentWithSuffix("R1+R2", parts, 6, "Ω");
                putIfPresentWithSuffix("R+", parts, 7, "Ω");
                putIfPresentWithSuffix("R-", parts, 8, "Ω");
                break;
            // General reads R from index 6 directly, with no presence check, so the record needs
            // at least seven fields. R+ and R- from indexes 7 and 8 are added only for sub-mode 1.
            case General:
                values.put("R", parts[6] + "Ω");
                if (amps == 1) {
                    putIfPresentWithSuffix("R+", parts, 7, "Ω");
                    putIfPresentWithSuffix("R-", parts, 8, "Ω");
                }
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.continuity;
    }

    public enum RcdType {
        R2(0, "R2"),
        R1R2(1, "R1R2"),
        General(2, ApplicationEurolink.getAppContext().getString(R.string.general));

        private int code;
        private String label;
        RcdType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Maps codes 0 to 2 to these constants and throws IllegalArgumentException for any other
         * code. The General label was read from resources when the enum was initialized.
         */
        public static RcdType fromCode(int code) {
            for (RcdType rcdType : values()) {
                if (rcdType.getCode() == code) {
                    return rcdType;
                }
            }
            throw new IllegalArgumentException("Invalid rcd type0: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
