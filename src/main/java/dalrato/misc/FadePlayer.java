/*
 * Runs as its own thread: lowers the player's gain in 20 equal steps over the given seconds, then
 * stops the player and restores the level it had.
 */
package dalrato.misc;

import javax.media.GainControl;
import javax.media.Player;

/**
 * Fades a player out to silence, stops it, and sets its level back for the next start.
 */
public class FadePlayer extends Thread {
	private static final int STEPS = 20;

	private Player player;

	private int seconds;

	public FadePlayer(Player player, int seconds) {
		this.player = player;
		this.seconds = seconds;
	}

	public void run() {
		GainControl gain = player.getGainControl();
		float level = 0;
		if (gain != null) {
			level = gain.getLevel();
			try {
				for (int i = STEPS - 1; i >= 0; i--) {
					// For 2 seconds, each step sleeps 100 ms; after the last step the level is 0.
					Thread.sleep(seconds * 1000L / STEPS);
					gain.setLevel(level * i / STEPS);
				}
			} catch (InterruptedException ex) {
			}
		}
		// The player is stopped even if it has no gain control or the fade is interrupted.
		player.stop();
		if (gain != null)
			gain.setLevel(level);
	}
}
