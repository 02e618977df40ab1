/*
 * Starts a real DalraTo on 15559 with mouse input and connects a remote to it. The tests then
 * drive the slide show controls and free-text commands through the remote's buttons.
 * lastValueAnswered checks that DalraTo still answers a POLL after each sequence, by matching the
 * remote's text against the controller's last event. The tests share one DalraTo and one remote,
 * and their order is not fixed.
 */
package dalrato.communication;

import static dalrato.Harness.*;
import static dalrato.communication.RemotePaneControlTest.click;
import static org.junit.jupiter.api.Assertions.*;

import dalrato.DalraToController;

import java.io.File;
import java.util.Arrays;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The remote control connected to DalraTo, both as their mains start them. */
class RemoteSlideShowTest {
	static RemotePaneControl remote;

	@BeforeAll
	static void connect() throws Exception {
		startDalraTo(15559, true);
		new File("dalratoControl.cfg").delete();
		Preferences.userNodeForPackage(RemotePaneControl.class).put("port", "15559");
		SwingUtilities.invokeAndWait(() -> remote = new RemotePaneControl());
		click(RemotePaneControlTest.button(remote, "Connect"));
		// sync only flushes the event thread and does not wait for the handshake;
		// lastValueAnswered waits for the answer instead.
		sync();
	}

	/** Waits until "Get Last Value" shows DalraTo's last event. */
	static void lastValueAnswered() throws Exception {
		click(remote.lastBtn);
		// The condition holds once the remote's text equals the string of the controller's last
		// event.
		await("the POLL answer", () -> remote.lastTxt.getText().equals(DalraToController.getLastEvent().toString()));
	}

	@Test
	void afterTheShowEndsTheSlideCommandsWaitForTheNextLoad() throws Exception {
		click(remote.loadSlideBt);
		choose(slideShow());
		await("the slides loaded", remote.slideStartBtn::isEnabled);
		SwingUtilities.invokeAndWait(() -> {
			// A presentation time of 0.2 and a pause of 0 let the two-slide show end quickly.
			remote.presentTxt.setText("0.2");
			remote.PauseTxt.setText("0");
		});
		click(remote.slideStartBtn);
		sync();
		// Stop turning disabled is the sign that the remote has seen the show end.
		await("SLIDE_END", () -> !remote.slideStopBtn.isEnabled());
		assertFalse(remote.nextBtn.isEnabled() || remote.prevBtn.isEnabled() || remote.slideStartBtn.isEnabled());
		// Next is pressed while disabled; DalraTo must still answer afterwards.
		click(remote.nextBtn);
		lastValueAnswered();
	}

	@Test
	void freeCommandStopBeforeAnyStartLeavesDalraToAnswering() throws Exception {
		for (String command : new String[] { "STOP", "VIDEO_STOP" }) {
			SwingUtilities.invokeAndWait(() -> remote.commandTxt.setText(command));
			click(remote.sendBtn);
		}
		lastValueAnswered();
	}

	/** Whether the remote's thread listens on the media connection. */
	static boolean listening() {
		// True if any thread has a frame of a run method declared in RemotePaneControl on its
		// stack.
		return Thread.getAllStackTraces().values().stream().anyMatch(s -> Arrays.stream(s).anyMatch(
				f -> f.getClassName().equals(RemotePaneControl.class.getName()) && f.getMethodName().equals("run")));
	}

	@Test
	void disconnectEndsTheMediaListenerAndConnectStartsItAgain() throws Exception {
		click(remote.disconnectBtn);
		// The listener thread ends asynchronously after the disconnect, so the test polls for it
		// rather than checking once.
		await("the media listener ended", () -> !listening());
		click(RemotePaneControlTest.button(remote, "Connect"));
		sync();
		lastValueAnswered();
		await("the media listener", RemoteSlideShowTest::listening);
	}
}
