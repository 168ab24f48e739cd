/*
 * Parses a residual-current-device answer into an ordered display map. Index 2 selects the RcdType
 * and index 4 holds Idn. Index 5 is a compound field: text before the first '#', then tags such as
 * "#S323". For RCDt and RCDi those tags are matched against RcdSignal, for the other types against
 * RcdWaveform, and turned into one space-joined entry. A second switch on the same type reads its
 * own results from index 6 onwards, from three fields for RCDuc up to twelve or fourteen for
 * RCDauto. The two enums share tags but not labels, so one tag can show differently per test type.
 */
package si.melnerix.eurolink.e.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RcdTest extends MapTestItem {

    /**
     * Set once from index 2; both switches in the constructor branch on it.
     */
    public RcdType rcdType;

    public RcdTest(String[] answer) {
        this.rcdType = RcdType.fromCode(Integer.parseInt(answer[2]));
        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), rcdType.getLabel());
        putIfPresentWithSuffix("Idn", answer, 4, "A");

        switch (rcdType) {
            case RCDt:
            case RCDi:
                List<String> rcdTypes = new ArrayList<>();
                // The text before the first '#' is always kept; when the field holds no '#' at
                // all, this is the whole field.
                rcdTypes.add(answer[5].split("#")[0]);
                // Labels are added in enum declaration order, not in the order the tags appear in
                // the field. contains is a plain substring match, so each present tag adds its
                // label once.
                for (RcdSignal type : RcdSignal.values()) {
                    if (answer[5].contains(type.getTag())) {
                        rcdTypes.add(type.getLabel());
                    }
                }
                if (answer[5].lastIndexOf("#") != -1) {
                    // Skips the '#' and the four characters after it, matching the five-character
                    // tags. For "A#S303" the last '#' is at 1, so substring(6) is "" and an empty
                    // string is still added to the list.
                    rcdTypes.add(answer[5].substring(5 + answer[5].lastIndexOf("#")));
                }
                // RCDt and RCDi use the literal key "RCD types", while the default branch uses the
                // localized rcd_types string, so the key differs with the test type.
                values.put("RCD types", UiUtils.join(rcdTypes, " "));
                break;

            default:
                List<String> waveformTypes = new ArrayList<>();
                waveformTypes.add(answer[5].split("#")[0]);
                // Same decoding as above, but against RcdWaveform. It lacks "#S302", adds "#S318"
                // and "#S319", and labels "#S321" and "#S322" as "-" and "+" instead of degrees.
                for (RcdWaveform type : RcdWaveform.values()) {
                    if (answer[5].contains(type.getTag())) {
                        waveformTypes.add(type.getLabel());
                    }
                }
                if (answer[5].lastIndexOf("#") != -1) {
                    waveformTypes.add(answer[5].substring(5 + answer[5].lastIndexOf("#")));
                }
                values.put(ApplicationEurolink.getAppContext().getString(R.string.rcd_types), UiUtils.join(waveformTypes, " "));

                break;
        }

        switch (rcdType) {
            case RCDt:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.multiplicator), answer, 6, "");
                putIfPresentWithSuffix("Uc limit", answer, 7, "V");
                putIfPresentWithSuffix("t", answer, 8, "s");
                putIfPresentWithSuffix("Uc", answer, 9, "V");
                break;
            case RCDi:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), answer, 6, "V");
                putIfPresentWithSuffix("I", answer, 7, "A");
                putIfPresentWithSuffix("Uci", answer, 8, "V");
                putIfPresentWithSuffix("t", answer, 9, "s");
                putIfPresentWithSuffix("Uc", answer, 10, "V");
                break;
            case RCDuc:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), answer, 6, "V");
                putIfPresentWithSuffix("Uc", answer, 7, "V");
                putIfPresentWithSuffix("Rl", answer, 8, "Ω");
                // Index 9 is read directly rather than through putIfPresentWithSuffix. It is added
                // with Ω only when the array reaches it and the field does not start with "!".
                if (answer.length > 9 && !answer[9].startsWith("!")) {
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.rmax_limit), answer[9] + "Ω");
                }
                break;
            case RCDauto:
                // Any 'B' anywhere in field 5, including the text before the first '#', or B's
                // tag selects the +/- labels. Otherwise the phases are labelled 0° and 180°. Both
                // branches read the same indices.
                if (answer[5].contains("B") || answer[5].contains(RcdWaveform.B.getTag())) {
                    putIfPresentWithSuffix("Uc limit", answer, 6, "V");
                    putIfPresentWithSuffix("t(x1, +)", answer, 7, "s");
                    putIfPresentWithSuffix("t(x1, -)", answer, 8, "s");
                    putIfPresentWithSuffix("t(x2, +)", answer, 9, "s");
                    putIfPresentWithSuffix("t(x2, -)", answer, 10, "s");
                    putIfPresentWithSuffix("t(x5, +)", answer, 11, "s");
                    putIfPresentWithSuffix("t(x5, -)", answer, 12, "s");
                    putIfPresentWithSuffix("t(x1/2, +)", answer, 13, "s");
                    putIfPresentWithSuffix("t(x1/2, -)", answer, 14, "s");
                    putIfPresentWithSuffix("I(+)", answer, 15, "A");
                    putIfPresentWithSuffix("I(-)", answer, 16, "A");
                    putIfPresentWithSuffix("Uc", answer, 17, "V");

                    // Indices 18 and 19 are read only when the array has more than 18 fields; both
                    // are labelled in degrees in either branch.
                    if (answer.length > 18) {
                        putIfPresentWithSuffix("I dc(0°)", answer, 18, "A");
                        putIfPresentWithSuffix("I dc(180°)", answer, 19, "A");
                    }
                } else {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), answer, 6, "V");
                    putIfPresentWithSuffix("t(x1, 0°)", answer, 7, "s");
                    putIfPresentWithSuffix("t(x1, 180°)", answer, 8, "s");
                    putIfPresentWithSuffix("t(x2, 0°)", answer, 9, "s");
                    putIfPresentWithSuffix("t(x2, 180°)", answer, 10, "s");
                    putIfPresentWithSuffix("t(x5, 0°)", answer, 11, "s");
                    putIfPresentWithSuffix("t(x5, 180°)", answer, 12, "s");
                    putIfPresentWithSuffix("t(x1/2, 0°)", answer, 13, "s");
                    putIfPresentWithSuffix("t(x1/2, 180°)", answer, 14, "s");
                    putIfPresentWithSuffix("I(0°)", answer, 15, "A");
                    putIfPresentWithSuffix("I(180°)", answer, 16, "A");
                    putIfPresentWithSuffix("Uc", answer, 17, "V");

                    if (answer.length > 18) {
                        putIfPresentWithSuffix("I dc(0°)", answer, 18, "A");
                        putIfPresentWithSuffix("I dc(180°)", answer, 19, "A");
                    }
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

    public enum RcdWaveform {
        /**
         * Tags are matched by substring in answer[5]; B's label is a single space.
         */
        B("#S323", " "),
        AC0G_Uc("#S318", "0°"),
        A180G_Uc("#S319", "180°"),
        A_180deg("#S303", "180°"),
        B_180deg("#S321", "-"),
        B_0deg("#S322", "+"),
        AC_0deg("#S300", "0°"),
        AC_180deg("#S301", "180°");


        private String tag;

        public String getTag() {
            return tag;
        }

        private String label;

        RcdWaveform(String tag, String description) {
            this.tag = tag;
            this.label = description;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum RcdSignal {
        A_180deg("#S303", "180°"),
        A0("#S302", "0°"),
        B_180deg("#S321", "180°"),
        B_0deg("#S322", "0°"),
        AC_180deg("#S301", "180°"),
        AC_0deg("#S300", "0°"),
        B("#S323", "B");

        private String tag;
        private String label;

        RcdSignal(String tag, String description) {
            this.tag = tag;
            this.label = description;
        }

        public String getTag() {
            return tag;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum RcdType {
        /**
         * Labels come from resources when the enum class loads, so the application context must
         * already exist at that point.
         */
        RCDt(1, ApplicationEurolink.getAppContext().getString(R.string.tripout_time)),
        RCDi(2, ApplicationEurolink.getAppContext().getString(R.string.tripout_current)),
        RCDauto(3, ApplicationEurolink.getAppContext().getString(R.string.auto)),
        RCDuc(4, "Uc");

        private int code;
        private String label;

        RcdType(int code, String description) {
            this.code = code;
            this.label = description;
        }

        /**
         * Codes outside 1–4 throw IllegalArgumentException.
         */
        public static RcdType fromCode(int code) {
            for (RcdType t : RcdType.values()) {
                if (t.getCode() == code)
                    return t;
            }

            throw new IllegalArgumentException("Invalid rcd type0: " + code);
        }

        public int getCode() {
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
