/*
 * Shared helpers for the tests. startDalraTo wipes the user-root preferences, stores a port and
 * the input choice, and constructs DalraTo; it then takes the controller from the GUI's exit menu
 * item. The other helpers poll a condition, flush the Swing event queue, wait until a preference
 * change has been dispatched, paint the display panel off screen to sample one pixel, and walk
 * container trees to find dialogs and components. dialogWith and choose are called from the test
 * thread while the application's event thread shows the dialog, and choose relies on dialogWith
 * blocking until the chooser's dialog has the focus.
 */
package dalrato;

import static org.junit.jupiter.api.Assertions.fail;

import dalrato.display.DisplayPnl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

/** What the tests share: starting DalraTo, waiting, and looking at windows. */
public class Harness {
	/**
	 * clear in startDalraTo empties this node, so keys that an earlier started DalraTo stored here
	 * are gone before the next start.
	 */
	public static final Preferences PREFS = Preferences.userRoot();

	/** Starts DalraTo as its main does, with fresh preferences; returns its controller. */
	public static DalraToController startDalraTo(int port, boolean mouse) throws Exception {
		PREFS.clear();
		PREFS.putInt("port", port);
		PREFS.putBoolean("mouse", mouse);
		// joy is always the opposite of mouse, so exactly one input is chosen.
		PREFS.putBoolean("joy", !mouse);
		new DalraTo();
		// The controller is taken to be the first action listener of the exit menu item; the cast
		// throws if some other listener comes first.
		return (DalraToController) gui().exitMnu.getActionListeners()[0];
	}

	public static DalraToGUI gui() {
		// getFrames lists every frame the application has created, not only visible ones; if
		// several DalraToGUIs exist, the first one listed wins.
		for (Frame f : Frame.getFrames())
			if (f instanceof DalraToGUI)
				return (DalraToGUI) f;
		throw new IllegalStateException("no DalraToGUI");
	}

	/** Waits until the Swing event thread has run what was queued before. */
	public static void sync() throws Exception {
		// The empty task is only a marker: invokeAndWait returns once every event queued before it
		// has been handled.
		SwingUtilities.invokeAndWait(() -> {
		});
	}

	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each sleep, so a condition that is already true returns
		// at once; otherwise it polls every 20 ms and fails the test after 10 seconds.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
	}

	/** Runs the put and returns once every preference listener registered before has seen it. */
	public static void putAndWait(String key, Runnable put) throws InterruptedException {
		CountDownLatch seen = new CountDownLatch(1);
		PreferenceChangeListener l = e -> {
			if (e.getKey().equals(key))
				seen.countDown();
		};
		// The listener is added before the put, so the event can't slip by unseen; listeners
		// registered earlier get the same event before this one does.
		PREFS.addPreferenceChangeListener(l);
		put.run();
		if (!seen.await(10, TimeUnit.SECONDS))
			fail("preference " + key + " not dispatched");
		PREFS.removePreferenceChangeListener(l);
	}

	/** The colour inside the worm's head (clear of eyes and mouth) for an event at x, y. */
	public static Color headColour(DisplayPnl p, double x, double y) {
		BufferedImage img = new BufferedImage(p.getWidth(), p.getHeight(), BufferedImage.TYPE_INT_RGB);
		// Painting into an image lets the pixel be read whether or not the panel is on screen; a
		// panel with zero width or height makes the BufferedImage constructor throw.
		p.paintComponent(img.createGraphics());
		// Maps -1..1 to the span 18..size-18; for example, with a width of 436 and x = 0.5, px =
		// 1.5 * 400 / 2 + 18 = 318.
		int px = (int) Math.round((x + 1) * (p.getWidth() - 36) / 2 + 18);
		int py = (int) Math.round((y + 1) * (p.getHeight() - 36) / 2 + 18);
		// The sample is taken 14 px left of and 2 px below the mapped point.
		return new Color(img.getRGB(px - 14, py + 2));
	}

	/**
	 * Waits for a dialog that holds a component of the given type and has the focus, as a user sees
	 * it before closing it: one closed sooner can leave its owner focused with no focus owner.
	 */
	public static JDialog dialogWith(Class<?> type) throws InterruptedException {
		JDialog[] found = new JDialog[1];
		await("a dialog with " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isFocused() && find((Container) w, type::isInstance) != null)
					found[0] = (JDialog) w;
			return found[0] != null;
		});
		return found[0];
	}

	/** Chooses the file in the file chooser dialog that is about to show. */
	public static void choose(File file) throws InterruptedException {
		JFileChooser fc = (JFileChooser) find(dialogWith(JFileChooser.class), JFileChooser.class::isInstance);
		// Selecting and approving run on the event thread, after dialogWith has confirmed that the
		// chooser's dialog has the focus.
		SwingUtilities.invokeLater(() -> {
			fc.setSelectedFile(file);
			fc.approveSelection();
		});
	}

	/** A show of two slides, a and b. */
	public static File slideShow() throws IOException {
		File dir = new File("slides").getAbsoluteFile();
		dir.mkdirs();
		for (String name : new String[] { "a", "b" })
			ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", new File(dir, name + ".png"));
		File show = new File(dir, "show.txt");
		// The show file holds the image format, the slide count, the slide directory ending in a
		// separator, then one slide name per line without its extension.
		Files.writeString(show.toPath(), "png\n2\n" + dir + File.separator + "\na\nb\n");
		return show;
	}

	/** The first component inside c that matches. */
	public static Component find(Container c, Predicate<Component> matches) {
		for (Component child : c.getComponents()) {
			// Depth first: a child is tested before its descendants, and an earlier sibling's
			// whole subtree before the next sibling.
			Component found = matches.test(child) ? child
					: child instanceof Container ? find((Container) child, matches) : null;
			if (found != null)
				return found;
		}
		return null;
	}
}
