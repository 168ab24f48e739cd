/*
 * Turns one split record into an ordered label-to-text map for a continuity measurement. The
 * constructor reads the mode code at index 2 and stores the matching AmpsType. That mode then
 * decides which later indexes are read and which unit goes with each. The map keeps insertion
 * order, so the type label always comes first.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class ContinuityAmps extends MapTestItem {
    public AmpsType ampsType;

    public ContinuityAmps(String [] parts) {

        // Index 2 holds the numeric mode. A non-numeric field makes parseInt throw
        // NumberFormatException, and an unknown code makes fromCode throw
        // IllegalArgumentException, so no item is built.
        ampsType = AmpsType.fromCode(Integer.parseInt(parts[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), ampsType.getLabel());

        // The plain and LPE variants of each current share one field layout, so their cases fall
        // through to a single branch. For example, code 3 (200mA LPE) reads limit, R, R+ and R-
        // from indexes 4 to 7 and the volt system from 8.
        switch (ampsType) {
            case Seven_mA:
            case Seven_mA_Lpe:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
                putIfPresentWithSuffix("R", parts, 5, "Ω");
                // The volt system sits right after the last reading, so its index moves with the
                // layout: 6 here, 8 for 200mA and 10 for the loop mode. The length check stops
                // shorter records from being indexed past their end.
                if (parts.length > 6)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[6])).getLabel());
                break;
            case TwoHundred_mA:
            case TwoHundred_mA_Lpe:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
                putIfPresentWithSuffix("R", parts, 5, "Ω");
                putIfPresentWithSuffix("R+", parts, 6, "Ω");
                putIfPresentWithSuffix("R-", parts, 7, "Ω");
                if (parts.length > 8)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[8])).getLabel());
                break;
            // The loop mode puts test current and voltage at indexes 4 and 5, ahead of the
            // resistances, which moves the limit to index 6.
            case ContLoop:
                putIfPresentWithSuffix("I", parts, 4, "A");
                putIfPresentWithSuffix("U", parts, 5, "V");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 6, "Ω");
                putIfPresentWithSuffix("Re sb", parts, 7, "Ω");
                putIfPresentWithSuffix("Rpe", parts, 8, "Ω");
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.re_outlet), parts, 9, "Ω");
                if (parts.length > 10)
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[10])).getLabel());
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.continuity;
    }

    public enum AmpsType {
        Seven_mA(0, "7mA"),
        TwoHundred_mA(1, "200mA"),
        ContLoop(2, "Cont Loop"),
        TwoHundred_mA_Lpe(3, "200mA LPE"),
        Seven_mA_Lpe(4, "7mA LPE");

        private int code;
        private String label;

        AmpsType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Scans the constants in declaration order and returns the one whose code matches, so
         * codes 0 to 4 each map to exactly one constant.
         */
        public static AmpsType fromCode(int code) {
            for (AmpsType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid amps: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
