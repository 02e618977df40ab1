/*
 * A converter DalraTo can load under the name RecordingConverter: moved appends each event to a
 * static list the tests poll, while initialize and digOut do nothing.
 */
package dalrato.communication;

import dalrato.event.EmotionEvent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A converter for the tests: keeps the events it is given. */
public class RecordingConverter implements ADConverter {
	/**
	 * Copy-on-write, so a test can stream the list while DalraTo's thread adds to it.
	 */
	public static final List<EmotionEvent> events = new CopyOnWriteArrayList<>();

	public void initialize() {
	}

	public void moved(EmotionEvent e) {
		events.add(e);
	}

	public void digOut(int value) {
	}
}
