/*
 * Callback for each new position; moved receives the event.
 */
package dalrato.event;

import java.util.EventListener;

/**
 * Gets every EmotionEvent that the DalraToController produces.
 */
public interface EmotionListener extends EventListener {
	public void moved(EmotionEvent e);
}
