/*
 * Lets a file chooser show folders and files ending in .wav or .mp3, in any letter case.
 */
package dalrato.misc;

import java.io.File;

import javax.swing.filechooser.FileFilter;

public class SoundFileFilter extends FileFilter {
	public boolean accept(File f) {
		String s = f.getName().toLowerCase();
		return f.isDirectory() || s.endsWith(".wav") || s.endsWith(".mp3");
	}

	public String getDescription() {
		return "Sound files (*.wav, *.mp3)";
	}
}
