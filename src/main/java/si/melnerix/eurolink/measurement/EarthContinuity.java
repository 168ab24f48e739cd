/*
 * Builds the ordered display map for an earth continuity measurement from a split record. The
 * constructor reads the mode at index 2 and branches on it. Main earthing and equipotential
 * bonding share one resistance layout. The two PE conductor modes first add protection type,
 * conductor size and rating. The general mode reads its own sub-mode at index 4. putProtectionType
 * is public and static, so the protection code at any index can be decoded into any map.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class EarthContinuity extends MapTestItem  {
    public EarthContinuityType earthType;

    public EarthContinuity(String[] parts) {
        earthType = EarthContinuityType.fromCode(Integer.parseInt(parts[2]));

        values = new LinkedHashMap<>();
        // The mode label is the map's first entry, because the map keeps insertion order.
        values.put("Type", earthType.getLabel());

        if (earthType == EarthContinuityType.MainEarthing || earthType == EarthContinuityType.EquipotentialBonding) {
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 4, "Ω");
            putIfPresentWithSuffix("R", parts, 5, "Ω");
            putIfPresentWithSuffix("R+", parts, 6, "Ω");
            putIfPresentWithSuffix("R-", parts, 7, "Ω");
            if (parts.length > 8)
                values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[8])).getLabel());
        }
        else if (earthType == EarthContinuityType.PEConductor || earthType == EarthContinuityType.PEConductorFast) {
            // PE conductor records carry three extra leading fields, which push the limit to index
            // 7 and the readings to indexes 8 to 10. A record of 12 or more fields also yields the
            // volt system from index 11.
            putProtectionType(values, parts, 4);
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.conductor), parts, 5, "mm2");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.rating), parts, 6, "A");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.re_lim), parts, 7, "Ω");
            putIfPresentWithSuffix("R", parts, 8, "Ω");
            putIfPresentWithSuffix("R+", parts, 9, "Ω");
            putIfPresentWithSuffix("R-", parts, 10, "Ω");
            if (parts.length > 11)
                values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[11])).getLabel());
        }
        else if (earthType == EarthContinuityType.General) {
            // In the general mode, index 4 is a sub-mode. 0 adds a 7mA type and a volt system from
            // index 7. 1 adds a 200mA type, R+ and R- from 7 and 8, and a volt system from 9. Any
            // other value adds neither. These volt-system reads are not length-checked, so
            // sub-mode 0 needs at least 8 fields and sub-mode 1 at least 10.
            int subMode = Integer.parseInt(parts[4]);
            if (subMode == 0) {
                values.put(ApplicationEurolink.getAppContext().getString(R.string.type), "7mA");
                values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[7])).getLabel());
            }
            else if (subMode == 1) {
                values.put(ApplicationEurolink.getAppContext().getString(R.string.type), "200mA");
                putIfPresentWithSuffix("R+", parts, 7, "Ω");
                putIfPresentWithSuffix("R-", parts, 8, "Ω");
                values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer.parseInt(parts[9])).getLabel());
            }
            // Limit and R come from indexes 5 and 6 for every sub-mode, and because they are added
            // after the sub-mode entries they appear last.
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 5, "Ω");
            putIfPresentWithSuffix("R", parts, 6, "Ω");
        }
    }

    /**
     * Decodes the protection code at parts[index] into a label and stores it under the
     * protection-type key. 0 gives "---", 1 to 3 give B, C and D, and 4 gives the fuse resource
     * text. Any other code throws Error, which is not a subclass of Exception, so a catch of
     * Exception will not intercept it.
     */
    public static void putProtectionType(LinkedHashMap<String,String> values, String[] parts, int index) {
        int ind = Integer.parseInt(parts[index]);
        String prot;
        switch (ind) {
            case 0:
                prot = "---";
                break;
            case 1:
                prot = "B";
                break;
            case 2:
                prot = "C";
                break;
            case 3:
                prot = "D";
                break;
            case 4:
                prot = ApplicationEurolink.getAppContext().getString(R.string.fuse);
                break;
            default:
                throw new Error("Unknown fuse type ind: " + ind);
        }
        values.put(ApplicationEurolink.getAppContext().getString(R.string.protection_type), prot);
    }

    @Override
    public int getTitleRes() {
        return R.string.earthContinuity;
    }

    /**
     * The labels are read from resources once, when the enum class is first initialized, so the
     * application context must already exist at that point.
     */
    public enum EarthContinuityType {
        MainEarthing(0, ApplicationEurolink.getAppContext().getString(R.string.main_earthing)),
        PEConductor(1, ApplicationEurolink.getAppContext().getString(R.string.pe_conductor)),
        EquipotentialBonding(2, ApplicationEurolink.getAppContext().getString(R.string.equipotential_bonding)),
        General(3, ApplicationEurolink.getAppContext().getString(R.string.general)),
        PEConductorFast(4, ApplicationEurolink.getAppContext().getString(R.string.pe_conductor_fast_));

        private int code;
        private String label;

        EarthContinuityType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        /**
         * Linear scan over the five constants; codes outside 0 to 4 throw
         * IllegalArgumentException.
         */
        public static EarthContinuityType fromCode(int code) {
            for (EarthContinuityType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid earth continuity type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
