/*
 * Draws a two-axis plane with four edge labels and a moving worm: a head with a face at the newest
 * position and a trail of shrinking circles at earlier ones. moved() turns each event into pixel
 * coordinates, pushes them into the Tail, and calls reDraw(), which either queues a Swing repaint
 * or paints at once. paintComponent() reads the same Tail. When built with preferences, any change
 * to a user-root key reloads colours, labels, sizes and face options, and replaces the Tail, so
 * the trail starts over.
 */
package dalrato.display;

import dalrato.event.EmotionEvent;
import dalrato.event.EmotionListener;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.swing.JComponent;

public class DisplayPnl extends JComponent implements EmotionListener, PreferenceChangeListener {
	private boolean applet;
	private Color back;
	private Color body;
	private Color bodyChill;
	private boolean connection;
	private boolean drawNose;
	private Color eyes;
	private boolean flash;
	private String ha;
	private Color head;
	private Color headChill;
	private int headSize;
	private String hv;
	private String la;
	private Color labels;
	private Color lines;
	private String lv;
	private String maxX;
	private String maxY;
	private String minX;
	private String minY;
	private int[] mouthX;
	private int[] mouthY;
	private Color nose;
	boolean paintTail;
	boolean paintWorm;
	private Preferences prefs;
	private boolean repaint;
	private boolean showFace;
	private Tail tail;
	/**
	 * Number of stored positions. Index 0 is the head; only indices 1 to length-2 are drawn as
	 * trail.
	 */
	private int tailLength = 36;

	/**
	 * Fixed-length position history with the newest at index 0. The Point objects are made once
	 * and overwritten in place, and getData() returns the live array.
	 */
	class Tail {
		Point[] data;

		public Tail(int size) {
			data = new Point[size];
			for (int i = 0; i < data.length; i++) {
				// A negative x marks "no position yet"; paintComponent draws only the axes until
				// data[0] gets a real point.
				data[i] = new Point(-100, -100);
			}
		}

		// remove last Element and add new First Element
		void add(Point p) {
			// Copies from the back so each entry is read before it is overwritten; the oldest
			// position is dropped.
			for (int i = data.length - 1; i > 0; i--) {
				data[i].setLocation(data[i - 1].getX(), data[i - 1].getY());
			}
			data[0].setLocation(p.getX(), p.getY());
		}

		Point[] getData() {
			return data;
		}

		int getSize() {
			return data.length;
		}
	}

	public boolean isPaintTail() {
		return this.paintTail;
	}

	public boolean isPaintWorm() {
		return this.paintWorm;
	}

	public boolean isRepaint() {
		return this.repaint;
	}

	public boolean isShowFace() {
		return this.showFace;
	}

