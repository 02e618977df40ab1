/*
 * Stand-in for the joystick library's Joystick: the library is served by no registry, and the
 * joystick is a device. This one reads the device's state from the file or named pipe that the
 * system property "joystick.device" names, one line "x y buttons" per poll (x and y from -1 to
 * 1), and tells its listeners of each change. With no such file, createInstance throws an
 * IOException, as where there is no joystick.
 */
package com.centralnexus.input;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Joystick implements Runnable {
	private BufferedReader in;
	private int pollInterval = 10;
	private float x, y;
	private int buttons;
	private Vector listeners = new Vector();
	private Thread poller;

	private Joystick(BufferedReader in) {
		this.in = in;
	}

	public static Joystick createInstance() throws IOException {
		String device = System.getProperty("joystick.device");
		if (device == null)
			throw new IOException("No joystick (property joystick.device is not set)");
		return new Joystick(new BufferedReader(new FileReader(device)));
	}

	public void setPollInterval(int ms) {
		pollInterval = ms;
	}

	/** Polling starts with the first listener. */
	public synchronized void addJoystickListener(JoystickListener l) {
		listeners.add(l);
		if (poller == null) {
			poller = new Thread(this, "Joystick");
			poller.setDaemon(true);
			poller.start();
		}
	}

	public void removeJoystickListener(JoystickListener l) {
		listeners.remove(l);
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}

	public int getButtons() {
		return buttons;
	}

	/** Polls the device; a poll that finds no new line leaves the state as it is. */
	public void run() {
		try {
			for (String line; true; Thread.sleep(pollInterval)) {
				if ((line = in.readLine()) == null)
					continue;
				String[] v = line.trim().split("\\s+");
				float newX = Float.parseFloat(v[0]), newY = Float.parseFloat(v[1]);
				int newButtons = Integer.parseInt(v[2]);
				boolean axis = newX != x || newY != y, button = newButtons != buttons;
				x = newX;
				y = newY;
				buttons = newButtons;
				Object[] l = listeners.toArray();
				for (int i = 0; i < l.length; i++) {
					if (axis)
						((JoystickListener) l[i]).joystickAxisChanged(this);
					if (button)
						((JoystickListener) l[i]).joystickButtonChanged(this);
				}
			}
		} catch (IOException ex) {
			System.out.println("Joystick: " + ex.getMessage());
		} catch (InterruptedException ex) {
		}
	}
}
