package si.melnerix.eurolink.device;

import java.util.ArrayList;

import si.melnerix.eurolink.R;

public abstract class CheckboxTest extends TestItem {
	/**
	 * Codes are the single characters of getTypeCodes. noIcon and empty share the same icon.
	 */
	public enum CheckboxType {
		c1("A", R.drawable.checkbox_c1), 
		c2("B", R.drawable.checkbox_c2), 
		c3("C", R.drawable.checkbox_c3), 
		fi("8", R.drawable.checkbox_fi), 
		fail("2", R.drawable.checkbox_failed), 
		ok("1", R.drawable.checkbox_ok), 
		na("7", R.drawable.checkbox_na), 
		noIcon("0", R.drawable.checkbox_empty),
		
		empty("5", R.drawable.checkbox_empty),
		lim("4", R.drawable.checkbox_lim);
		
		private String code;
		private int iconRes;
		private CheckboxType(String code, int iconRes) {
	        this.code = code;
	        this.iconRes = iconRes;
	    }
	    
	    public static CheckboxType fromCode(String code){
	        for(CheckboxType e: CheckboxType.values()){
	        	if(e.getCode().equals(code)) {
	        		return e;
	        	}
	        }
	        
	        throw new IllegalArgumentException("Invalid checkbox type: " + code);
	    }
		
		public String getCode() {
			return code;
		}
		
		public int getIconRes() {
			return iconRes;
		}
	}
	
	public class CheckboxItem {
		public String label;
		public boolean typed;
		public CheckboxType type;
		
		public CheckboxItem(String label, CheckboxType type) {
			this.label = label;
			this.typed = true;
			this.type = type;
		}
		
		public CheckboxItem(String label) {
			this.label = label;
			this.typed = false;
		}
	}
	
	/**
	 * Character i of getTypeCodes gives the type for label i, so the string needs at least
	 * as many characters as there are labels. "0" yields an untyped item, so noIcon is never
	 * returned here. An unknown character throws. For example, "1A0" with three labels gives
	 * ok, c1 and untyped.
	 */
	public ArrayList<CheckboxItem> getMeasurements() {
		ArrayList<CheckboxItem> ret = new ArrayList<CheckboxItem>();
		
		//One type code character per label
		String typeCodes = getTypeCodes();
		String[] labels = getItemLabels();
		
		for(int i = 0; i < labels.length; i ++) {
			String typeCode = typeCodes.substring(i, i + 1);
			
			if(typeCode.equals("0")) {
				//Label without a checkbox type
				CheckboxItem item = new CheckboxItem(labels[i]);
				ret.add(item);
			} else {
				CheckboxType type = CheckboxType.fromCode(typeCode);
				CheckboxItem item = new CheckboxItem(labels[i], type);
				ret.add(item);
			}
		}
		
		return ret;
	}
	
	protected abstract String getTypeCodes();
	protected abstract String[] getItemLabels();
	public abstract String getHeaderText();
}
