/*
 * Starts the program: main builds one DalraTo, whose constructor wires the window to a controller,
 * starts a TCP RemoteServer and a UDPServer that both report to that controller, and shows the
 * window last. The acquisition start time is kept statically, so EmotionEvent.toString can
 * subtract it without holding a reference to this object.
 */
package dalrato;

import dalrato.communication.RemoteServer;
import dalrato.communication.UDPServer;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;

/**
 * DalraTo.java<br>
 * 
 * <p>
 * The model and the start of DalraTo: it creates the main window, its controller, the
 * RemoteServer for a remote control and the UDPServer for bystanders.
 * </p>
 * 
 * @see DalraToController
 * @see DalraToGUI
 */
public class DalraTo {
	/**
	 * The start of the current acquisition; EmotionEvents give their time relative to it.
	 */
	private static long timestamp;

	/**
	 * The server the remote control connects to.
	 */
	private RemoteServer server;

	public DalraTo() {
		DalraToGUI gui = new DalraToGUI();
		DalraToController controller = new DalraToController(this, gui);
		server = new RemoteServer(controller);
		server.addActionListener(controller);
		server.start();
		new UDPServer(controller).start();
		// Every popup entry was made by JPopupMenu.add(String), so the cast holds; the controller
		// tells the entries apart by their action commands.
		MenuElement[] items = gui.popup.getSubElements();
		for (int i = 0; i < items.length; i++)
			((JMenuItem) items[i]).addActionListener(controller);
		gui.setVisible(true);
	}

	public RemoteServer getServer() {
		return server;
	}

	public static long getTimestamp() {
		return timestamp;
	}

	public static void setTimestamp(long timestamp) {
		DalraTo.timestamp = timestamp;
	}

	public static void main(String[] args) {
		new DalraTo();
	}
}
