/*
 * Builds an ordered map of voltage readings from one device record through the static factory
 * fromStrings. Field 6 picks the phase mode. Fields 7 to 9 hold three voltages whose meaning
 * depends on that mode, field 10 holds the frequency, and fields 4 and 5 hold the observed and the
 * selected voltage system. The resulting system then decides which voltage rows appear and under
 * which names.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class VoltageMeasurement extends MapTestItem {

    /**
     * The labels of the last two constants are read from resources once, when the enum is first
     * used, so the application context must exist by then.
     */
    public enum PhaseMode {
        OnePhase(0, "1 Phase"),
        ThreePhase123(1, ApplicationEurolink.getAppContext().getString(R.string.vm_3_phase_1_2_3)),
        ThreePhase321(2, ApplicationEurolink.getAppContext().getString(R.string.vm_3_phase_3_2_1));



        PhaseMode(int code, String label) {
            this.code = code;
            this.label = label;
        }

        private int code;
        private String label;

        /**
         * Searches the three constants in turn. A code other than 0, 1 or 2 throws
         * IllegalArgumentException, and fromStrings passes that exception on for such a record.
         */
        public static PhaseMode fromCode(int code) {
            for (PhaseMode mode : values()) {
                if (mode.getCode() == code) {
                    return mode;
                }
            }
            throw new IllegalArgumentException("Invalid phase: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public PhaseMode phase;

    public static VoltageMeasurement fromStrings(String[] strings) {
        final VoltageMeasurement res = new VoltageMeasurement();
        res.phase = PhaseMode.fromCode(Integer.parseInt(strings[6]));
        res.values = new LinkedHashMap<String, String>();
        res.values.put(ApplicationEurolink.getAppContext().getString(R.string.voltagemeasurement_phase), res.phase.getLabel());
        // Field 10 is appended unchanged, so "50" becomes "50Hz".
        res.values.put(ApplicationEurolink.getAppContext().getString(R.string.voltagemeasurement_freqv), strings[10] + "Hz");

        String u21 = null, u1pe = null, u2pe = null, u31 = null, u32 = null, uln = null;
        // Only the three variables for the current phase mode are set; the other three stay null
        // and their rows are left out.
        if (res.phase == PhaseMode.OnePhase) {
            uln = strings[7];
            u1pe = strings[8];
            u2pe = strings[9];
        } else {
            u21 = strings[7];
            u31 = strings[8];
            u32 = strings[9];
        }
        // Field 4 is parsed even when a system was selected, so a non-numeric observed code throws
        // NumberFormatException either way.
        final VoltSystem observedVoltSystem = VoltSystem.fromCode(Integer.parseInt(strings[4]));
        VoltSystem voltSystem = VoltSystem.fromCode(Integer.parseInt(strings[5]));
        // Fall back to the observed system when none was selected
        if (voltSystem == VoltSystem.None) {
            voltSystem = observedVoltSystem;
        }
        res.values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());

        // Any system other than the four listed gets no voltage rows, only the phase, frequency
        // and system rows.
        switch (voltSystem) {
            case ReducedLow55:
            case ReducedLow63:
            case It:
                // In one-phase mode u21 is null, so the line-to-neutral value appears under U21:
                // field 7 = 230 gives U21 = 230V, followed by U1pe and U2pe. In three-phase mode
                // the rows are U21, U31 and U32.
                res.values.put("U21", (u21 != null ? u21 : uln) + "V");
                if (u1pe != null) res.values.put("U1pe", u1pe + "V");
                if (u31 != null) res.values.put("U31", u31 + "V");
                if (u2pe != null) res.values.put("U2pe", u2pe + "V");
                if (u32 != null) res.values.put("U32", u32 + "V");
                break;
            // Here the one-phase values keep names of their own (Uln, Ulpe, Unpe) instead of
            // appearing as U21.
            case Tntt:
                if (uln != null) res.values.put("Uln", uln + "V");
                if (u21 != null) res.values.put("U21", u21 + "V");
                if (u1pe != null) res.values.put("Ulpe", u1pe + "V");
                if (u31 != null) res.values.put("U31", u31 + "V");
                if (u2pe != null) res.values.put("Unpe", u2pe + "V");
                if (u32 != null) res.values.put("U32", u32 + "V");
                break;
            default:
                break;
        }

        return res;
    }

    @Override
    public int getTitleRes() {
        return R.string.voltage;
    }

}
