/*
 * Holds one sample: its source, an id, a wall-clock time, the two coordinates and a trigger value,
 * and turns it into the program's two wire forms, a 9-byte UDP packet and a CSV log line.
 */
package dalrato.event;

import dalrato.DalraTo;

import java.nio.ByteBuffer;
import java.util.EventObject;

/**
 * One position of the participant on the two-axis plane: x and y from -1 to 1, and the trigger
 * byte (see DalraToController.triggerByte).
 */
public class EmotionEvent extends EventObject {
	private int id;
	private long when;
	private double x;
	private double y;
	private int trigger;

	public EmotionEvent(Object source, int id, long when, double x, double y, int trigger) {
		super(source);
		this.id = id;
		this.when = when;
		this.x = x;
		this.y = y;
		this.trigger = trigger;
	}

	public int getID() {
		return id;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}

	public int getTrigger() {
		return trigger;
	}

	/**
	 * The event as UDP packet: x and y as 4-byte floats, then the trigger byte.
	 */
	public byte[] getBytes() {
		// ByteBuffer is big-endian by default; the doubles are narrowed to floats and the trigger
		// keeps only its low 8 bits, so 300 becomes 44.
		return ByteBuffer.allocate(9).putFloat((float) x).putFloat((float) y).put((byte) trigger).array();
	}

	/**
	 * The log line: TIME,X-COORD,Y-COORD,TRIGGER, the time in ms since the start of the
	 * acquisition.
	 */
	public String toString() {
		return (when - DalraTo.getTimestamp()) + "," + x + "," + y + "," + trigger;
	}
}
