/*
 * Builds an RS test entry from a pre-split field array: Idn from field 4, a type description from
 * field 5, then Uc limit, Rs and Uc from fields 6 to 8. The description joins with spaces the text
 * before the first '#', the RsWaveform labels whose codes occur in field 5, and the field's last
 * character.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import com.rendaro.androidutils.UiUtils;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class RsTest extends MapTestItem {

    public RsTest(String[] data) {
        values = new LinkedHashMap<>();
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.idn), data, 4, "A");

        List<String> rsParams = new ArrayList<>();
        rsParams.add(data[5].split("#")[0]);
        // Labels follow RsWaveform declaration order. For "A#S303X" the list is "A", "180°" and
        // "X".
        for(RsWaveform waveform : RsWaveform.values())
        {
            if(data[5].contains(waveform.getCode()))
                rsParams.add(waveform.getLabel());
        }
        //last character of the field
        rsParams.add(data[5].substring(data[5].length()-1));

        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), UiUtils.join(rsParams, " "));

        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc_limit), data, 6, "V");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.rs), data, 7, "Ω");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.uc), data, 8, "V");
    }

    @Override
    public int getTitleRes() {
        return R.string.rs;
    }

    public enum RsWaveform{
        AC_0deg("#S300", "0°"),
        A0("#S302", "0°"),
        B_0deg("#S322", "0°"),
        B("#S323", " "),
        A_180deg("#S303", "180°"),
        AC_180deg("#S301", "180°");

        private String code;
        private String label;

        RsWaveform(String code, String label){
            this.code = code;
            this.label = label;
        }

        public String getCode() {
            return code;
        }

        public String getLabel(){
            return label;
        }
    }
}
