/*
 * Lets a file chooser show folders and files ending in .avi, .mpg or .mpeg, in any letter case.
 */
package dalrato.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class VideoFileFilter extends FileFilter {
	public boolean accept(File f) {
		String s = f.getName().toLowerCase();
		return f.isDirectory() || s.endsWith(".avi") || s.endsWith(".mpg") || s.endsWith(".mpeg");
	}

	public String getDescription() {
		return "Video files (*.avi, *.mpg, *.mpeg)";
	}
}
