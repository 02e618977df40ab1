/*
 * Locks and unlocks a whole component tree: setDisabled walks every descendant, records its
 * enabled flag in a map and disables it, and setEnabled restores each recorded flag and drops the
 * map. A non-null map marks the locked state, so extra calls of either method do nothing until the
 * other one runs.
 */
package dalrato;

import java.awt.Component;
import java.awt.Container;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.JPanel;

/**
 * A panel that locks all the components inside it and later gives each of them back the state
 * it had.
 */
public class DeActivatePanel extends JPanel {
	/** The states before setDisabled, null while the panel is not locked. */
	private Map states;

	/**
	 * Disables every component inside, nested ones too, and remembers which were enabled. While
	 * locked, a second call keeps the states remembered first.
	 */
	public void setDisabled() {
		if (states != null)
			return;
		states = new HashMap();
		disable(this);
	}

	private void disable(Container c) {
		Component[] children = c.getComponents();
		for (int i = 0; i < children.length; i++) {
			// The flag is recorded before the child is disabled, so a component that was already
			// disabled comes back disabled.
			states.put(children[i], Boolean.valueOf(children[i].isEnabled()));
			children[i].setEnabled(false);
			if (children[i] instanceof Container)
				disable((Container) children[i]);
		}
	}

	/**
	 * Gives back the states remembered by setDisabled.
	 */
	public void setEnabled() {
		if (states == null)
			return;
		Iterator i = states.entrySet().iterator();
		while (i.hasNext()) {
			Map.Entry e = (Map.Entry) i.next();
			((Component) e.getKey()).setEnabled(((Boolean) e.getValue()).booleanValue());
		}
		states = null;
	}
}
