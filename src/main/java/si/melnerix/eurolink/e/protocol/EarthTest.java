/*
 * Decodes an earth-resistance answer into an ordered display map. The type at index 2 must be 0,
 * the only EarthType. Index 4 is a bit mask of measurement warnings that becomes one
 * comma-separated entry. Indices 5 to 8 carry the limit and the Re, Rc and Rp resistances. The
 * LinkedHashMap keeps entries in insertion order: type, warnings, limit, then the readings.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class EarthTest extends MapTestItem {

    public EarthType type;

    public EarthTest(String[] answer) {
        this.type = EarthType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), type.getLabel());

        String warnings = "";
        // Bits 0x01 to 0x20 each add one localized warning in bit order, joined with ", "; for
        // example 0x05 yields the low_current text, then ", ", then the probe_rc text. Higher bits
        // are ignored, and a non-numeric field throws NumberFormatException.
        int probeFlags = Integer.parseInt(answer[4]);
        if ((probeFlags & 0x01) == 0x01) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.low_current);
        }
        if ((probeFlags & 0x02) == 0x02) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.noise);
        }
        if ((probeFlags & 0x04) == 0x04) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.probe_rc);
        }
        if ((probeFlags & 0x08) == 0x08) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.probe_rp);
        }
        if ((probeFlags & 0x10) == 0x10) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.rprc_probe);
        }
        if ((probeFlags & 0x20) == 0x20) {
            if (warnings.length() > 0) {
                warnings += ", ";
            }
            warnings += ApplicationEurolink.getAppContext().getString(R.string.probe);
        }

        // With a mask of 0 nothing was appended, so the Warnings entry is left out entirely rather
        // than stored empty.
        if (warnings.length() > 0) {
            values.put("Warnings", warnings);
        }

        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), answer, 5, "Ω");
        putIfPresentWithSuffix("Re", answer, 6, "Ω");
        putIfPresentWithSuffix("Rc", answer, 7, "Ω");
        putIfPresentWithSuffix("Rp", answer, 8, "Ω");
    }

    @Override
    public int getTitleRes() {
        return R.string.earth;
    }

    public enum EarthType {
        ThreeW(0, "3W"); //this is the only one

        private int code;
        private String label;

        EarthType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Any code other than 0 throws IllegalArgumentException.
         */
        public static EarthType fromCode(int code) {
            for (EarthType t : EarthType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid cont type: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
