/*
 * Describes an A/D converter plug-in that receives every EmotionEvent as a listener and writes
 * trigger values to its digital port.
 */
package dalrato.communication;

import dalrato.event.EmotionListener;

/**
 * An analog/digital converter: it gets every EmotionEvent for its analog outputs, and the
 * trigger byte for its digital port. The DalraToController loads the class in this package that
 * the preference libName names.
 */
public interface ADConverter extends EmotionListener {
	public void initialize();

	public void digOut(int value);
}
