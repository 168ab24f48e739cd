/*
 * Builds an RPE test entry with the resistance from field 5 followed by the limit from field 4,
 * both in Ω.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

/**
 * rpeMode comes from data[2], and only getTitleRes uses it.
 */
public class RpeTest extends MapTestItem {
    int rpeMode;

    public RpeTest(String[] data){
        values = new LinkedHashMap<>();
        rpeMode = Integer.parseInt(data[2]);
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.rpe_R), data, 5, "Ω");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 4, "Ω");
    }

    @Override
    public int getTitleRes() {
        int resId = R.string.rpe;
        // Mode 2 selects the rpe_rcd title. Every other value, including unknown ones, keeps the
        // rpe title.
        switch (rpeMode){
            case 2:
                resId = R.string.rpe_rcd;
                break;
        }

        return resId;
    }
}
