/*
 * Test item whose readings are kept as named text values in insertion order.
 */
package si.melnerix.eurolink.device;

import java.util.LinkedHashMap;

public abstract class MapTestItem extends TestItem {
	public LinkedHashMap<String, String> values;
	
	protected void putIfPresent(String dictKey, String[] parts, int fieldIndex) {
		putIfPresentWithSuffix(dictKey, parts, fieldIndex, "");
	}
	
	/**
	 * A value is stored only if the index exists and the field does not start with "!", so missing
	 * and "!"-marked fields are skipped.
	 */
	protected void putIfPresentWithSuffix(String dictKey, String[] parts, int fieldIndex, String suffix) {
		if(parts.length > fieldIndex) {
			if(!parts[fieldIndex].startsWith("!")) {
				values.put(dictKey, parts[fieldIndex] + suffix);
			}
		}
	}
}
