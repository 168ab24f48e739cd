/*
 * Records a file's modification time when constructed. hasChanged compares it with the current
 * time and reports false when the file no longer exists or the two times match.
 */
package si.melnerix.eurolink;

import java.io.File;

public class FileChangeChecker {
	private final File file;
	private final String path;
	long savedModified;
	long currentModified;
	
	public FileChangeChecker(String associatedPath) {
		path = associatedPath;
		file = new File(path);
		savedModified = file.lastModified();
	}
	
	public boolean hasChanged() {
		boolean ret = true;
		if (file.exists()) {
			if (path.length() != 0) {
				currentModified = file.lastModified();
				if (savedModified == currentModified)
					return false;
				else
					return true;
			}
		} else {
			ret = false;
		}
		return ret;
	}
}
