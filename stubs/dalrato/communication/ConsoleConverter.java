/*
 * Stand-in for the analog/digital converter device, which these machines don't have. Chosen by
 * setting the preference libName to ConsoleConverter, it prints each analog x/y pair it gets and
 * each change of the digital byte instead of putting them out on the device's ports.
 */
package dalrato.communication;

import dalrato.event.EmotionEvent;

public class ConsoleConverter implements ADConverter {
	private int digital = -1;

	public void initialize() {
		System.out.println("ConsoleConverter: ready");
	}

	public void moved(EmotionEvent e) {
		System.out.println("analog: " + e.getX() + " " + e.getY());
	}

	public synchronized void digOut(int value) {
		if (value != digital)
			System.out.println("digital: " + value);
		digital = value;
	}
}
