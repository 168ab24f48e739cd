/*
 * Builds labelled values for a residual current device record. Field 2 selects the RcdType and
 * field 4 the VoltSystem, and both are stored first. Next come the rated current from field 5 and
 * a summary of the device type text in field 6. The test type decides which later fields are read
 * and how they are labelled. For the auto test, field 6 also picks polarity or phase-angle labels,
 * and for the voltage test the voltage system adds a second pair of readings.
 */
package si.melnerix.eurolink.measurement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class RcdTest extends MapTestItem {

    public enum RcdType {
        RCDt(0, "RCDt"), RCDi(1, "RCDi"), RCDauto(2, "RCDauto"), RCDuc(3, "RCDuc");

        public static RcdType fromCode(final int code) {
            for (final RcdType type : values()) {
                if (type.getCode() == code) {
                    return type;
                }
            }

            throw new IllegalArgumentException("Invalid rcd type0: " + code);
        }

        private int code;
        private String label;

        RcdType(int code, String label) {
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

    public enum RcdWaveform {
        /**
         * Each code is an id searched for anywhere inside field 6, so one field can match several
         * constants and produce several labels.
         */
        AC("#S318", "AC"), A("#S319", "A"), B("#S323", "B"), Bminus("#S321", "-"), Bplus("#S322", "+"), AC_0deg("#S330", "0\u00b0"), AC_180deg("#S331", "180\u00b0"), A_0deg("#S332", "0\u00b0"), A_180deg(
                "#S333", "180\u00b0"), G("#S316", "G"), S("#S317", "S"), g("#S346", "g");

        private String code;
        private String label;

        RcdWaveform(String code, String label) {
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public RcdType rcdType;
    public VoltSystem voltSystem;

    public RcdTest(String[] line) {
        rcdType = RcdType.fromCode(Integer.parseInt(line[2]));
        // Parsed for every record, so a line with fewer than five fields or a non-numeric field 4
        // throws before anything is stored.
        voltSystem = VoltSystem.fromCode(Integer.parseInt(line[4]));

        values = new LinkedHashMap<String, String>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), rcdType.getLabel());
        values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), voltSystem.getLabel());
        putIfPresentWithSuffix("idn", line, 5, "A");

        // The summary starts with the text before the first hash, or the whole field if it has
        // none. It then adds the label of every waveform whose id occurs in field 6, in enum order
        // rather than text order. For example, leading text X followed by #S316 and #S319 gives "X
        // A G".
        final List<String> rcdTypes = new ArrayList<String>();
        rcdTypes.add(line[6].split("#")[0]); // text before the first string id
        for (final RcdWaveform rcdWaveform : RcdWaveform.values()) {
            if (line[6].contains(rcdWaveform.getCode())) {
                rcdTypes.add(rcdWaveform.getLabel());
            }
        }
        values.put(ApplicationEurolink.getAppContext().getString(R.string.rcd_types), UiUtils.join(rcdTypes, " "));
        // From field 7 onward, each index means something different per test type: field 9 is t
        // for the timed test but Uci for the current test.
        switch (rcdType) {
        case RCDt:
            // Field 7 is stored without a unit suffix, unlike the other readings of the timed
            // test.
            putIfPresent("MUL ind", line, 7);
            putIfPresentWithSuffix("Ulim", line, 8, "V");
            putIfPresentWithSuffix("t", line, 9, "s");
            putIfPresentWithSuffix("Uc", line, 10, "V");
            break;

        case RCDi:
            putIfPresentWithSuffix("Ulim", line, 7, "V");
            putIfPresentWithSuffix("I", line, 8, "A");
            putIfPresentWithSuffix("Uci", line, 9, "V");
            putIfPresentWithSuffix("t", line, 10, "s");
            break;

        case RCDauto:
            // Any uppercase B anywhere in field 6, including the leading text, or B's string id
            // selects the plus and minus labels. Otherwise the same fields 8 to 13 are labelled 0°
            // and 180°.
            if (line[6].contains("B") || line[6].contains(RcdWaveform.B.getCode())) {
                putIfPresentWithSuffix("Ulim", line, 7, "V");
                putIfPresentWithSuffix("t x1/2 +", line, 8, "s");
                putIfPresentWithSuffix("t x1/2 -", line, 9, "s");
                putIfPresentWithSuffix("t x1 +", line, 10, "s");
                putIfPresentWithSuffix("t x1 -", line, 11, "s");
                putIfPresentWithSuffix("t x5 +", line, 12, "s");
                putIfPresentWithSuffix("t x5 -", line, 13, "s");
                putIfPresentWithSuffix("Uc", line, 14, "V");
            } else {
                putIfPresentWithSuffix("Ulim", line, 7, "V");
                putIfPresentWithSuffix("t x1/2 0\u00b0", line, 8, "s");
                putIfPresentWithSuffix("t x1/2 180\u00b0", line, 9, "s");
                putIfPresentWithSuffix("t x1 0\u00b0", line, 10, "s");
                putIfPresentWithSuffix("t x1 180\u00b0", line, 11, "s");
                putIfPresentWithSuffix("t x5 0\u00b0", line, 12, "s");
                putIfPresentWithSuffix("t x5 180\u00b0", line, 13, "s");
                putIfPresentWithSuffix("Uc", line, 14, "V");
            }
            break;

        case RCDuc:
            putIfPresentWithSuffix("Ulim", line, 7, "V");
            putIfPresentWithSuffix("Uc", line, 8, "V");
            putIfPresentWithSuffix("Rl", line, 9, "\u03a9");
            // Only the two reduced low voltage systems store the second contact voltage and loop
            // resistance from fields 10 and 11. Under any other system those fields are not read,
            // even when present.
            if (voltSystem == VoltSystem.ReducedLow55 || voltSystem == VoltSystem.ReducedLow63) {
                putIfPresentWithSuffix("Uc2", line, 10, "V");
                putIfPresentWithSuffix("Rl2", line, 11, "\u03a9");
            }
            break;

        default:
            break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.rcd;
    }
}
