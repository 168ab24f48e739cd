/*
 * Reads an insulation-resistance answer into an ordered display map. Index 2 selects one of the
 * eight IsoType codes, 0 to 7, whose fixed label comes first. Indices 4 to 7 give the set test
 * voltage, the limit, the measured resistance and Um, in that order, for every type.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class InsulationTest extends MapTestItem {

    public IsoType type;

    public InsulationTest(String[] answer) {
        this.type = IsoType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());
        putIfPresentWithSuffix("Uiso(set)", answer, 4, "V");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), answer, 5, "Ω");
        putIfPresentWithSuffix("R", answer, 6, "Ω");
        putIfPresentWithSuffix("Um", answer, 7, "V");
    }

    /**
     * The result does not depend on type: every IsoType gets riso.
     */
    @Override
    public int getTitleRes() {
        if (type != IsoType.PV_ISO_minus && type == IsoType.PV_ISO_plus) {
        }
        return R.string.riso;
    }

    public enum IsoType {
        Iso(0, "Iso"),
        UK_LE(1, "L/PE"),
        UK_LN(2, "L/N"),
        UK_LL(3, "L/L"),
        UK_NE(4, "N/PE"),
        PV(5, "PV"),
        PV_ISO_plus(6, "RISO +"),
        PV_ISO_minus(7, "RISO -");


        private int code;
        private String label;

        IsoType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Codes outside 0–7 throw IllegalArgumentException, so an unknown code aborts the whole
         * constructor.
         */
        public static IsoType fromCode(int code) {
            for (IsoType t : IsoType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid iso type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
