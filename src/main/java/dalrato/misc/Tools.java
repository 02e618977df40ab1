/*
 * Shows a message dialog of whatever type the caller passes, not only errors, through
 * JOptionPane.showMessageDialog.
 */
package dalrato.misc;

import java.awt.Component;

import javax.swing.JOptionPane;

public class Tools {
	/**
	 * Shows a message dialog.
	 * 
	 * @param messageType
	 *            one of JOptionPane's message types
	 */
	public static void error(Component parent, String message, String title, int messageType) {
		JOptionPane.showMessageDialog(parent, message, title, messageType);
	}
}
