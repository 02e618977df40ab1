package dalrato.communication;

import static dalrato.Harness.*;
import static dalrato.communication.RemotePaneControlTest.click;
import static org.junit.jupiter.api.Assertions.*;

import dalrato.DalraToController;

import java.io.File;
import java.util.prefs.Preferences;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The remote control connected to DalraTo, both as their mains start them. */
class RemoteSlideShowTest {
	static RemotePaneControl remote;

	@Test
	void afterTheShowEndsTheSlideCommandsWaitForTheNextLoad() throws Exception {
		startDalraTo(15559, true);
		new File("dalratoControl.cfg").delete();
		Preferences.userNodeForPackage(RemotePaneControl.class).put("port", "15559");
		SwingUtilities.invokeAndWait(() -> remote = new RemotePaneControl());
		click(RemotePaneControlTest.button(remote, "Connect"));
		sync();
		click(remote.loadSlideBt);
		choose(slideShow());
		await("the slides loaded", remote.slideStartBtn::isEnabled);
		SwingUtilities.invokeAndWait(() -> {
			remote.presentTxt.setText("0.2");
			remote.PauseTxt.setText("0");
		});
		click(remote.slideStartBtn);
		sync();
		await("SLIDE_END", () -> !remote.slideStopBtn.isEnabled());
		assertFalse(remote.nextBtn.isEnabled() || remote.prevBtn.isEnabled() || remote.slideStartBtn.isEnabled());
		click(remote.nextBtn);
		click(remote.lastBtn);
		await("the POLL answer", () -> remote.lastTxt.getText().equals(DalraToController.getLastEvent().toString()));
	}
}
