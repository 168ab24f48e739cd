/*
 * Builds the ordered display pairs for this test from a ';'-split field. Field 4 picks the limit
 * kind, which decides both the entry shown for it and the unit of the limit in field 5. Fields
 * 6..9 are then added as I1, I2, R1 and R2.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ImdTest extends MapTestItem {

    public ImdTest(String[] args) {
        values = new LinkedHashMap<>();

        int limitType = Integer.parseInt(args[4]);
        // A limit kind outside 0..2 adds no limit-kind entry at all.
        switch (limitType) {
            case 0:
                values.put(ApplicationEurolink.getAppContext().getString(R.string.limit) + "RI", "OFF");
                break;
            case 1:
                values.put(ApplicationEurolink.getAppContext().getString(R.string.limit) + "RI", "R");
                break;
            case 2:
                values.put(ApplicationEurolink.getAppContext().getString(R.string.limit) + "RI", "I");
                break;
        }

        // Kind 1 gives a limit in ohms and kind 2 a limit in amperes. Kind 0 does not read field
        // 5.
        if (limitType == 1)
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), args,
                    5, "\u03a9");
        else if (limitType == 2)
            putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), args,
                    5, "A");

        putIfPresentWithSuffix("I1", args, 6, "A");
        putIfPresentWithSuffix("I2", args, 7, "A");
        putIfPresentWithSuffix("R1", args, 8, "\u03a9");
        putIfPresentWithSuffix("R2", args, 9, "\u03a9");
    }

    @Override
    public int getTitleRes() {
        return R.string.imd;
    }

}
