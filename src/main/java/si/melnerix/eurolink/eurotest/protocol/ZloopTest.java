/*
 * Builds a loop impedance test entry from a pre-split field array. Field 2 picks a ZloopType whose
 * label comes first, fields 4 to 6 describe the fuse without units, and fields 8 and 9 give Z and
 * Isc. The caller's zetaLimit flag decides whether field 7 is an impedance limit in Ω or a current
 * limit in A.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class ZloopTest extends MapTestItem {
    public ZloopType zloopType;

    public ZloopTest(String[] data, boolean zetaLimit) {
        // Codes outside 1 to 3 and 10 to 15 make fromCode throw IllegalArgumentException.
        zloopType = ZloopType.fromCode(Integer.parseInt(data[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), zloopType.getLabel());

        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fusetype), data, 4);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_i), data, 5);
        putIfPresent(ApplicationEurolink.getAppContext().getString(R.string.fuse_t), data, 6);
        if(zetaLimit)
            putIfPresentWithSuffix("Z_lim", data, 7, "Ω");
        else
            putIfPresentWithSuffix("Isc_lim", data, 7, "A");
        putIfPresentWithSuffix("Z", data, 8, "Ω");
        putIfPresentWithSuffix("Isc", data, 9, "A");
    }

    @Override
    public int getTitleRes() {
        // Only ZsRCD itself gives the zsrcd title; Zsrcd_L1Pe to Zsrcd_L3Pe fall back to zloop.
        return (zloopType == ZloopType.ZsRCD ? R.string.zsrcd : R.string.zloop);
    }

    /**
     * L1Pe and Zsrcd_L1Pe, and their L2 and L3 pairs, share labels, so the type entry alone does
     * not separate them. The Fuse label is read from resources once, at enum initialisation.
     */
    public enum ZloopType{
        Fuse(1, ApplicationEurolink.getAppContext().getString(R.string.fuse)),
        ZsRCD(2,"Zs RCD"),
        mOhm(3, "mOhm"),
        L1Pe(10,"L1/PE"),
        L2Pe(11,"L2/PE"),
        L3Pe(12,"L3/PE"),
        Zsrcd_L1Pe(13,"L1/PE"),
        Zsrcd_L2Pe(14,"L2/PE"),
        Zsrcd_L3Pe(15,"L3/PE");

        private int code;
        private String label;

        ZloopType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public static ZloopType fromCode(int code){
            for(ZloopType type : ZloopType.values()){
                if(type.getCode() == code){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid zloop type: " + code);
        }

        public int getCode(){
            return code;
        }
        public String getLabel(){
            return label;
        }
    }
}
