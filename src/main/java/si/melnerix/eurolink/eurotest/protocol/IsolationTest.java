/*
 * Builds an isolation test entry from a pre-split field array. Field 2 selects an IsolationType
 * whose label is stored first. Fields 4 to 7 follow as set voltage, limit, resistance and measured
 * voltage.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class IsolationTest extends MapTestItem {
    public IsolationType isoType;

    public IsolationTest(String[] data) {
        // Codes 5 to 7, negative codes and codes above 17 have no IsolationType, so fromCode
        // throws IllegalArgumentException here.
        isoType = IsolationType.fromCode(Integer.parseInt(data[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), isoType.getLabel());

        putIfPresentWithSuffix("Uiso(set)", data, 4, "V");
        putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 5, "Ω");
        putIfPresentWithSuffix("R", data, 6, "Ω");
        putIfPresentWithSuffix("Um", data, 7, "V");
    }

    @Override
    public int getTitleRes() {
        return R.string.iso;
    }

    /**
     * Codes run from 0 to 4 and from 8 to 17, and fromCode scans values() linearly. UK_NE and
     * ISO_NPE share the label "N/PE", so the stored type label alone does not tell them apart.
     */
    public enum IsolationType{
        Iso(0, "Iso"),
        UK_LE(1, "L/PE"),
        UK_LN(2, "L/N"),
        UK_LL(3, "L/L"),
        UK_NE(4, "N/PE"),
        ISO_L1N(8, "L1/N"),
        ISO_L2N(9, "L2/N"),
        ISO_L3N(10, "L3/N"),
        ISO_L1PE(11, "L1/PE"),
        ISO_L2PE(12, "L2/PE"),
        ISO_L3PE(13, "L3/PE"),
        ISO_NPE(14, "N/PE"),
        ISO_L1L2(15, "L1/L2"),
        ISO_L1L3(16, "L1/L3"),
        ISO_L2L3(17, "L2/L3");
        private int code;
        private String label;

        IsolationType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public static IsolationType fromCode(int code){
            for(IsolationType type : IsolationType.values()){
                if(type.getCode() == code){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid iso type: " + code);
        }

        public int getCode(){
            return code;
        }
        public String getLabel(){
            return label;
        }
    }
}
