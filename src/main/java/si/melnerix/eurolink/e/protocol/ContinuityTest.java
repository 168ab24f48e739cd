/*
 * Turns a continuity answer array into an ordered map of labelled readings for display. The type
 * code at index 2 picks a ContinuityType, whose label becomes the first entry. The limit and
 * measured resistance follow from indices 4 and 5. The R+ and R- readings at 6 and 7 are read for
 * every type but Continuity. getTitleRes picks the heading from the same type.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ContinuityTest extends MapTestItem {

    public ContinuityType type;

    public ContinuityTest(String[] answer) {
        this.type = ContinuityType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.r_limit), answer, 4, "Ω");
        putIfPresentWithSuffix("R", answer, 5, "Ω");

        if (type != ContinuityType.Continuity) {
            putIfPresentWithSuffix("R+", answer, 6, "Ω");
            putIfPresentWithSuffix("R-", answer, 7, "Ω");
        }
    }

    @Override
    public int getTitleRes() {
        // Continuity maps to continuity and LowOhm to low_ohm; every UK_ type falls through to the
        // last branch and also gets continuity.
        return type == ContinuityType.Continuity ? R.string.continuity : type == ContinuityType.LowOhm ? R.string.low_ohm : R.string.continuity;
    }

    public enum ContinuityType {
        /**
         * Labels are read from resources when the enum class first loads, so the application
         * context must exist before any ContinuityType is touched.
         */
        Continuity(0, ApplicationEurolink.getAppContext().getString(R.string.continuity)),
        LowOhm(1, ApplicationEurolink.getAppContext().getString(R.string.low_ohm)),

        UK_r1(2, "r1"),
        UK_rn(3, "rn"),
        UK_r2(4, "r2"),
        UK_R1R2(5, "R1+R2"),
        UK_R2(6, "R2"),
        UK_R1RN(7, "R1+RN"),


        UK_NORM(8, "Norm");

        private int code;
        private String label;

        ContinuityType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Linear scan over the constants; a code outside 0–8, such as 9, throws
         * IllegalArgumentException, which escapes the constructor.
         */
        public static ContinuityType fromCode(int code) {
            for (ContinuityType t : ContinuityType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid cont type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
