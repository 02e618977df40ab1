/*
 * Paints three lamps and, on each tick of a Swing timer, lights one chosen at random and counts
 * how often the middle one came up. start resets the count and starts the timer; stop halts it,
 * darkens every lamp and leaves the count readable.
 */
package dalrato.misc;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Random;

import javax.swing.JPanel;
import javax.swing.Timer;

/**
 * The distractor: three lamps in a row, of which one, chosen at random, is lit every given
 * number of milliseconds.
 */
public class Blinker extends JPanel implements ActionListener {
	private Timer timer;

	private Random random = new Random();

	/** The lit lamp, -1 for none. */
	private int lamp = -1;

	private int middleCount;

	public Blinker(int ms) {
		timer = new Timer(ms, this);
		setBackground(Color.black);
	}

	public void actionPerformed(ActionEvent e) {
		lamp = random.nextInt(3);
		if (lamp == 1)
			middleCount++;
		repaint();
	}

	/**
	 * How often the middle lamp was lit since start.
	 */
	public int getMiddleCount() {
		return middleCount;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		// The lamp size fits both directions: for a 600 by 300 panel, d = min(100, 100) = 100, and
		// the lamp centres sit at a quarter, a half and three quarters of the width.
		int d = Math.min(getWidth() / 6, getHeight() / 3);
		for (int i = 0; i < 3; i++) {
			g.setColor(i == lamp ? Color.yellow : Color.darkGray);
			g.fillOval((i + 1) * getWidth() / 4 - d / 2, (getHeight() - d) / 2, d, d);
		}
	}

	public void start() {
		middleCount = 0;
		timer.start();
	}

	public void stop() {
		timer.stop();
		lamp = -1;
		repaint();
	}
}
