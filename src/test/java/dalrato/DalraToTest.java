/*
 * Starts one DalraTo for the whole class through startDalraTo on port 15555 and drives it as a
 * remote control would: each test opens a Client with two TCP connections, sending commands and
 * reading answers on the first and media lines on the second. Other tests send UDP packets to port
 * 4445, dispatch mouse events to the display panel, or press keys with a Robot and wait with await
 * until the window reacts. All tests share the one running program, so each must leave it
 * answering.
 */
package dalrato;

import static dalrato.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import dalrato.event.EmotionEvent;
import dalrato.event.EmotionListener;

import java.awt.Color;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.media.Controller;
import javax.media.Player;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** DalraTo as its main starts it, driven over its TCP and UDP servers and its window. */
class DalraToTest {
	static final int PORT = 15555;

	/**
	 * Shared by every test; the program is started once, not per test.
	 */
	static DalraToController controller;

	@BeforeAll
	static void start() throws Exception {
		controller = startDalraTo(PORT, true);
	}

	/** A remote control's two connections: commands and answers, and media updates. */
	static class Client implements AutoCloseable {
		/**
		 * The order counts: the first connection carries commands and answers, the second the
		 * media lines such as AUDIO_TIME and END.
		 */
		Socket command = new Socket("localhost", PORT), media = new Socket("localhost", PORT);
		BufferedReader in = reader(command), mediaIn = reader(media);
		PrintWriter out = new PrintWriter(command.getOutputStream(), true);
		List<String> handshake = new ArrayList<>();

		Client() throws IOException {
			// The server greets with six lines, checked in handshakeTellsTheState.
			for (int i = 0; i < 6; i++)
				handshake.add(in.readLine());
		}

		static BufferedReader reader(Socket s) throws IOException {
			// A 10-second read timeout turns a missing answer into a failure instead of a hang.
			s.setSoTimeout(10000);
			return new BufferedReader(new InputStreamReader(s.getInputStream()));
		}

		void send(String... lines) {
			for (String l : lines)
				out.println(l);
		}

		String answer() throws IOException {
			return in.readLine();
		}

		/** The media lines before the given one. */
		List<String> mediaUntil(String last) throws IOException {
			List<String> lines = new ArrayList<>();
			// If the stream ends before the expected line, readLine gives null and equals throws.
			for (String l; !(l = mediaIn.readLine()).equals(last);)
				lines.add(l);
			return lines;
		}

		public void close() throws IOException {
			send("EXIT");
			command.close();
			media.close();
		}
	}

	/** Moves the mouse over the display panel; returns the position as the controller maps it. */
	static double[] move(int px, int py) throws Exception {
		var p = gui().displayPnl;
		// invokeAndWait returns only after the event thread has dispatched the move, so the
		// controller has seen it.
		SwingUtilities.invokeAndWait(() -> p.dispatchEvent(
				new MouseEvent(p, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, px, py, 0, false)));
		// The expected mapping puts the panel's edges at -1 and 1: on a panel 640 wide, px 160
		// gives 160/320 - 1 = -0.5.
		return new double[] { px / (p.getWidth() / 2.) - 1, py / (p.getHeight() / 2.) - 1 };
	}

