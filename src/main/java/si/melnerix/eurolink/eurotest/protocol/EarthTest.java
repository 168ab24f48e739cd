/*
 * Builds an earth test entry from a pre-split field array. Field 2 picks an EarthType through
 * fromCode, and field 4 is a bit mask that becomes a comma-separated warning text. The type then
 * decides which of fields 5 to 8 are read and under which keys. The LinkedHashMap keeps the type
 * first, then any warnings, then the measured values.
 */
package si.melnerix.eurolink.eurotest.protocol;

import java.util.LinkedHashMap;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;
import si.melnerix.eurolink.device.MapTestItem;

public class EarthTest extends MapTestItem {
    public EarthType earthType;

    public EarthTest(String[] data) {
        // A non-numeric field 2 makes parseInt throw NumberFormatException. A code with no
        // EarthType, such as 1, makes fromCode throw IllegalArgumentException, so no entry is
        // built.
        earthType = EarthType.fromCode(Integer.parseInt(data[2]));

        values = new LinkedHashMap<>();
        values.put(ApplicationEurolink.getAppContext().getString(R.string.type), earthType.getLabel());

        //collect flags
        String flags = "";
        // Each set bit from 0x01 to 0x20 appends one resource string in bit order, with ", "
        // before every one but the first. For a mask of 5 (0x01 and 0x04) the text is the
        // low_current string, ", ", then the probe_rc string. Higher bits are ignored.
        int probeFlags = Integer.parseInt(data[4]);

        if((probeFlags & 0x01) == 1) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.low_current);
        }
        if((probeFlags & 0x02) == 0x02) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.noise);
        }
        if((probeFlags & 0x04) == 0x04) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.probe_rc);
        }
        if((probeFlags & 0x08) == 0x08) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.probe_rp);
        }
        if((probeFlags & 0x10) == 0x10) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.rprc_probe);
        }
        if((probeFlags & 0x20) == 0x20) {
            if(flags.length() > 0)
                flags += ", ";
            flags += ApplicationEurolink.getAppContext().getString(R.string.probe);
        }
        // With no bits set, the text stays empty and no Warnings entry is added.
        if(flags.length() > 0) {
            values.put("Warnings", flags);
        }


        // Every EarthType constant has a case, so each type adds its own set of fields. Ro reads
        // field 6 through putIfPresent, without a unit suffix.
        switch(earthType)
        {
            case ThreeW:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 5, "Ω");
                putIfPresentWithSuffix("Re", data, 6, "Ω");
                putIfPresentWithSuffix("Rc", data, 7, "Ω");
                putIfPresentWithSuffix("Rp", data, 8, "Ω");
                break;
            case TwoClamps:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.limit), data, 5, "Ω");
                putIfPresentWithSuffix("Re", data, 6, "Ω");
                break;
            case Ro:
                putIfPresentWithSuffix(ApplicationEurolink.getAppContext().getString(R.string.distance), data, 5, "");
                putIfPresent("ρ", data, 6);
                putIfPresentWithSuffix("Rc", data, 7, "Ω");
                putIfPresentWithSuffix("Rp", data, 8, "Ω");
                break;
        }
    }

    @Override
    public int getTitleRes() {
        return R.string.earth;
    }

    /**
     * Maps the numeric code in field 2 to a display label. The TwoClamps label is read from
     * resources once, when the enum class is first initialised.
     */
    public enum EarthType{
        ThreeW(0,"3W"),
        TwoClamps(2, ApplicationEurolink.getAppContext().getString(R.string.two_clamps)),
        Ro(3, "ρ");

        private int code;
        private String label;

        EarthType(int code, String label)
        {
            this.code = code;
            this.label = label;
        }

        public static EarthType fromCode(int code){
            for(EarthType type : EarthType.values()){
                if(type.getCode() == code){
                    return type;
                }
            }
            throw new IllegalArgumentException("Invalid earth type: " + code);
        }

        public int getCode(){
            return code;
        }
        public String getLabel(){
            return label;
        }
    }
}
