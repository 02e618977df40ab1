/*
 * Builds a help dialog holding a read-only, scrollable text of the function keys, the popup
 * entries and the remote port; the text is fixed and does not follow changed options.
 */
package dalrato;

import java.awt.BorderLayout;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Lists the keys and the commands of the right-click menu.
 */
public class Help extends JDialog {
	public Help() {
		setTitle("DalraTo - Help");
		JTextArea text = new JTextArea("Keys\n"
				+ "  F1   this help\n"
				+ "  F2   open a music file\n"
				+ "  F4   start music and acquisition\n"
				+ "  F5   stop music and acquisition\n"
				+ "  F6   center the cursor\n"
				+ "  F11  full screen on and off\n\n"
				+ "Right-click menu\n"
				+ "  Open music, Start, Stop, Center, Full screen: as the keys above\n"
				+ "  Mouse, Joystick: the input device\n"
				+ "  Replay: plays a recorded log file (*.dalrato) back on the display\n\n"
				+ "The menu File holds the options, their saving to a file and exit.\n"
				+ "A remote control connects on the port set in the options (5555 by default).\n");
		text.setEditable(false);
		// Neither pack nor a size is set here, so the caller has to size the dialog before showing
		// it.
		getContentPane().add(new JScrollPane(text), BorderLayout.CENTER);
	}
}
