/*
 * Watches a running DalraTo over UDP: connect opens a socket, sends PUSH to port 4445 and starts a
 * thread that turns each packet into an EmotionEvent for the local display panel. Closing the
 * window sends EXIT and closes the socket, which makes the blocked receive throw and ends the
 * thread. setAddress has to be called before connect.
 */
package dalrato.communication;

import dalrato.display.DisplayPnl;
import dalrato.event.EmotionEvent;
import dalrato.misc.Tools;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * A window that watches a DalraTo: it registers with the DalraTo's UDPServer and shows every
 * event the server sends (EmotionEvent.getBytes) on its own display panel.
 */
public class Bystander extends JFrame implements Runnable {
	/** The port of the UDPServer. */
	private static final int PORT = 4445;

	DisplayPnl displayPnl = new DisplayPnl();

	private InetAddress address;

	private DatagramSocket socket;

	public Bystander() {
		super("DalraTo - Bystander");
		getContentPane().add(displayPnl);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				send("EXIT");
				socket.close();
			}
		});
		setSize(400, 400);
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	/**
	 * Registers with the UDPServer and shows the events it sends from now on.
	 */
	public void connect() {
		try {
			socket = new DatagramSocket();
		} catch (IOException ex) {
			Tools.error(this, ex.getMessage(), "Bystander", JOptionPane.ERROR_MESSAGE);
			dispose();
			return;
		}
		send("PUSH");
		setVisible(true);
		new Thread(this, "Bystander").start();
	}

	private void send(String message) {
		try {
			// message.length() counts chars, which equals the byte count only for the ASCII
			// commands sent here.
			socket.send(new DatagramPacket(message.getBytes(), message.length(), address, PORT));
		} catch (IOException ex) {
			Tools.error(this, ex.getMessage(), "Bystander", JOptionPane.ERROR_MESSAGE);
		}
	}

	public void run() {
		// One packet is reused for every receive; 9 bytes is exactly what EmotionEvent.getBytes
		// writes.
		DatagramPacket packet = new DatagramPacket(new byte[9], 9);
		try {
			while (true) {
				socket.receive(packet);
				ByteBuffer b = ByteBuffer.wrap(packet.getData());
				// Reads in getBytes order: the x float, the y float, then the trigger byte masked
				// to 0..255; the time is the local receive time, not the sender's.
				displayPnl.moved(new EmotionEvent(this, 2, System.currentTimeMillis(), b.getFloat(),
						b.getFloat(), b.get() & 0xff));
			}
		} catch (IOException ex) {
			// the socket is closed with the window
		}
	}
}
