/*
 * Lets a file chooser show folders and files ending in .dalrato, in any letter case.
 */
package dalrato.communication;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * The log files that DalraToController.log writes.
 */
public class SaveFileFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".dalrato");
	}

	public String getDescription() {
		return "DalraTo log files (*.dalrato)";
	}
}
