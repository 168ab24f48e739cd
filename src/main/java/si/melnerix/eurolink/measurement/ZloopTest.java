/*
 * Turns a loop impedance record into an ordered display map. Index 2 gives the ZloopType and index
 * 4 the volt system; both are kept as public fields and shown first. Indexes 5 to 7 hold fuse
 * type, current and time, and index 8 holds the limit, whose unit depends on the ohmRes flag from
 * the caller. The entries read from index 9 onward are chosen by the loop type first and the volt
 * system second.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class ZloopTest extends MapTestItem {
    public ZloopType zloopType;
    public VoltSystem voltSystem;

    public ZloopTest(String[] parts, boolean ohmRes) {
        zloopType = ZloopType.fromCode(Integer.parseInt(parts[2]));
        voltSystem = VoltSystem.fromCode(Integer.parseInt(parts[4]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), zloopType.getLabel());
        values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());

        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fusetype), parts, 5);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_i), parts, 6);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_t), parts, 7);

        // The caller decides whether the limit is an impedance or a current. For example, with
        // ohmRes false, a limit field of 16 is passed with the A suffix instead of Ω.
        if (ohmRes)
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 8, "Ω");
        else
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), parts, 8, "A");

        // The mOhm L-LP type takes precedence over any volt system. It reads eight results from
        // indexes 9 to 16, including the maximum and minimum short-circuit currents.
        if (zloopType == ZloopType.mOhmLLP) {
            putIfPresentWithSuffix("Z", parts, 9, "Ω");
            putIfPresentWithSuffix("IstStd", parts, 10, "A");
            putIfPresentWithSuffix("R", parts, 11, "Ω");
            putIfPresentWithSuffix("Xl", parts, 12, "Ω");
            putIfPresentWithSuffix("IscMaxLPE", parts, 13, "A");
            putIfPresentWithSuffix("IscMinLPE", parts, 14, "A");
            putIfPresentWithSuffix("IscStd", parts, 15, "A");
            putIfPresentWithSuffix("Ut", parts, 16, "V");
        }
        else if (voltSystem == VoltSystem.Tntt || voltSystem == VoltSystem.It) {
            // TN/TT and IT systems read one impedance and one short-circuit current, plus R and
            // Xl. The reduced-low-voltage systems below read two impedances and two currents
            // instead. Any other volt system gets no entries after the limit.
            putIfPresentWithSuffix("Z", parts, 9, "Ω");
            putIfPresentWithSuffix("Isc", parts, 10, "A");
            putIfPresentWithSuffix("R", parts, 11, "Ω");
            putIfPresentWithSuffix("Xl", parts, 12, "Ω");
        }
        else if (voltSystem == VoltSystem.ReducedLow55 || voltSystem == VoltSystem.ReducedLow63) {
            putIfPresentWithSuffix("Z1", parts, 9, "Ω");
            putIfPresentWithSuffix("Z2", parts, 10, "Ω");
            putIfPresentWithSuffix("Isc1", parts, 11, "A");
            putIfPresentWithSuffix("Isc2", parts, 12, "A");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.zloop;
    }

    /**
     * RCD and RCD1 share the label "RCD" and differ only by code (1 and 3), so the map alone
     * cannot tell them apart, while zloopType can. Fuse takes its label from resources when the
     * enum is first initialized.
     */
    public enum ZloopType {
        Fuse(0, ApplicationEurolink.getAppContext().getString(R.string.fuse)),
        RCD(1, "RCD"),
        mOhmLLP(2, "mOhm L-LP"),
        RCD1(3, "RCD");

        private int code;
        private String label;

        ZloopType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public static ZloopType fromCode(int code) {
            for (ZloopType zloopType : values()) {
                if (zloopType.getCode() == code) {
                    return zloopType;
                }
            }
            throw new IllegalArgumentException("Invalid zloop type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
