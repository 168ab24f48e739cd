/*
 * Decodes a socket test answer into an ordered display map. Index 2 picks GEN, ON or OFF, whose
 * label goes first under the localized type key. The limit at index 4 and the four resistances at
 * indices 5 to 8 follow in that order, read the same way for all three types.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class SocketTest extends MapTestItem {

    public SocketType type;

    public SocketTest(String[] answer) {
        this.type = SocketType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), answer, 4, "Ω");
        putIfPresentWithSuffix("Rln", answer, 5, "Ω");
        putIfPresentWithSuffix("Rlpe", answer, 6, "Ω");
        putIfPresentWithSuffix("Rnpe", answer, 7, "Ω");
        putIfPresentWithSuffix("Rpe", answer, 8, "Ω");
    }

    @Override
    public int getTitleRes() {
        // The title is the same for every socket type.
        return R.string.socket;
    }

    public enum SocketType {
        GEN(0, "GEN"),
        ON(1, "ON"),
        OFF(2, "OFF");

        private int code;
        private String label;

        SocketType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Codes other than 0, 1 and 2 throw IllegalArgumentException.
         */
        public static SocketType fromCode(int code) {
            for (SocketType t : SocketType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid socket type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