	public DisplayPnl(boolean applet) {
		this.headSize = 36;
		this.flash = false;
		this.showFace = true;
		this.tail = new Tail(this.tailLength);
		this.paintTail = true;
		this.paintWorm = true;
		this.minX = "Negative";
		this.maxX = "Positive";
		this.minY = "Calming";
		this.maxY = "Arousing";
		this.mouthX = new int[5];
		this.mouthY = new int[5];
		this.back = Color.lightGray;
		this.body = Color.white;
		this.bodyChill = Color.yellow;
		this.head = Color.pink;
		this.headChill = Color.red;
		this.labels = Color.gray;
		this.lines = Color.gray;
		this.eyes = Color.yellow;
		this.nose = Color.orange;
		this.drawNose = false;
		this.lv = this.minX;
		this.hv = this.maxX;
		this.la = this.minY;
		this.ha = this.maxY;
		this.connection = false;
		this.repaint = true;
		this.applet = false;
		// With applet true, prefs stays null and no listener is registered, so the defaults above
		// are kept.
		if (!applet) {
			this.prefs = Preferences.userRoot();
			this.prefs.addPreferenceChangeListener(this);
		}
		try {
			jbInit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public DisplayPnl() {
		this(false);
	}

	private void jbInit() throws Exception {
	}

	public synchronized void moved(EmotionEvent e) {
		// Bit 1 of the ID resets the worm: every entry moves to the centre, (w - headSize)/2 +
		// headSize/2, which is 200 for width 400 and headSize 36.
		if ((e.getID() & 1) != 0) {
			int i = 0;
			while (i < this.tail.getSize()) {
				this.tail.add(new Point((getWidth() - this.headSize) / 2 + this.headSize / 2,
						(getHeight() - this.headSize) / 2 + this.headSize / 2));
				i++;
			}
		} else {
			// Bit 2 of the trigger selects the chill colours, and they stay until the next
			// non-reset event. The mapping puts -1 at headSize/2 and 1 at size - headSize/2. With
			// width 400, x = 0.5 gives round(1.5 * 364 / 2 + 18) = 291, and screen y grows
			// downward.
			this.flash = (e.getTrigger() & 2) != 0;
			this.tail.add(new Point(
					(int) Math.round((e.getX() + 1.0d) * (getWidth() - this.headSize) / 2.0d + this.headSize / 2),
					(int) Math.round((e.getY() + 1.0d) * (getHeight() - this.headSize) / 2.0d + this.headSize / 2)));
		}
		reDraw();
	}

	public void paintComponent(Graphics graphics) {
		int imgH = getHeight();
		int imgW = getWidth();
		Graphics2D g = (Graphics2D) graphics;
		// Text widths are estimated at 6 pixels per character. The right label is right-aligned
		// that way, the top and bottom labels are centred with 3 per character, and the horizontal
		// axis stops 6 pixels short of both side labels.
		g.setColor(this.labels);
		g.drawString(this.lv, 2, (imgH / 2) + 4);
		g.drawString(this.hv, imgW - (this.hv.length() * 6), (imgH / 2) + 4);
		g.drawString(this.ha, (imgW / 2) - (this.ha.length() * 3), 10);
		g.drawString(this.la, (imgW / 2) - (this.la.length() * 3), imgH - 2);
		g.setColor(this.lines);
		g.drawLine(imgW / 2, 15, imgW / 2, imgH - 15);
		g.drawLine((this.lv.length() * 6) + 6, imgH / 2, (imgW - (this.hv.length() * 6)) - 6, imgH / 2);
		int tSize = this.headSize;
		if (this.paintWorm) {
			Point[] data = this.tail.getData();
			if (data[0].x < 0) {
				return;
			}
			int i;
			if (this.paintTail) {
				// Drawn oldest first so newer, larger circles overlap older ones. Starting at
				// length-2 keeps data[i+1] valid for the connecting line. With headSize 36 and 36
				// entries, entry 34 is 2 pixels wide and entry 1 is 35.
				i = data.length - 2;
				while (i > 0) {
					tSize = this.headSize - ((this.headSize * i) / data.length);
					if (this.flash) {
						g.setColor(this.bodyChill);
					} else {
						g.setColor(this.body);
					}
					g.fillOval(((int) data[i].getX()) - (tSize / 2), ((int) data[i].getY()) - (tSize / 2), tSize,
							tSize);
					if (this.connection) {
						g.drawLine((int) data[i].getX(), (int) data[i].getY(), (int) data[i + 1].getX(), 
								(int) data[i + 1].getY());
					}
					g.setColor(this.back);
					g.drawOval(((int) data[i].getX()) - (tSize / 2), ((int) data[i].getY()) - (tSize / 2), tSize, tSize);
					i--;
				}
			}
			if (this.flash) {
				g.setColor(this.headChill);
			} else {
				g.setColor(this.head);
			}
			g.fillOval(((int) data[0].getX()) - (this.headSize / 2), ((int) data[0].getY()) - (this.headSize / 2),
					this.headSize, this.headSize);
			g.setColor(Color.black);
			if (this.showFace) {
				// x runs from 0 at the left edge to 1 at the right, and y from 0 at the bottom to
				// 1 at the top; x bends the mouth and y sets the eye height.
				double x = data[0].getX() / getWidth();
				double y = 1.0d - data[0].getY() / getHeight();
				i = 0;
				// Mouth points are offset (3*headSize/4)*(i-2)/5 with integer division, giving
				// -10, -5, 0, 5, 10 for headSize 36. The outer points shift by headSize/10 and the
				// inner by headSize/30, times (2x - 1). On the right half the ends rise into a
				// smile, on the left they drop into a frown, and at the centre the mouth is flat.
				while (i < this.mouthX.length) {
					this.mouthX[i] = ((int) data[0].getX())
							+ ((((this.headSize * 3) / 4) * (i - 2)) / this.mouthX.length);
					this.mouthY[i] = (int) Math.round(data[0].getY() + (this.headSize / 4) - ((i == 0 || i == 4) ? this.headSize / 10
							: (i == 1 || i == 3) ? this.headSize / 30 : 0) * ((x * 2.0d) - 1.0d));
					i++;
				}
				g.drawPolyline(this.mouthX, this.mouthY, this.mouthX.length);
				g.setColor(this.eyes);
				// Eyes are headSize/4 wide and (headSize/4) * y tall, with integer division first:
				// 9 * y for headSize 36, shrinking to nothing at the bottom edge.
				g.fillOval(((int) data[0].getX()) - (this.headSize / 3), ((int) data[0].getY()) - (this.headSize / 4),
						this.headSize / 4, (int) Math.round(this.headSize / 4 * y));
				g.fillOval(((int) data[0].getX()) + (this.headSize / 18),
						((int) data[0].getY()) - (this.headSize / 4), this.headSize / 4,
						(int) Math.round(this.headSize / 4 * y));
				g.setColor(Color.black);
				g.drawOval(((int) data[0].getX()) - (this.headSize / 3), ((int) data[0].getY()) - (this.headSize / 4),
						this.headSize / 4, (int) Math.floor(this.headSize / 4 * y));
				g.drawOval(((int) data[0].getX()) + (this.headSize / 18),
						((int) data[0].getY()) - (this.headSize / 4), this.headSize / 4,
						(int) Math.floor(this.headSize / 4 * y));
				if (this.drawNose) {
					g.setColor(this.nose);
					g.fillOval((int) Math.round(data[0].getX() - (this.headSize / 28)),
							(int) Math.round(data[0].getY() - (this.headSize / 30)), Math.round(this.headSize / 14),
							Math.round(this.headSize / 10));
				}
			}
		}
	}

	/**
	 * Rereads every setting, whichever key changed. The new Tail applies tailLength and clears the
	 * trail, so only the axes show until the next moved().
	 */
	public void preferenceChange(PreferenceChangeEvent event) {
		this.body = new Color(this.prefs.getInt("body", Color.white.getRGB()));
		this.bodyChill = new Color(this.prefs.getInt("bodyChill", Color.yellow.getRGB()));
		this.head = new Color(this.prefs.getInt("head", Color.pink.getRGB()));
		this.headChill = new Color(this.prefs.getInt("headChill", Color.red.getRGB()));
		this.labels = new Color(this.prefs.getInt("labels", Color.gray.getRGB()));
		this.lines = new Color(this.prefs.getInt("lines", Color.gray.getRGB()));
		this.eyes = new Color(this.prefs.getInt("eyes", Color.yellow.getRGB()));
		this.nose = new Color(this.prefs.getInt("nose", Color.orange.getRGB()));
		this.lv = this.prefs.get("lv", this.minX).trim();
		this.hv = this.prefs.get("hv", this.maxX).trim();
		this.la = this.prefs.get("la", this.minY).trim();
		this.ha = this.prefs.get("ha", this.maxY).trim();
		this.showFace = this.prefs.getBoolean("face", true);
		this.connection = this.prefs.getBoolean("connection", false);
		this.drawNose = this.prefs.getBoolean("drawNose", false);
		this.tailLength = this.prefs.getInt("tailLength", 36);
		this.headSize = this.prefs.getInt("headSize", 36);
		this.tail = new Tail(this.tailLength);
		repaint();
	}

	/**
	 * With repaint off, this paints immediately through getGraphics() on the calling thread
	 * instead of queueing a Swing repaint, and the background is not cleared first; a panel that
	 * is not displayable has no graphics and is not painted.
	 */
	public synchronized void reDraw() {
		if (this.repaint) {
			repaint();
		} else {
			Graphics g = getGraphics();
			if (g != null) {
				paintComponent(g);
				g.dispose();
			}
		}
	}

	public void setPaintTail(boolean paintTail) {
		this.paintTail = paintTail;
		repaint();
	}

	public void setPaintWorm(boolean paintWorm) {
		this.paintWorm = paintWorm;
		repaint();
	}

	/**
	 * Takes effect at the next reDraw(); nothing is repainted here.
	 */
	public void setRepaint(boolean repaint) {
		this.repaint = repaint;
	}

	public void setShowFace(boolean showFace) {
		this.showFace = showFace;
		repaint();
	}
}