	static File wav(int seconds) throws IOException {
		File f = new File("music" + seconds + ".wav").getAbsoluteFile();
		// 8 kHz, 8-bit signed mono, so 8000 bytes are one second of silence.
		AudioFormat format = new AudioFormat(8000, 8, 1, true, false);
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(new byte[8000 * seconds]), format,
				8000 * seconds), AudioFileFormat.Type.WAVE, f);
		return f;
	}

	@Test
	void handshakeTellsTheState() throws Exception {
		try (Client c = new Client()) {
			String music = controller.getMusic() == null ? "" : controller.getMusic().getName();
			assertEquals(Arrays.asList(music, "" + controller.isStarted(), "true", "false", "true", "true"),
					c.handshake);
		}
	}

	@Test
	void pollAnswersTheLastMouseEvent() throws Exception {
		try (Client c = new Client()) {
			// POLL answers time,x,y,trigger, so fields 1 and 2 are x and y.
			double[] xy = move(160, 120);
			c.send("POLL");
			String[] v = c.answer().split(",");
			assertEquals(xy[0], Double.parseDouble(v[1]));
			assertEquals(xy[1], Double.parseDouble(v[2]));
		}
	}

	@Test
	void musicOpensPlaysAndEnds() throws Exception {
		try (Client c = new Client()) {
			c.send("OPEN", wav(1).getPath());
			assertEquals("TRUE", c.answer());
			c.send("START");
			// AUDIO_TIME is the first media line after START; mediaUntil then reads time updates
			// until END.
			assertEquals("AUDIO_TIME", c.mediaIn.readLine());
			c.mediaUntil("END");
		}
	}

	@Test
	void musicStoppedSoonAfterItsStartEndsStoppedBeforeItsEnd() throws Exception {
		try (Client c = new Client()) {
			c.send("OPEN", wav(4).getPath());
			assertEquals("TRUE", c.answer());
			c.send("START");
			long end = System.currentTimeMillis() + 4000;
			assertEquals("AUDIO_TIME", c.mediaIn.readLine());
			c.send("STOP");
			Player player = controller.getPlaySound();
			// The player may stop a little after STOP, so the test waits for it to leave the
			// Started state.
			await("the player stopped", () -> player.getState() != Controller.Started);
			// Stopped at least a second before its end, so STOP, not the end of the music, halted
			// it.
			assertTrue(player.getMediaTime().getSeconds() < player.getDuration().getSeconds() - 1);
			try {
				// Until the music's natural end has passed, no END may arrive; the read timeout
				// shrinks toward that moment, and the timeout exception is the expected way out.
				while (System.currentTimeMillis() < end) {
					c.media.setSoTimeout((int) Math.max(1, end - System.currentTimeMillis()));
					assertNotEquals("END", c.mediaIn.readLine());
				}
			} catch (SocketTimeoutException e) {
			}
		}
	}

	/** The threads of java.util.Timers, which end once their timer is cancelled. */
	static long timers() {
		// Counts by thread name, so every live Timer- thread in the JVM counts, not just the
		// controller's.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	@Test
	void musicStartedTwiceSendsNoTimeAfterItsStop() throws Exception {
		try (Client c = new Client()) {
			c.send("OPEN", wav(4).getPath());
			assertEquals("TRUE", c.answer());
			long before = timers();
			// Two STARTs in a row; after STOP the Timer thread count must come back down, so
			// neither start leaves a timer running.
			c.send("START", "START");
			assertEquals("AUDIO_TIME", c.mediaIn.readLine());
			c.send("STOP");
			await("no time updates left", () -> timers() == before);
		}
	}

	@Test
	void logHoldsTheStartAndTheEventsUnderADatedName() throws Exception {
		try (Client c = new Client()) {
			c.send("OPEN", wav(1).getPath());
			assertEquals("TRUE", c.answer());
			List<String> before = Arrays.asList(new File(".").list());
			// Truncated to seconds because the file name holds no smaller unit.
			LocalDateTime from = LocalDateTime.now().withNano(0);
			c.send("LOG_ON", "START", "CENTER");
			c.mediaUntil("END");
			// POLL's answer is read only to know that LOG_OFF, sent before it on the same
			// connection, has been handled.
			c.send("LOG_OFF", "POLL");
			c.answer();
			File log = Arrays.stream(new File(".").listFiles())
					.filter(f -> f.getName().endsWith(".dalrato") && !before.contains(f.getName())).findFirst().get();
			LocalDateTime named = LocalDateTime.parse(log.getName().replace(".dalrato", ""),
					DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss"));
			assertFalse(named.isBefore(from) || named.isAfter(LocalDateTime.now()), log.getName());
			List<String> lines = Files.readAllLines(log.toPath());
			int marker = lines.indexOf("***  Music Start ***");
			assertTrue(marker > lines.indexOf("TIME,X-COORD,Y-COORD,TRIGGER"), lines.toString());
			// An event line: a time in ms, two coordinates that may be negative or in E notation,
			// and a trigger.
			assertTrue(lines.get(marker + 1).matches("\\d+(,-?[0-9.E-]+){2},\\d+"), lines.toString());
		}
	}

	@Test
	void blinkerAnswersItsMiddleCount() throws Exception {
		try (Client c = new Client()) {
			// The lamp period follows as its own line: 10 ms, so the middle lamp comes up soon.
			c.send("BLINK_START", "10");
			await("the middle lamp", () -> controller.getBlinker() != null && controller.getBlinker().getMiddleCount() > 0);
			c.send("BLINK_STOP");
			assertTrue(Integer.parseInt(c.answer()) > 0);
		}
	}

	@Test
	void slideAndLampCommandsWithNoShowOrLampsKeepTheServerAnswering() throws Exception {
		try (Client c = new Client()) {
			// Each command finds nothing to act on; SLIDE_START takes three argument lines, and
			// BLINK_STOP still answers with 0.
			c.send("CLEAR", "SLIDE_STOP", "SLIDE_START", "1", "0", "true", "BLINK_STOP");
			assertEquals("0", c.answer());
			c.send("POLL");
			assertEquals(DalraToController.getLastEvent().toString(), c.answer());
		}
	}

	@Test
	void clientGoneWithoutExitLeavesTheServerToTheNext() throws Exception {
		Client gone = new Client();
		// Linger 0 makes close send a reset, so the server sees the connection fail instead of
		// getting EXIT.
		gone.command.setSoLinger(true, 0);
		gone.command.close();
		gone.media.close();
		try (Client c = new Client()) {
			c.send("POLL");
			assertEquals(DalraToController.getLastEvent().toString(), c.answer());
		}
	}

	@Test
	void udpClientGetsEachEventAsNineBytes() throws Exception {
		try (DatagramSocket s = new DatagramSocket()) {
			s.send(new DatagramPacket("PUSH".getBytes(), 4, InetAddress.getLoopbackAddress(), 4445));
			DatagramPacket p = new DatagramPacket(new byte[20], 20);
			// Each round moves the mouse to a new position and waits up to 100 ms for a packet,
			// for at most 100 rounds.
			s.setSoTimeout(100);
			for (int i = 0;; i++)
				try {
					move(100 + i, 100);
					s.receive(p);
					break;
				} catch (SocketTimeoutException e) {
					assertTrue(i < 100, "no UDP event");
				}
			// Reads packets from earlier moves until 100 ms pass in silence, so the next receive
			// gets the move below.
			try {
				while (true)
					s.receive(p);
			} catch (SocketTimeoutException e) {
			}
			double[] xy = move(300, 50);
			s.receive(p);
			// The 20-byte buffer could hold more, so the length shows the packet is exactly 9
			// bytes.
			assertEquals(9, p.getLength());
			ByteBuffer b = ByteBuffer.wrap(p.getData());
			assertEquals((float) xy[0], b.getFloat());
			assertEquals((float) xy[1], b.getFloat());
			// EXIT unregisters this socket from the server.
			s.send(new DatagramPacket("EXIT".getBytes(), 4, InetAddress.getLoopbackAddress(), 4445));
		}
	}

	@Test
	void slideShowShowsEachSlideAndTheBlankThenEndsAnsweringOnlyTheOpen() throws Exception {
		try (Client c = new Client()) {
			File show = slideShow();
			// a NEXT at once after TRUE, as a quick click sends it, neither hangs nor adds a TRUE
			for (int i = 0; i < 150; i++) {
				c.send("SLIDE_OPEN", show.getPath());
				assertEquals("TRUE", c.answer());
				c.send("NEXT", "POLL");
				assertEquals(DalraToController.getLastEvent().toString(), c.answer());
			}
			c.send("NEXT", "PREV", "SLIDE_START", "0.2", "0", "false");
			// Three next_show lines are expected before SLIDE_END: one per slide and one for the
			// blank.
			assertEquals(3, c.mediaUntil("SLIDE_END").stream().filter("next_show"::equals).count());
			c.send("POLL");
			assertEquals(DalraToController.getLastEvent().toString(), c.answer());
		}
	}

	@Test
	void videoOpens() throws Exception {
		try (Client c = new Client()) {
			c.send("VIDEO_OPEN", new File(getClass().getResource("clip.avi").toURI()).getPath());
			assertEquals("TRUE", c.answer());
		}
	}

	@Test
	void preferencePutReachesTheDisplayPanel() throws Exception {
		// Preference listeners are notified on another thread, so the check waits until the put
		// has arrived.
		putAndWait("head", () -> PREFS.putInt("head", Color.blue.getRGB()));
		double[] xy = move(200, 150);
		assertEquals(Color.blue, headColour(gui().displayPnl, xy[0], xy[1]));
	}

	/** Chooses the file in the controller's chooser, opened by the popup's "replay". */
	static void replay(File log) throws Exception {
		for (MenuElement item : gui().popup.getSubElements())
			if (((JMenuItem) item).getActionCommand().equals("replay"))
				SwingUtilities.invokeLater(((JMenuItem) item)::doClick);
		choose(log.getAbsoluteFile());
	}

	@Test
	void replayPlaysTheLoggedEventsBack() throws Exception {
		File log = new File("replay.dalrato");
		// A log in the layout DalraTo writes: a title, the column header, the start marker, then
		// three events 50 ms apart.
		Files.writeString(log.toPath(), "DalraTo\n\nTIME,X-COORD,Y-COORD,TRIGGER\n\n***  Music Start ***\n"
				+ "0,0.5,-0.5,0\n50,-0.25,0.25,2\n100,0.125,0.75,66\n");
		List<EmotionEvent> got = new CopyOnWriteArrayList<>();
		EmotionListener l = got::add;
		controller.addEmotionListener(l);
		replay(log);
		await("the replayed events", () -> got.size() >= 3);
		// Removed before the checks so later tests do not feed this list.
		controller.removeEmotionListener(l);
		double[][] expected = { { 0.5, -0.5, 0 }, { -0.25, 0.25, 2 }, { 0.125, 0.75, 66 } };
		for (int i = 0; i < 3; i++)
			assertArrayEquals(expected[i],
					new double[] { got.get(i).getX(), got.get(i).getY(), got.get(i).getTrigger() });
	}

	@Test
	void replayOfAnUnreadableFileShowsTheError() throws Exception {
		replay(new File("missing.dalrato"));
		var dialog = dialogWith(JOptionPane.class);
		assertTrue(dialog.getTitle().contains("missing.dalrato"), dialog.getTitle());
		// Disposed so later tests find no dialog open.
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	/** Shift presses that reached DalraTo's frame; keys reach it only while it owns the focus. */
	static final AtomicInteger shifts = new AtomicInteger();

	/**
	 * Waits until a Shift reaches DalraTo's frame, then presses the key. The frame may be the focus
	 * owner before the window manager gives its new window the keys after full screen.
	 */
	static void press(Robot robot, int key) throws Exception {
		int seen = shifts.get();
		// Shift is pressed again and again until the listener counts one; only then is the frame
		// known to receive keys.
		await("the keys reaching DalraTo's frame", () -> {
			robot.keyPress(KeyEvent.VK_SHIFT);
			robot.keyRelease(KeyEvent.VK_SHIFT);
			return shifts.get() > seen;
		});
		robot.keyPress(key);
		robot.keyRelease(key);
	}

	/** Presses F11 and waits until full screen has been toggled. */
	static void f11(Robot robot) throws Exception {
		boolean full = gui().isUndecorated();
		press(robot, KeyEvent.VK_F11);
		await("full screen toggled", () -> gui().isUndecorated() != full);
	}

	/** Presses F1 and closes the Help that it opens once Help has the focus. */
	static void f1OpensHelp(Robot robot) throws Exception {
		press(robot, KeyEvent.VK_F1);
		await("Help", () -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof Help && w.isFocused()));
		for (Window w : Window.getWindows())
			if (w instanceof Help)
				SwingUtilities.invokeAndWait(w::dispose);
	}

	@Test
	void functionKeysStillWorkAfterFullScreenAndThePopup() throws Exception {
		Robot robot = new Robot();
		gui().addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_SHIFT)
					shifts.incrementAndGet();
			}
		});
		// Done twice, so full screen is switched on and back off, with Help opened and closed each
		// time.
		for (int i = 0; i < 2; i++) {
			f11(robot);
			f1OpensHelp(robot);
		}
		// Help's window may still cover the plane for a moment after its dispose, so the mouse is
		// moved until a move reaches the plane, as the keys are pressed until a Shift arrives.
		AtomicInteger moves = new AtomicInteger();
		gui().displayPnl.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				moves.incrementAndGet();
			}
		});
		Point p = gui().displayPnl.getLocationOnScreen();
		int[] step = { 0 };
		await("the mouse reaching DalraTo's plane", () -> {
			// Shifting x by one pixel each time keeps every robot move a real motion that produces
			// a mouse event.
			robot.mouseMove(p.x + 50 + step[0]++ % 2, p.y + 50);
			return moves.get() > 0;
		});
		robot.mousePress(InputEvent.BUTTON3_DOWN_MASK);
		robot.mouseRelease(InputEvent.BUTTON3_DOWN_MASK);
		await("the popup", gui().popup::isShowing);
		press(robot, KeyEvent.VK_ESCAPE);
		await("the popup closed", () -> !gui().popup.isShowing());
		// This F1 shows that the keys still reach the frame after the popup has closed.
		f1OpensHelp(robot);
	}
}
