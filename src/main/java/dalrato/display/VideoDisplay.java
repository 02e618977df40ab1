/*
 * Plays a media file with the Java Media Framework inside a Swing panel. openFile() creates a
 * Player and starts realizing it. controllerUpdate() then prefetches it, and when prefetch
 * completes it adds the player's visual component in the centre, after which start() plays it.
 * stop() removes that component, then stops and closes the player.
 */
package dalrato.display;

import java.awt.BorderLayout;
import java.awt.Component;
import java.net.URL;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.Manager;
import javax.media.Player;
import javax.media.PrefetchCompleteEvent;
import javax.media.RealizeCompleteEvent;
import javax.media.Time;
import javax.swing.JPanel;

public class VideoDisplay extends JPanel implements ControllerListener {
	Player player;
	Component visual;

	public VideoDisplay() {
		this.player = null;
		this.visual = null;
		setLayout(new BorderLayout());
		Manager.setHint(Manager.LIGHTWEIGHT_RENDERER, Boolean.TRUE);
		Manager.setHint(Manager.PLUGIN_PLAYER, Boolean.TRUE);
		Manager.setHint(Manager.CACHING, Boolean.TRUE);
	}

	/**
	 * Attaches only to the current player, so it has no effect before openFile() succeeds and must
	 * be repeated for each new file.
	 */
	public void addControllerListener(ControllerListener c) {
		if (this.player != null) {
			this.player.addControllerListener(c);
		}
	}

	public void controllerUpdate(ControllerEvent ce) {
		if (ce instanceof RealizeCompleteEvent) {
			this.player.prefetch();
		} else if (ce instanceof PrefetchCompleteEvent) {
			// Keeps a repeated prefetch completion from adding the component twice.
			if (this.visual != null) {
				return;
			}
			this.visual = this.player.getVisualComponent();
			if (this.visual != null) {
				add(this.visual, BorderLayout.CENTER);
			}
			validate();
		}
	}

	public Time getDuration() {
		return this.player.getDuration();
	}

	public Time getMediaTime() {
		return this.player.getMediaTime();
	}

	public boolean openFile(String fileName) {
		Manager.setHint(Manager.PLUGIN_PLAYER, Boolean.FALSE);
		Manager.setHint(Manager.PLUGIN_PLAYER, Boolean.TRUE);
		try {
			// On failure the previous player, if any, stays in place and gets no new listener.
			this.player = Manager.createPlayer(new URL("file:" + fileName));
		} catch (Exception ex) {
			return false;
		}
		this.player.addControllerListener(this);
		this.player.realize();
		return true;
	}

	public void removeControllerListener(ControllerListener c) {
		if (this.player != null) {
			this.player.removeControllerListener(c);
		}
	}

	public void start() {
		this.player.start();
	}

	public void stop() {
		if (this.visual != null) {
			remove(this.visual);
			this.visual = null;
		}
		invalidate();
		if (this.player != null) {
			this.player.stop();
			this.player.close();
		}
	}
}
