/*
 * Builds labelled values for a ring continuity record. Field 2 selects the RingType, followed by
 * the resistances r1, rN and r2 from fields 4 to 6. Field 7 gets the R2 sum label only for R1R2.
 * The automatic type adds a second sum in field 8 and two numbered limits in fields 9 and 10,
 * while the other types read a single limit from field 8.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RingTest extends MapTestItem {

    public enum RingType {
        /**
         * The Auto label is read from app resources when the enum is first initialised, so it
         * keeps the language active at that moment.
         */
        R1RN(0, "R1RN"), R1R2(1, "R1R2"), Auto(2, ApplicationEurolink.getAppContext().getString(R.string.auto));

        public static RingType fromCode(final int code) {
            for (final RingType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid ring type: " + code);
        }

        private int code;
        private String label;

        RingType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public RingType ringType;

    public RingTest(String[] line) {
        ringType = RingType.fromCode(Integer.parseInt(line[2]));

        values = new LinkedHashMap<String, String>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), ringType.getLabel());
        putIfPresentWithSuffix("r1", line, 4, "\u03a9");
        putIfPresentWithSuffix("rN", line, 5, "\u03a9");
        putIfPresentWithSuffix("r2", line, 6, "\u03a9");
        // Auto also takes the R1+Rn label here, because only R1R2 gets the R2 form. Auto's R2 sum
        // is read from field 8 below.
        if (ringType == RingType.R1R2) {
            putIfPresentWithSuffix("(R1+R2)max", line, 7, "\u03a9");
        } else {
            putIfPresentWithSuffix("(R1+Rn)max", line, 7, "\u03a9");
        }

        if (ringType == RingType.Auto) {
            putIfPresentWithSuffix("(R1+R2)max", line, 8, "\u03a9");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit) + "1", line, 9, "\u03a9");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit) + "2", line, 10, "\u03a9");
        } else {
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), line, 8, "\u03a9");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.ring;
    }
}
