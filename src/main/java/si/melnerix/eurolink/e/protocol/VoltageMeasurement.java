/*
 * Turns one voltage test record into an ordered map of labelled values. Field 5 gives the phase
 * mode, field 9 the frequency and field 4 the voltage system. Fields 6 to 8 hold three voltages
 * whose meaning depends on the phase mode. The constructor first places those fields into the
 * one-phase or the three-phase variables, and the system then decides which keys they are shown
 * under.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

/**
 * Decode voltage measurement
 */
public class VoltageMeasurement extends MapTestItem {

    /**
     * Codes 0 to 2 come from field 5, and fromCode throws IllegalArgumentException for any other
     * value. The labels are read from string resources when the enum is first initialised.
     */
    public enum PhaseType
    {
        OnePhase(0, ApplicationEurolink.getAppContext().getString(R.string.vm_1_phase)),
        ThreePhase123(1, ApplicationEurolink.getAppContext().getString(R.string.vm_3_phase_1_2_3)),
        ThreePhase321(2, ApplicationEurolink.getAppContext().getString(R.string.vm_3_phase_3_2_1));

        private int code;
        private String label;

        private PhaseType(int code, String label)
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

        public static PhaseType fromCode(int code)
        {
            for (PhaseType v : values())
            {
                if (v.getCode() == code)
                    return v;
            }

            throw new IllegalArgumentException("Invalid phase: " + code);
        }
    }

    public PhaseType phase;
    public VoltageMeasurement(String[] fields)
    {
        // The phase is parsed before the map exists, so a bad field 5 throws before anything is
        // stored. Fields 4 to 8 are indexed without length checks.
        phase = PhaseType.fromCode(Integer.parseInt(fields[5]));

        values = new LinkedHashMap<>();

        values.put(ApplicationEurolink.getAppContext().getString(R.string.voltagemeasurement_phase), phase.getLabel());
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.voltagemeasurement_freqv), fields, 9, "Hz");

        // Only the three variables matching the phase are set. The others stay null, and the
        // IT and TN/TT rows leave them out.
        String uln = null;
        String ulpe = null;
        String unpe = null;
        String u12 = null;
        String u13 = null;
        String u23 = null;

        if (phase == PhaseType.OnePhase)
        {
            uln = fields[6];
            ulpe = fields[7];
            unpe = fields[8];
        }
        else
        {
            u12 = fields[6];
            u13 = fields[7];
            u23 = fields[8];
        }

        // The system is decoded after the voltages are read, so the phase and frequency rows lead
        // the map, followed by the system label.
        VoltSystem system = VoltSystem.fromCode(Integer.parseInt(fields[4]));

        values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), system.getLabel());

        // A system value with no case here adds only the system row.
        switch (system)
        {
            case None:
                values.put("Uln", uln + "V");
                values.put("Ulpe", ulpe + "V");
                values.put("Unpe", unpe + "V");
                break;
            case Tntt:
                // These six puts interleave the two sets, but only one set is non-null. One phase
                // yields Uln, Ulpe, Unpe and three phase yields U12, U13, U23, each read from
                // fields 6, 7 and 8.
                if (uln != null) values.put("Uln", uln + "V");
                if (u12 != null) values.put("U12", u12 + "V");
                if (ulpe != null) values.put("Ulpe", ulpe + "V");
                if (u13 != null) values.put("U13", u13 + "V");
                if (unpe != null) values.put("Unpe", unpe + "V");
                if (u23 != null) values.put("U23", u23 + "V");
                break;
            case Err:
                values.put("Uln", uln + "V");
                values.put("Ulpe", ulpe + "V");
                values.put("Unpe", unpe + "V");
                break;
            case It:
            case ReducedLow55:
            case ReducedLow63:
                // U12 is field 6 in either phase mode. Fields 7 and 8 are U1pe and U2pe in one
                // phase, U13 and U23 in three.
                values.put("U12", (u12 != null ? u12 : uln) + "V");
                if (ulpe != null) values.put("U1pe", ulpe + "V");
                if (u13 != null) values.put("U13", u13 + "V");
                if (unpe != null) values.put("U2pe", unpe + "V");
                if (u23 != null) values.put("U23", u23 + "V");
                break;
        }
    }

    @Override
    public int getTitleRes()
    {
        return R.string.voltage;
    }
}
