/*
 * Builds an RCD test entry from a pre-split field array in two passes over the RcdType read from
 * field 2. The first pass turns field 5, a text prefix followed by five-character '#' codes, into
 * one joined description. RCDt and RCDi types look their codes up in RcdAngle, and all other types
 * use RcdWaveform. The second pass reads measured values whose field positions and keys depend on
 * the type, and for the auto types also on field 5. Map order is type, Idn, description, then
 * measurements.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RcdTest extends MapTestItem {
    /**
     * Set once in the constructor from field 2. A code outside 1 to 4 and 10 to 21 makes fromCode
     * throw IllegalArgumentException.
     */
    public RcdType rcdType;

    public RcdTest(String[] data) {
        rcdType = RcdType.fromCode(Integer.parseInt(data[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), rcdType.getLabel());
        putIfPresentWithSuffix("Idn", data, 4, "A");


        //LIST OF rcd TYPES
        switch(rcdType)
        {
            // RCDt and RCDi types, with or without a line suffix, use RcdAngle labels joined by
            // spaces under the literal key "RCD types". For "A#S302X" the list is "A", "0°" and
            // "X".
            case RCDt:
            case RCDt_L1PE:
            case RCDt_L2PE:
            case RCDt_L3PE:
            case RCDi_L1PE:
            case RCDi_L2PE:
            case RCDi_L3PE:
            case RCDi:
                List<String> rcdParams = new ArrayList<>();
                // split("#")[0] is all text before the first '#'. It is the whole field when there
                // is no '#', and an empty string when the field starts with '#'.
                rcdParams.add(data[5].split("#")[0]);
                // Labels are added in enum declaration order, not in the order the codes appear in
                // field 5. Each code found anywhere in the field adds its label once.
                for(RcdAngle angle :  RcdAngle.values())
                {
                    if(data[5].contains(angle.getCode()))
                        rcdParams.add(angle.getLabel());
                }
                // Each code is five characters ('#' plus four), so lastCodeStart+5 skips the last
                // code. For "A#S302X", lastIndexOf is 1 and the text after the code is "X". When
                // the field ends with a code, an empty string is added.
                int lastCodeStart = data[5].lastIndexOf("#");
                if(lastCodeStart != -1)
                    rcdParams.add(data[5].substring(lastCodeStart+5));

                values.put(("RCD types"), UiUtils.join(rcdParams, " "));
                break;
            // RCDauto and RCDuc types land here and use RcdWaveform labels, joined by ", " under
            // the rcd_types resource key. For "A#S303" the list is "A", "180°" and an empty tail.
            default:
                List<String> params = new ArrayList<>();
                params.add(data[5].split("#")[0]);
                for(RcdWaveform waveform : RcdWaveform.values())
                {
                    if(data[5].contains(waveform.getCode()))
                        params.add(waveform.getLabel());
                }

                // As in the branch above, the substring needs at least four characters after the
                // last '#'; otherwise substring throws StringIndexOutOfBoundsException.
                int lastWaveformStart = data[5].lastIndexOf("#");
                if(lastWaveformStart != -1)
                    params.add(data[5].substring(lastWaveformStart+5));

                values.put(ApplicationEurolink.getAppContext().getString(R.string.rcd_types), UiUtils.join(params, ", "));
                break;
        }

        //TEST PARAMS
        //-----------------------------------------------------------------------------------

        switch(rcdType)
        {
            // Each of the 16 RcdType constants falls into one of the four case groups, so every
            // entry gets measurements. Field positions differ per group; for example, t is field 8
            // for RCDt but field 9 for RCDi.
            case RCDt:
            case RCDt_L1PE:
            case RCDt_L2PE:
            case RCDt_L3PE:
                //data[6] = multiplicator
                //data[7] = Uclimit
                //data[8] = t
                //data[9] = Uc
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.multiplicator), data, 6, "");
                // "Uc limit" is a literal key here, while the RCDi, RCDuc and non-B auto groups
                // use the uc_limit resource string.
                putIfPresentWithSuffix("Uc limit", data, 7, "V");
                putIfPresentWithSuffix("t", data, 8, "s");
                putIfPresentWithSuffix("Uc", data, 9, "V");
                break;
            case RCDi_L1PE:
            case RCDi_L2PE:
            case RCDi_L3PE:
            case RCDi:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), data, 6, "V");
                putIfPresentWithSuffix("I", data, 7, "A");
                putIfPresentWithSuffix("Uci", data, 8, "V");
                putIfPresentWithSuffix("t", data, 9, "s");
                putIfPresentWithSuffix("Uc", data, 10, "V");
                break;
            case RCDauto:
            case RCDauto_L1PE:
            case RCDauto_L2PE:
            case RCDauto_L3PE:
                // Any 'B' anywhere in data[5], or B's code, selects the +/- polarity labels.
                // Otherwise the 0°/180° phase labels are used.
                if(data[5].contains("B") || data[5].contains(RcdWaveform.B.getCode())) { //rcd type B
                    putIfPresentWithSuffix("Uc limit", data, 6, "V");
                    putIfPresentWithSuffix("t(x1, +)", data, 7, "s");
                    putIfPresentWithSuffix("t(x1, -)", data, 8, "s");
                    putIfPresentWithSuffix("t(x2, +)", data, 9, "s");
                    putIfPresentWithSuffix("t(x2, -)", data, 10, "s");
                    putIfPresentWithSuffix("t(x5, +)", data, 11, "s");
                    putIfPresentWithSuffix("t(x5, -)", data, 12, "s");
                    putIfPresentWithSuffix("t(x1/2, +)", data, 13, "s");
                    putIfPresentWithSuffix("t(x1/2, -)", data, 14, "s");
                    putIfPresentWithSuffix("I(+)", data, 15, "A");
                    putIfPresentWithSuffix("I(-)", data, 16, "A");
                    putIfPresentWithSuffix("Uc", data, 17, "V");
                    // Fields 18 and 19 are read only when the array has more than 18 entries, so
                    // shorter records stop at Uc in field 17.
                    if(data.length > 18) {
                        putIfPresentWithSuffix("I dc(0°)", data, 18, "A");
                        putIfPresentWithSuffix("I dc(180°)", data, 19, "A");
                    }
                }
                else {
                    putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), data, 6, "V");
                    putIfPresentWithSuffix("t(x1, 0°)", data, 7, "s");
                    putIfPresentWithSuffix("t(x1, 180°)", data, 8, "s");
                    putIfPresentWithSuffix("t(x2, 0°)", data, 9, "s");
                    putIfPresentWithSuffix("t(x2, 180°)", data, 10, "s");
                    putIfPresentWithSuffix("t(x5, 0°)", data, 11, "s");
                    putIfPresentWithSuffix("t(x5, 180°)", data, 12, "s");
                    putIfPresentWithSuffix("t(x1/2, 0°)", data, 13, "s");
                    putIfPresentWithSuffix("t(x1/2, 180°)", data, 14, "s");
                    putIfPresentWithSuffix("I(0°)", data, 15, "A");
                    putIfPresentWithSuffix("I(180°)", data, 16, "A");
                    putIfPresentWithSuffix("Uc", data, 17, "V");
                    if(data.length > 18) {
                        putIfPresentWithSuffix("I dc(0°)", data, 18, "A");
                        putIfPresentWithSuffix("I dc(180°)", data, 19, "A");
                    }
                }
                break;

            case RCDuc:
            case RCDuc_L1PE:
            case RCDuc_L2PE:
            case RCDuc_L3PE:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), data, 6, "V");
                putIfPresentWithSuffix("Uc", data, 7, "V");
                putIfPresentWithSuffix("Rl", data, 8, "Ω");
                // Field 9 is optional. It is added, with Ω appended directly, only when the array
                // reaches index 9 and the field does not start with "!".
                if(data.length > 9 && !data[9].startsWith("!"))
                    values.put(ApplicationEurolink.getAppContext().getString(R.string.rmax_limit), data[9] + "Ω");
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.rcd;
    }

    /**
     * Codes 1 to 4 name the plain test types and 10 to 21 the L1/PE to L3/PE variants; codes 5 to
     * 9 are unused. Resource labels are looked up once, when the enum class initialises, and the
     * line variants append " L1/PE" and so on.
     */
    public enum RcdType{
        RCDt(1,ApplicationEurolink.getAppContext().getString(R.string.tripout_time)),
        RCDi(2,ApplicationEurolink.getAppContext().getString(R.string.tripout_current)),
        RCDauto(3,ApplicationEurolink.getAppContext().getString(R.string.auto)),
        RCDuc(4,"Uc"),
        RCDt_L1PE(13, ApplicationEurolink.getAppContext().getString(R.string.tripout_time)+" L1/PE"),
        RCDt_L2PE(14, ApplicationEurolink.getAppContext().getString(R.string.tripout_time)+" L2/PE"),
        RCDt_L3PE(15, ApplicationEurolink.getAppContext().getString(R.string.tripout_time)+" L3/PE"),
        RCDi_L1PE(16,ApplicationEurolink.getAppContext().getString(R.string.tripout_current)+" L1/PE"),
        RCDi_L2PE(17,ApplicationEurolink.getAppContext().getString(R.string.tripout_current)+" L2/PE"),
        RCDi_L3PE(18,ApplicationEurolink.getAppContext().getString(R.string.tripout_current)+" L3/PE"),
        RCDauto_L1PE(19, ApplicationEurolink.getAppContext().getString(R.string.auto)+" L1/PE"),
        RCDauto_L2PE(20, ApplicationEurolink.getAppContext().getString(R.string.auto)+" L2/PE"),
        RCDauto_L3PE(21, ApplicationEurolink.getAppContext().getString(R.string.auto)+" L3/PE"),
        RCDuc_L1PE(10,"Uc L1/PE"),
        RCDuc_L2PE(11,"Uc L2/PE"),
        RCDuc_L3PE(12,"Uc L3/PE");
        private int code;
        private String label;

        RcdType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public static RcdType fromCode(int code){
            for(RcdType type : RcdType.values()){
                if(type.getCode() == code){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid rcd type0: " + code);
        }

        public int getCode(){
            return code;
        }
        public String getLabel(){
            return label;
        }

    }

    /**
     * Every code is 5 characters, and the substring calls that skip 5 past the last '#' depend on
     * that. B's label is a single space, so it adds a blank entry to the joined text.
     */
    public enum RcdWaveform
    {
        /**
         * RcdWaveform has #S318 and #S319, which RcdAngle lacks, and it lacks #S302. Codes shared
         * with RcdAngle can carry different labels; for example, #S321 is "-" here and "180°"
         * there.
         */
        B("#S323", " "),
        AC0G_Uc("#S318", "0°"),
        A180G_Uc("#S319", "180°"),
        A_180deg("#S303", "180°"),
        B_180deg("#S321", "-"),
        B_0deg("#S322", "+"),
        AC_0deg("#S300", "0°"), //AC
        AC_180deg("#S301", "180°") ; //AC

        private String code;
        private String label;

        RcdWaveform(String code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public String getCode(){
            return code;
        }

        public String getLabel() {
            return label;
        }
    }

    public enum RcdAngle
    {
        /**
         * Used only by the RCDt and RCDi branch, whose tail substring also relies on
         * five-character codes. B's label here is "B" rather than a space.
         */
        A_180deg("#S303", "180°"),
        A0("#S302", "0°"),
        B_180deg("#S321", "180°"),
        B_0deg("#S322", "0°"),
        AC_180deg("#S301", "180°"),
        AC_0deg("#S300", "0°"),
        B("#S323", "B");

        private String code;
        private String label;

        RcdAngle(String code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public String getCode(){
            return code;
        }

        public String getLabel() {
            return label;
        }
    }
}
