/*
 * Turns one loop-impedance test record into an ordered map. Field 2 picks the type, fields 4 to 6
 * give the fuse data, field 7 a limit, and fields 8 and 9 the measured impedance and short-circuit
 * current. The type changes only the label and the title, not which fields are read.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

/**
 * Decode Zloop measurements
 */
public class ZloopMeasurement extends MapTestItem {

    public enum ZloopType
    {
        /**
         * The Fuse label is read from string resources once, when the enum is first initialised.
         */
        Fuse(1, ApplicationEurolink.getAppContext().getString(R.string.fuse)),
        ZsRCD(2, "Zs RCD"),
        mOhm(3, "mOhm");

        private int code;
        private String label;

        private ZloopType(int code, String label)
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

        /**
         * The codes are 1 to 3, so 2 returns ZsRCD, and any other code throws
         * IllegalArgumentException.
         */
        public static ZloopType fromCode(int code)
        {
            for (ZloopType v : ZloopType.values())
            {
                if (v.getCode() == code)
                    return v;
            }

            throw new IllegalArgumentException("Invalid zloop type: " + code);
        }
    }

    public ZloopType type;

    public ZloopMeasurement(String[] fields, boolean impedanceLimit)
    {
        // A non-numeric field 2 throws NumberFormatException before the map is created.
        type = ZloopType.fromCode(Integer.parseInt(fields[2]));

        values = new LinkedHashMap<>();

        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());

        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fusetype), fields, 4);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_i), fields, 5);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_t), fields, 6);

        // impedanceLimit decides what field 7 is. It is an impedance limit in Ω under Z_lim, or
        // otherwise a current limit in A under Isc_lim.
        if (impedanceLimit)
        {
            putIfPresentWithSuffix("Z_lim", fields, 7, "Ω");
        }
        else
        {
            putIfPresentWithSuffix("Isc_lim", fields, 7, "A");
        }

        putIfPresentWithSuffix("Z", fields, 8, "Ω");
        putIfPresentWithSuffix("Isc", fields, 9, "A");
    }

    @Override
    public int getTitleRes()
    {
        // Only ZsRCD gets its own title; Fuse and mOhm share the zloop title.
        return type == ZloopType.ZsRCD ? R.string.zsrcd : R.string.zloop;
    }
}
