/*
 * Shows a list of images as a timed slide show, each scaled to fill the panel. loadImages() fills
 * images[1..n] and keeps a 1x1 blank at index 0. Background threads wait on a MediaTracker window
 * from index-1 to index+4, which nextImage() and prevImage() slide along, flushing images that
 * leave it. slideShow() advances on a java.util.Timer, showing each slide for period ms and then,
 * if pause > 0, the blank. Callers learn of progress only through ActionEvents with the commands
 * next_show, center, SLIDES_LOADED and SLIDE_END.
 */
package dalrato.display;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.swing.JPanel;

public class ImageDisplay extends JPanel implements Runnable {
	private boolean center;
	private int delay;
	private Image[] images;
	private int index = 0;
	private boolean loaded;
	Vector listeners;
	private int pause;
	private boolean pauseTime;
	Timer pauseTimer;
	private int period;
	Timer timer;
	private MediaTracker tracker;

	class ImageFilter implements FileFilter {
		public boolean accept(File f) {
			String s = f.getName();
			s = s.toLowerCase();
			return s.endsWith("jpg") || s.endsWith("jpeg") || s.endsWith("gif") || s.endsWith("bmp")
					|| s.endsWith("png");
		}

		public String getDescription() {
			return "Image-file";
		}
	}

	private class MyTimerTask extends TimerTask {
		int count;
		ImageDisplay rc;

		public MyTimerTask(ImageDisplay rc) {
			this.count = 0;
			this.rc = rc;
		}

		public void run() {
			// The task finishes after images.length advances: every slide, then the blank.
			if (this.count >= ImageDisplay.this.images.length) {
				cancel();
				this.rc.slideFinished();
				return;
			}
			ImageDisplay.this.nextImage_Show();
			this.count++;
		}
	}

	public ImageDisplay() {
		this.delay = 0;
		this.period = 30000;
		this.pause = 0;
		this.center = true;
		this.pauseTime = false;
		this.listeners = new Vector();
	}

	public void addActionListener(ActionListener al) {
		this.listeners.add(al);
	}

	public Image getActImage() {
		if (this.pauseTime) {
			return this.images[0];
		}
		return this.images[this.index];
	}

	public int getDelay() {
		return this.delay;
	}

	public int getPause() {
		return this.pause;
	}

	public int getPeriod() {
		return this.period;
	}

	public boolean isCenter() {
		return this.center;
	}

	/**
	 * The list file gives the extension, the slide count, a path prefix, then one name per line;
	 * each slide is prefix + name + "." + extension. Any read or parse error is printed and
	 * returns false without starting the loader.
	 */
	public boolean loadImages(File f) {
		try {
			this.tracker = new MediaTracker(this);
			BufferedReader in = new BufferedReader(new FileReader(f));
			String ext = in.readLine();
			String s = in.readLine();
			int len = Integer.parseInt(s);
			this.images = new Image[len + 1];
			String path = in.readLine();
			this.images[0] = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
			int i = 1;
			while (i <= len) {
				String name = path + in.readLine() + "." + ext;
				this.images[i] = Toolkit.getDefaultToolkit().createImage(name);
				i++;
			}
			in.close();
		} catch (Exception e) {
			System.out.println(e.getMessage());
			return false;
		}
		// Queues indices -1 to 4 modulo the length; with 10 slides (length 11) that is 10, 0, 1,
		// 2, 3, 4.
		int i = -1;
		while (i <= 4) {
			this.tracker.addImage(this.images[(this.images.length + i) % this.images.length], 1);
			i++;
		}
		Thread t = new Thread(this);
		t.start();
		return true;
	}

	public synchronized void nextImage() {
		// Drops the image that falls out of the window, two behind the new index but never the
		// blank at 0, and queues the one four ahead.
		int ind = ((this.images.length + this.index) - 1) % this.images.length;
		if (ind > 0) {
			this.tracker.removeImage(this.images[ind]);
			this.images[ind].flush();
		}
		this.index++;
		this.index %= this.images.length;
		this.tracker.addImage(this.images[((this.images.length + this.index) + 4) % this.images.length], 1);
		Thread t = new Thread(this);
		t.start();
	}

	public synchronized void nextImage_Show() {
		nextImage();
		this.pauseTime = false;
		performAction("next_show");
		if (this.center) {
			performAction("center");
		} else {
			repaint();
		}
		// After period ms the blank replaces the slide until the next advance, period + pause ms
		// after this one. With period 30000 and pause 5000 the blank shows for 5 seconds. This
		// uses the timer created by slideShow().
		TimerTask wtt = new TimerTask() {
			public void run() {
				ImageDisplay.this.pauseTime = true;
				if (ImageDisplay.this.center) {
					ImageDisplay.this.performAction("center");
				} else {
					ImageDisplay.this.repaint();
				}
			}
		};
		if (this.pause > 0) {
			this.timer.schedule(wtt, this.period);
		}
	}

	public void paint(Graphics g) {
		g.drawImage(getActImage(), 0, 0, getWidth(), getHeight(), this);
	}

	/**
	 * Listeners run on the calling thread, which may be the timer or loader thread rather than the
	 * Swing event thread. It takes no lock of its own, as a listener may hold its lock while it
	 * waits for the display.
	 */
	private void performAction(String action) {
		int i = 0;
		while (i < this.listeners.size()) {
			((ActionListener) this.listeners.get(i)).actionPerformed(new ActionEvent(this, 0, action));
			i++;
		}
	}

	public void prevImage() {
		// Mirrors nextImage(): drops the image five ahead of the new index and queues the one just
		// behind it.
		int ind = ((this.images.length + this.index) + 4) % this.images.length;
		if (ind > 0) {
			this.tracker.removeImage(this.images[ind]);
			this.images[ind].flush();
		}
		// wrap around to the last image instead of going negative
		this.index = (this.images.length + this.index - 1) % this.images.length;
		this.tracker.addImage(this.images[((this.images.length + this.index) - 1) % this.images.length], 1);
		Thread t = new Thread(this);
		t.start();
	}

	public void removeActionListener(ActionListener al) {
		this.listeners.remove(al);
	}

	public void run() {
		try {
			this.tracker.waitForAll();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		}
		// Only the loading started by loadImages() answers SLIDE_OPEN; the look-ahead after
		// nextImage() and prevImage() writes nothing.
		if (!this.loaded) {
			this.loaded = true;
			performAction("SLIDES_LOADED");
		}
	}

	public void setCenter(boolean center) {
		this.center = center;
	}

	public void setDelay(int delay) {
		this.delay = delay;
	}

	public void setPause(int pause) {
		this.pause = pause;
	}

	public void setPeriod(int period) {
		this.period = period;
	}

	public void slideFinished() {
		performAction("SLIDE_END");
	}

	public void slideShow() {
		this.timer = new Timer();
		TimerTask tt = new MyTimerTask(this);
		// The first advance comes after delay ms, then one every period + pause ms.
		this.timer.scheduleAtFixedRate(tt, this.delay, this.period + this.pause);
	}

	/**
	 * Cancelling the shared timer also drops any pending blank-screen task.
	 */
	public void slideStop() {
		if (this.timer != null)
			this.timer.cancel();
		performAction("SLIDE_END");
	}
}
