/*
 * Auto-sequence kinds, each with a numeric code and a display label; fromCode finds the constant
 * by code, so 3 gives Auto_tn, and throws IllegalArgumentException for an unknown code.
 */
package si.melnerix.eurolink.device;

public enum AutoSequence {
	Auto(1, "AUTO TT"), 
	Auto_tnrcd(2, "AUTO TN(rcd)"), 
	Auto_tn(3, "AUTO TN"), 
	Auto_it(4, "AUTO IT");
	
	private int code;
	private String label;
	
	private AutoSequence(int code, String label) {
        this.code = code;
        this.label = label;
    }
    
    public static AutoSequence fromCode(int code){
        for(AutoSequence e: AutoSequence.values()){
        	if(e.getCode() == code) {
        		return e;
        	}
        }
        
        throw new IllegalArgumentException("Invalid autosequence: " + code);
    }
	
	public int getCode() {
		return code;
	}
	
	public String getLabel() {
		return label;
	}
}
