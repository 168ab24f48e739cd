/*
 * Base for test entries, holding a name, a result status and a title resource; isOptional defaults
 * to false.
 */
package si.melnerix.eurolink.device;

public abstract class TestItem {
	public TestResult result;
	public String name;
	
	public enum TestResult {
		Ok,
		Fail,
		Cancel,
		NoResults,
		InMeasuring,
		NoLimit,
		Skip
	}
	
	public abstract int getTitleRes();
	
	public boolean isOptional() {
		return false;
	}
}
