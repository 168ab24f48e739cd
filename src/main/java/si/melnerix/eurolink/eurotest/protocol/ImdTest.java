/*
 * Builds an IMD test entry from a pre-split field array in which field 4 is a mode. Mode 1 reads
 * the limit in field 5 as Ω, mode 2 reads it as A, and any other mode adds no limit. Fields 6 to 9
 * are read as two resistances and two currents.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ImdTest extends MapTestItem {
    public ImdTest(String[] data) {
        values = new LinkedHashMap<>();
        //data[4] test mode

        int mode = Integer.parseInt(data[4]);
        switch(mode) {
            case 1: //Resistance
                // Putting the limit key here gives it the first position in the LinkedHashMap. If
                // the later limit call stores a value under the same key, it replaces "R" or "I"
                // but keeps that position.
                values.put(ApplicationEurolink.getAppContext().getString(R.string.limit), "R");
                break;
            case 2: //Current
                values.put(ApplicationEurolink.getAppContext().getString(R.string.limit), "I");
                break;
        }

        putIfPresentWithSuffix("R1", data, 6, "Ω");
        putIfPresentWithSuffix("R2", data, 8, "Ω");
        putIfPresentWithSuffix("I1", data, 7, "A");
        putIfPresentWithSuffix("I2", data, 9, "A");

        if(mode == 1) {
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 5, "Ω");
        }
        else if(mode == 2) {
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 5, "A");
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.imd;
    }
}
