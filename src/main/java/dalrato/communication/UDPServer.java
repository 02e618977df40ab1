/*
 * Keeps a list of UDP clients and sends each of them the controller's last event string whenever
 * an EmotionEvent arrives. run() reads datagrams on port 4445: a packet starting with PUSH adds
 * its sender's address and port, EXIT removes the first matching entry, and POLL does nothing.
 * moved() iterates a clone of the list, so changes made by run() do not disturb a send in
 * progress. The buf array is shared: run() receives into it and moved() replaces it with the
 * event's bytes, so the receive size follows the length of the last event sent.
 */
package dalrato.communication;

import dalrato.DalraToController;
import dalrato.event.EmotionEvent;
import dalrato.event.EmotionListener;
import dalrato.misc.Tools;

import java.io.BufferedReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Vector;

import javax.swing.JOptionPane;

public class UDPServer extends Thread implements EmotionListener {

	DatagramPacket packetIn = null, packetOut = null;

	protected BufferedReader in = null;

	protected boolean running = true;

	protected int serverport = 4445;

	protected DatagramSocket socket = null;

	/**
	 * contains all UDP-clients that will be informed as soon as there is an updated event
	 */
	private MyVector clients = new MyVector();

	/**
	 * The controller that calls this UDPServer
	 */
	private DalraToController control;

	private byte[] buf = new byte[9];

	public UDPServer(DalraToController control) {
		super("DalraTo_UDPConnection");
		this.control = control;
		control.addEmotionListener(this);

		try {
			socket = new DatagramSocket(serverport);
		} catch (SocketException se) {
			Tools.error(null, se.getMessage(), "UDP port " + serverport
					+ " not obtained", JOptionPane.ERROR_MESSAGE);
			// Without a socket, run() returns at once because running is false.
			running = false;
		}
	}

	/**
	 * Sends the last event to all registered clients
	 * 
	 * @param e
	 *            the EmotionEvent
	 */
	public void moved(EmotionEvent e) {
		// send to all the clients an update
		InetAddress address = null;
		int port = 0;

		// a copy, as a PUSH or EXIT may change the clients while an event is sent
		Iterator i = ((Vector) clients.clone()).iterator();
		while (i.hasNext()) {
			Client client = (Client) i.next();
			address = client.getAddress();
			port = client.getPort();

			// convert the last event to bytes for the packet
			buf = control.getLastEvent().getBytes();

			packetOut = new DatagramPacket(buf, buf.length, address, port);

			try {
				socket.send(packetOut);
			} catch (IOException ioe) {
				Tools.error(null, ioe.getMessage(), "Error while sending UDP packet", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	private void poll() {
		// nothing to do for a POLL-message
	}

	/**
	 * For the Runnable interface
	 */
	public void run() {
		while (running) {
			packetIn = new DatagramPacket(buf, buf.length);

			try {
				if (socket != null) {
					// the PUSH-message gives us the client's address and port at once
					socket.receive(packetIn);
					
					// Decodes the whole buffer, not just the received length, but startsWith
					// checks only the leading characters.
					String s = new String(packetIn.getData());

					if (s.startsWith("PUSH")) {
						InetAddress address = packetIn.getAddress();
						int port = packetIn.getPort();

						// There is no duplicate check: a client that sends PUSH twice is listed
						// twice and gets every event twice, and one EXIT removes only one entry.
						clients.add(address, port);
						System.out.println("Client:" + address.getCanonicalHostName() + ":" + port);
					}

					else if (s.startsWith("POLL")) {
						poll();
					}

					else if (s.startsWith("EXIT")) {
						// again we need to get the user's address-information
						InetAddress address = packetIn.getAddress();
						int port = packetIn.getPort();
						clients.remove(address, port);
					}
				}
			} catch (IOException ioe) {
				Tools.error(null, ioe.getMessage(), "Error writing on UDP-socket!", JOptionPane.ERROR_MESSAGE);
				// Any receive error closes the socket and stops the thread for good.
				socket.close();
				running = false;
			}
		}
	}

	/**
	 * This class is used because when we notify all the clients about the data updates, then we also need to know their address and
	 * port at this same time
	 */
	@SuppressWarnings("serial")
	private class MyVector extends Vector {
		public void add(Client client) {
			super.add(client);
		}

		public void add(InetAddress adr, int port) {
			add(new Client(adr, port));
		}

		public void remove(Client client) {
			Iterator i = this.iterator();
			Client c;
			while (i.hasNext()) {
				c = (Client) i.next();
				// Client has no equals method, so entries are matched by address and port here,
				// and only the first match is removed.
				if (c.getAddress().equals(client.getAddress()) && c.getPort() == client.getPort()) {
					i.remove();
					return;
				}
			}
		}

		public void remove(InetAddress adr, int port) {
			remove(new Client(adr, port));
		}
	}

	/**
	 * Container class for the address and port of a client that has sent a "PUSH"-message
	 */
	private class Client {
		private InetAddress adr;
		private int port;

		Client(InetAddress adr, int port) {
			this.adr = adr;
			this.port = port;
		}

		InetAddress getAddress() {
			return adr;
		}

		int getPort() {
			return port;
		}
	}

}
