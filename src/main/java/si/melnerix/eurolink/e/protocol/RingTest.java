/*
 * Turns a ring test answer into an ordered display map. Index 2 chooses Ring1 or Ring2, whose
 * localized label is stored under the literal key "Type". Indices 4 to 10 always map to the same
 * seven resistance keys, whichever ring type was selected.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RingTest extends MapTestItem {

    public RingType type;

    public RingTest(String[] answer) {
        this.type = RingType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put("Type", type.getLabel());
        putIfPresentWithSuffix("r1", answer, 4, "Ω");
        putIfPresentWithSuffix("rN", answer, 5, "Ω");
        putIfPresentWithSuffix("r2", answer, 6, "Ω");
        putIfPresentWithSuffix("r1rN/4", answer, 7, "Ω");
        putIfPresentWithSuffix("r1r2/4", answer, 8, "Ω");
        putIfPresentWithSuffix("R1RN", answer, 9, "Ω");
        putIfPresentWithSuffix("R1R2", answer, 10, "Ω");
    }

    @Override
    public int getTitleRes() {
        return R.string.ring;
    }

    public enum RingType {
        /**
         * Both labels are resolved from resources when the enum class first loads, so later locale
         * changes do not reach them.
         */
        Ring1(0, ApplicationEurolink.getAppContext().getString(R.string.ring1)),
        Ring2(1, ApplicationEurolink.getAppContext().getString(R.string.ring2));

        private int code;
        private String label;

        RingType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Only codes 0 and 1 are accepted; any other throws IllegalArgumentException.
         */
        public static RingType fromCode(int code) {
            for (RingType t : RingType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid ring type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
