/*
 * Builds ordered display pairs from a ';'-split field: the limit, Z, Isc, R and Xl from fields
 * 4..8 with their units, then the voltage system from an optional field 9.
 */
package si.melnerix.eurolink.measurement;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;
import si.melnerix.eurolink.device.VoltSystem;

public class IncomingNeutralTest extends MapTestItem {

    public IncomingNeutralTest(String[] args) {
        values = new LinkedHashMap<>();

        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string
                .limit), args, 4, "\u03a9");

        putIfPresentWithSuffix("Z", args, 5, "\u03a9");
        putIfPresentWithSuffix("Isc", args, 6, "A");
        putIfPresentWithSuffix("R", args, 7, "\u03a9");
        putIfPresentWithSuffix("Xl", args, 8, "\u03a9");
        // Field 9 is read only when it exists, so shorter records still parse. Its code is turned
        // into a label through VoltSystem.fromCode.
        if(args.length > 9) {
            values.put(ApplicationEurolink.getAppContext().getString(R.string.volt_system), VoltSystem.fromCode(Integer
                    .parseInt(args[9])).getLabel());
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.incomingNeutral;
    }

}
