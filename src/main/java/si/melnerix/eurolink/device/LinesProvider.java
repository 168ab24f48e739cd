/*
 * Supplies content as an array of text lines.
 */
package si.melnerix.eurolink.device;

public interface LinesProvider {
	public String[] getLines();
}
