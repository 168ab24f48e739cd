/*
 * Turns one line-impedance or voltage-drop test record into an ordered map. The type code in field
 * 2 picks one of fourteen types. For every type, fields 4 to 6 describe the fuse and fields 7 to 9
 * hold the limit, the impedance and the short-circuit current. The dU types then add voltage-drop
 * values from fields 10 to 12, while the other types add up to three prospective currents that a
 * leading "!" can suppress.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

/**
 * Decode Zline measurement
 */
public class ZlineMeasurement extends MapTestItem {

    /**
     * The codes are not contiguous: Z is 0 and dU is 1, the line variants of Z take 10 to 15 and
     * those of dU take 16 to 21. For example, 16 returns dU_L1N, while codes 2 to 9 or above 21
     * make fromCode throw IllegalArgumentException.
     */
    public enum ZlineType
    {
        Z(0, "Z"),
        Z_L1N(10, "Z L1/N"),
        Z_L2N(11, "Z L2/N"),
        Z_L3N(12, "Z L3/N"),
        Z_L1L2(13, "Z L1/L2"),
        Z_L1L3(14, "Z L1/L3"),
        Z_L2L3(15, "Z L2/L3"),
        dU(1, "dU"),
        dU_L1N(16, "dU L1/N"),
        dU_L2N(17, "dU L2/N"),
        dU_L3N(18, "dU L3/N"),
        dU_L1L2(19, "dU L1/L2"),
        dU_L1L3(20, "dU L1/L3"),
        dU_L2L3(21, "dU L2/L3");

        private int code;
        private String label;

        private ZlineType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public int getCode()
        {
            return code;
        }

        public String getLabel()
        {
            return label;
        }

        public static ZlineType fromCode(int code)
        {
            for (ZlineType v : values())
            {
                if (v.getCode() == code)
                    return v;
            }

            throw new IllegalArgumentException("Invalid zline type: " + code);
        }
    }

    public ZlineType type;
    /**
     * fields[2] is the type code. impedanceLimit only switches the unit of the limit in field 7
     * between Ω and A.
     */
    public ZlineMeasurement(String[] fields, boolean impedanceLimit)
    {
        // A non-numeric field 2 throws NumberFormatException before the map is created.
        type = ZlineType.fromCode(Integer.parseInt(fields[2]));

        values = new LinkedHashMap<>();

        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());

        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fusetype), fields, 4);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_i), fields, 5);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_t), fields, 6);

        switch (type)
        {
            // Keep this case list in step with getTitleRes, which uses the same dU types to choose
            // the zline_du title.
            case dU:
            case dU_L3N:
            case dU_L2N:
            case dU_L1N:
            case dU_L1L2:
            case dU_L1L3:
            case dU_L2L3:
                if (impedanceLimit)
                {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), fields, 7, "Ω");
                }
                else
                {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), fields, 7, "A");
                }
                // Both branches put limit, z and Isc from fields 7 to 9 in the same way and differ
                // only from field 10 on. There the dU types read a limit, the measured drop and a
                // reference impedance.
                putIfPresentWithSuffix("z", fields, 8, "Ω");
                putIfPresentWithSuffix("Isc", fields, 9, "A");

                putIfPresent("dU_lim", fields, 10);
                putIfPresent("dU", fields, 11);
                putIfPresentWithSuffix("zref", fields, 12, "Ω");
                break;
            default:
                if (impedanceLimit)
                {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), fields, 7, "Ω");
                }
                else
                {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), fields, 7, "A");
                }
                putIfPresentWithSuffix("z", fields, 8, "Ω");
                putIfPresentWithSuffix("Isc", fields, 9, "A");

                if (fields.length > 10)
                {
                    // A leading "!" stops the chain. If field 10 starts with it, none of the three
                    // Isc values is added; if only field 11 does, Isc0.38 is kept but Isc0.76 and
                    // Isc1.15 are not.
                    if (!fields[10].startsWith("!"))
                    {
                        putIfPresent("Isc0.38", fields, 10);

                        if (fields.length > 11 && !fields[11].startsWith("!"))
                        {
                            putIfPresent("Isc0.76", fields, 11);
                            putIfPresent("Isc1.15", fields, 12);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int getTitleRes()
    {
        // The dU type and its six line variants get the zline_du title, while Z and its line
        // variants fall through to zline.
        switch (type)
        {
            case dU:
            case dU_L3N:
            case dU_L2N:
            case dU_L1N:
            case dU_L1L2:
            case dU_L1L3:
            case dU_L2L3:
                return R.string.zline_du;
            default:
                return R.string.zline;
        }
    }
}
