/*
 * Turns one ';'-split fault loop field into ordered display pairs in the inherited values map.
 * Field 2 chooses NoSupply or MainsOn and field 4 the voltage system. The chosen mode then decides
 * how fields 5 onward are read. The LinkedHashMap keeps the pairs in the order they are added.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class FaultLoopTest extends MapTestItem {

    /**
     * Labels are looked up from the application context when the enum is first used. They stay in
     * that language afterwards, and the context must exist by then.
     */
    public enum FaultLoopType {

        NoSupply(0, ApplicationEurolink.getAppContext().getString
                (R.string.no_supply)),

        MainsOn(1, ApplicationEurolink.getAppContext().getString(R.string
                .mains_on)),

        ;

        private int code;

        private String label;

        private FaultLoopType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static FaultLoopType fromCode(int code) {
            for (FaultLoopType iType : values()) {
                if (iType.getCode() == code) {
                    return iType;
                }
            }

            throw new IllegalArgumentException("Invalid fault loop type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    };

    public FaultLoopType faultType;
    public VoltSystem voltSystem;

    public FaultLoopTest(String[] args) {
        // A mode code other than 0 or 1 throws IllegalArgumentException, which parseResultLine
        // catches as a failed test field.
        faultType = FaultLoopType.fromCode(Integer.parseInt(args[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), faultType.getLabel());

        voltSystem = VoltSystem.fromCode(Integer.parseInt(args[4]));
        values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());

        // In MainsOn, field 5 is the category (0 adds FUSE, 1 adds RCD, any other value adds
        // nothing), field 6 is the protection type, and fields 7..10 give rating, time, limit and
        // Z.
        if (faultType == FaultLoopType.MainsOn) {
            int category = Integer.parseInt(args[5]);

            if (category == 0)
                values.put(ApplicationEurolink.getAppContext().getString(R.string.category), ApplicationEurolink
                        .getAppContext().getString(R.string.fuse).toUpperCase());
            else if (category == 1)
                values.put(ApplicationEurolink.getAppContext().getString(R.string.category), ApplicationEurolink
                        .getAppContext().getString(R.string.rcd).toUpperCase());

            EarthContinuity.putProtectionType(values, args, 6);

            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.rating), args,
                    7, "A");
            putIfPresentWithSuffix("t", args, 8, "s");
            putIfPresentWithSuffix("Zphe_lim", args, 9, "\u03a9");
            putIfPresentWithSuffix("Z", args, 10, "\u03a9");

            // The optional field 11 is added as Z2 whenever it exists.
            if(args.length > 11) {
                values.put("Z2", args[11] + "\u03a9");
            }

        } else {

            // In NoSupply, the protection type moves to field 5, followed by the line and PE
            // cross-sections, the rating, a resistance limit and R in fields 6..10.
            EarthContinuity.putProtectionType(values, args, 5);

            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString
                    (R.string.conductl), args, 6, "mm2");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString
                    (R.string.conductpe), args, 7, "mm2");
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string
                    .rating), args, 8, "A");
            putIfPresentWithSuffix("Rphe_lim", args, 9, "\u03a9");
            putIfPresentWithSuffix("R", args, 10, "\u03a9");

        }

    }

    @Override
    public int getTitleRes() {
        return R.string.faultLoop;
    }

}
