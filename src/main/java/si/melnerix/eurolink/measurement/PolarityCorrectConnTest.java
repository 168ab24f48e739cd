/*
 * Builds labelled values for a polarity and correct connection record. Field 2 chooses the
 * PolarityCorrectType, whose localized label comes first, followed by the resistances in fields 4
 * to 6. A General record may carry a voltage system code in field 7. The switch-on and switch-off
 * types add three more resistances from fields 7 to 9 and may carry the voltage system in field
 * 10. The voltage system entry is added last, and only when its field exists.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class PolarityCorrectConnTest extends MapTestItem {

    public enum PolarityCorrectType {
        /**
         * The labels are read from app resources once, when the enum is initialised. The
         * application context must therefore exist by then, and the labels keep the language
         * active at that moment.
         */
        General(4, ApplicationEurolink.getAppContext().getString(R.string.general)),
        SwitchOn(5, ApplicationEurolink.getAppContext().getString(R.string.switch_on)),
        SwitchOff(6, ApplicationEurolink.getAppContext().getString(R.string.switch_off));

        public static PolarityCorrectType fromCode(final int code) {
            for (final PolarityCorrectType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid polarity correct conn type: " + code);
        }

        private int code;
        private String label;

        PolarityCorrectType(int code, String label) {
            this.code = code;
            this.label = label;
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public PolarityCorrectType polarityType;
    public VoltSystem voltSystem;

    public PolarityCorrectConnTest(String[] line) {
        polarityType = PolarityCorrectType.fromCode(Integer.parseInt(line[2]));

        values = new LinkedHashMap<String, String>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), polarityType.getLabel());
        putIfPresentWithSuffix("Rln", line, 4, "\u03a9");
        putIfPresentWithSuffix("Rlpe", line, 5, "\u03a9");
        putIfPresentWithSuffix("Rnpe", line, 6, "\u03a9");

        // Set to false when the record ends before the voltage system field. voltSystem then stays
        // null, and getLabel is not called on it below.
        boolean putVoltSystem = true;
        if (polarityType == PolarityCorrectType.General) {
            if (line.length > 7) {
                voltSystem = VoltSystem.fromCode(Integer.parseInt(line[7]));
            } else {
                putVoltSystem = false;
            }

        } else {
            putIfPresentWithSuffix("LN", line, 7, "\u03a9");
            putIfPresentWithSuffix("LPE", line, 8, "\u03a9");
            putIfPresentWithSuffix("NPE", line, 9, "\u03a9");
            if (line.length > 10) {
                voltSystem = VoltSystem.fromCode(Integer.parseInt(line[10]));
            } else {
                putVoltSystem = false;
            }
        }

        if (putVoltSystem) {
            values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.polarityCorrectConn;
    }
}
