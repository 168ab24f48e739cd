/*
 * Voltage system kinds, each with a numeric code and a display label; fromCode maps a code such as
 * 255 to Err and throws IllegalArgumentException for codes not listed.
 */
package si.melnerix.eurolink.device;

import si.melnerix.eurolink.ApplicationEurolink;
import si.melnerix.eurolink.R;

public enum VoltSystem {
	None(0, "None"), 
	Tntt(1, "TN/TT"), 
	It(2, "IT"), 
	/**
	 * These labels come from app string resources, read once when the enum class is first loaded,
	 * so the application context must exist by then.
	 */
	ReducedLow55(3, ApplicationEurolink.getAppContext().getString(R.string.reduced_low_55)), 
	ReducedLow63(4, ApplicationEurolink.getAppContext().getString(R.string.reduced_low_63)),
	Err(255, "Err");
	
	private int code;
	private String label;
	
	private VoltSystem(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public static VoltSystem fromCode(int code){
        for(VoltSystem e: VoltSystem.values()){
        	if(e.getCode() == code) {
        		return e;
        	}
        }
        
        throw new IllegalArgumentException("Invalid volt system: " + code);
    }
	
	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
}
