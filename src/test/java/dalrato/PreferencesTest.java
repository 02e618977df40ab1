/*
 * Starts DalraTo once, with joystick input read from joystick.txt, on a port that is already
 * bound, and then checks how stored preferences and joystick lines reach the controller. A test
 * moves the joystick by appending a line to the file, and uses putAndWait so that DalraTo's
 * listeners have seen a preference before the test relies on it. The tests share the running
 * application and the controller's static last event, so each one waits for a value that only its
 * own input produces.
 */
package dalrato;

import static dalrato.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import dalrato.communication.RecordingConverter;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DalraTo started with the joystick as input; preferences put as the Options dialog does. */
class PreferencesTest {
	static File device = new File("joystick.txt");

	static DalraToController controller;

	/** Started on a port that is taken, the server tells so and takes the next one. */
	@BeforeAll
	static void start() throws Exception {
		// The file is emptied so lines left by a previous run are not replayed as events.
		Files.writeString(device.toPath(), "");
		System.setProperty("joystick.device", device.getPath());
		try (ServerSocket taken = new ServerSocket(15556)) {
			new Thread(() -> {
				try {
					// The thread blocks until the port message dialog has the focus, then disposes
					// it on the event thread so startup is not left waiting on it.
					SwingUtilities.invokeLater(dialogWith(JOptionPane.class)::dispose);
				} catch (InterruptedException e) {
				}
			}).start();
			controller = startDalraTo(15556, false);
		}
	}

	@Test
	void serverTakesThePortAfterATakenOne() throws Exception {
		// 15557 is the port after the taken 15556; the test opens two connections, a command one
		// and a media one.
		try (Socket command = new Socket("localhost", 15557); Socket media = new Socket("localhost", 15557)) {
			// The fourth line the server sends on the command connection must read true.
			assertEquals("true", DalraToTest.Client.reader(command).lines().skip(3).findFirst().get());
		}
	}

	static void joystick(String line) throws IOException {
		Files.writeString(device.toPath(), line + "\n", StandardOpenOption.APPEND);
	}

	static void awaitX(double x) throws InterruptedException {
		// Compared within 1e-9 because the expected value is a computed double.
		await("x = " + x, () -> Math.abs(DalraToController.getLastEvent().getX() - x) < 1e-9);
	}

	@Test
	void joystickFromTheStartFollowsTheCurveAndAStoredThreshold() throws Exception {
		joystick("0.5 -0.5 0");
		await("the joystick's event", () -> DalraToController.getLastEvent().getX() > 0.3
				&& DalraToController.getLastEvent().getY() < -0.3);
		putAndWait("percentage", () -> PREFS.putInt("percentage", 50));
		joystick("-0.5 0.5 0");
		// Worked number: 0.5 - 0.5^5 = 0.46875, so the expected x is -(0.5 - 0.46875) / (1 -
		// 0.46875) = -0.03125 / 0.53125 ≈ -0.0588.
		awaitX(-(0.5 - (0.5 - Math.pow(0.5, 5))) / (1 - (0.5 - Math.pow(0.5, 5))));
	}

	@Test
	void faceAndTailPreferencesReachTheController() throws Exception {
		putAndWait("face", () -> PREFS.putBoolean("face", false));
		putAndWait("tail", () -> PREFS.putBoolean("tail", false));
		assertFalse(controller.isFace());
		assertFalse(controller.isTail());
		assertFalse(gui().displayPnl.isPaintTail());
	}

	@Test
	void converterNamedInThePreferencesGetsTheEvents() throws Exception {
		// The converter is named by its simple class name; its events list is static, so it fills
		// whatever instance DalraTo creates.
		putAndWait("libName", () -> PREFS.put("libName", "RecordingConverter"));
		joystick("0.9 0.25 0");
		await("the converter's event", () -> RecordingConverter.events.stream().anyMatch(e -> e.getX() > 0.8));
	}
}
