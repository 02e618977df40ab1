/*
 * The test plays DalraTo's side. It listens on 15557, accepts the remote's command and media
 * connections, sends a six-line handshake, and then reads what the remote writes, answering OPEN
 * and POLL. Only handshakeSetsTheControls has an @Order, so it runs first; the others follow in an
 * unspecified order on the same connection. Almost every test begins with serve("") to drain what
 * earlier tests left unread, so the lines it then checks are only its own.
 */
package dalrato.communication;

import static dalrato.Harness.*;
import static org.junit.jupiter.api.Assertions.*;

import dalrato.event.EmotionEvent;

import java.awt.Color;
import java.awt.Container;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The remote control connected to the test, which plays DalraTo's side. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RemotePaneControlTest {
	static RemotePaneControl remote;

	static Socket command, media;

	static BufferedReader in;

	static PrintWriter out;

	static ServerSocket server;

	@BeforeAll
	static void connect() throws Exception {
		new File("dalratoControl.cfg").delete();
		// The remote is pointed at port 15557 through its package preference node, after any
		// dalratoControl.cfg from an earlier run is deleted.
		Preferences.userNodeForPackage(RemotePaneControl.class).put("port", "15557");
		server = new ServerSocket(15557);
		SwingUtilities.invokeAndWait(() -> remote = new RemotePaneControl());
		accept();
	}

	/** Presses Connect and answers the handshake. */
	static void accept() throws Exception {
		click(button(remote, "Connect"));
		command = server.accept();
		// The first accepted connection is used as the command connection and the second as the
		// media connection, so the remote must connect them in that order.
		media = server.accept();
		in = new BufferedReader(new InputStreamReader(command.getInputStream()));
		out = new PrintWriter(command.getOutputStream(), true);
		// The first handshake line is the music file name, followed by five booleans;
		// handshakeSetsTheControls checks which control each one sets.
		for (String line : new String[] { "song.wav", "false", "false", "true", "false", "true" })
			out.println(line);
	}

	static AbstractButton button(Container c, String text) {
		return (AbstractButton) find(c, b -> b instanceof AbstractButton && text.equals(((AbstractButton) b).getText()));
	}

	static void click(AbstractButton b) {
		SwingUtilities.invokeLater(b::doClick);
	}

	/** Reads what the remote sends until it is quiet, answering each OPEN and POLL with the line. */
	static List<String> serve(String answer) throws Exception {
		List<String> lines = new ArrayList<>();
		// A one-second silence counts as quiet, so every serve call lasts at least a second.
		command.setSoTimeout(1000);
		try {
			for (String l; (l = in.readLine()) != null;) {
				lines.add(l);
				if (l.equals("OPEN"))
					lines.add(in.readLine());
				if (l.equals("OPEN") || l.equals("POLL"))
					out.println(answer);
			}
		} catch (SocketTimeoutException e) {
		}
		// Lets the event thread apply what the answers caused before the caller asserts.
		sync();
		return lines;
	}

	/** Opens a music file with the ".." button and its chooser. */
	static List<String> openMusic(String path, String answer) throws Exception {
		serve("");
		click(remote.openBtn);
		choose(new File(path));
		return serve(answer);
	}

	@Test
	@Order(1)
	void handshakeSetsTheControls() throws Exception {
		serve("");
		assertEquals("song.wav", remote.musicTxt.getText());
		assertTrue(remote.joyChk.isSelected() && remote.faceChk.isSelected());
		assertFalse(remote.mouseChk.isSelected() || remote.tailChk.isSelected() || remote.startBtn.isSelected());
		assertTrue(remote.openBtn.isEnabled() && remote.faceChk.isEnabled() && remote.lastBtn.isEnabled()
				&& remote.logChk.isEnabled() && remote.loadSlideBt.isEnabled());
		// Start stays disabled until an OPEN is answered TRUE.
		assertFalse(remote.startBtn.isEnabled());
	}

	@Test
	void beforeConnectingNoControlThatSendsIsEnabled() throws Exception {
		// A remote that has never connected.
		RemotePaneControl[] fresh = new RemotePaneControl[1];
		SwingUtilities.invokeAndWait(() -> fresh[0] = new RemotePaneControl());
		for (AbstractButton b : new AbstractButton[] { fresh[0].logChk, fresh[0].loadSlideBt, fresh[0].quitSlideBtn,
				fresh[0].sendBtn })
			assertFalse(b.isEnabled(), b.getText());
		SwingUtilities.invokeAndWait(fresh[0]::dispose);
	}

	@Test
	void faceSendsItsTwoLines() throws Exception {
		serve("");
		click(remote.faceChk);
		List<String> sent = serve("");
		// The checkbox state is read after serve has waited for the event thread, so it is the
		// state the click produced.
		assertEquals(Arrays.asList("FACE", "" + remote.faceChk.isSelected()), sent);
	}

	@Test
	void openAnsweredTrueEnablesMusicStart() throws Exception {
		// The expected path is made absolute, so its form depends on the platform.
		assertEquals(Arrays.asList("OPEN", new File("/music/a.wav").getAbsolutePath()),
				openMusic("/music/a.wav", "TRUE"));
		assertTrue(remote.startBtn.isEnabled());
	}

	@Test
	void openAnsweredFalseShowsTheError() throws Exception {
		openMusic("/music/missing.wav", "FALSE");
		var dialog = dialogWith(JOptionPane.class);
		assertEquals("Error while opening file", dialog.getTitle());
		SwingUtilities.invokeAndWait(dialog::dispose);
	}

	@Test
	void getLastValueShowsThePollAnswer() throws Exception {
		serve("");
		click(button(remote, "Get Last Value"));
		assertEquals(Arrays.asList("POLL"), serve("1200,0.5,-0.25,2"));
		assertEquals("1200,0.5,-0.25,2", remote.lastTxt.getText());
	}

	@Test
	void afterDisconnectAndConnectAgainFreeCommandsAreSent() throws Exception {
		serve("");
		click(remote.disconnectBtn);
		assertEquals(Arrays.asList("EXIT"), serve(""));
		// Closing only the accepted sockets keeps the server socket open, so accept can take the
		// remote's new connections and send a fresh handshake.
		command.close();
		media.close();
		accept();
		serve("");
		click(button(remote, "Get Last Value"));
		assertEquals(Arrays.asList("POLL"), serve("1200,0.5,-0.25,2"));
	}

	@Test
	void playlistNextOpensTheNextTrack() throws Exception {
		serve("");
		DefaultListModel tracks = (DefaultListModel) remote.playListPnl.trackList.getModel();
		SwingUtilities.invokeLater(() -> {
			tracks.addElement("/music/one.wav");
			tracks.addElement("/music/two.wav");
			remote.playListPnl.trackList.setSelectedIndex(0);
		});
		// Selecting the first track alone makes the remote send OPEN with that track's path,
		// without any button being pressed.
		assertEquals(Arrays.asList("OPEN", "/music/one.wav"), serve("TRUE"));
		click(remote.playListPnl.nextBtn);
		// Only the first two lines are compared, because the remote may send more after the TRUE
		// answer.
		assertEquals(Arrays.asList("OPEN", "/music/two.wav"), serve("TRUE").subList(0, 2));
	}

	@Test
	void bystanderShowsTheEventItIsSent() throws Exception {
		// Port 4445 stands in for DalraTo's datagram side; the 10-second timeout makes receive
		// throw instead of hanging.
		try (DatagramSocket dalrato = new DatagramSocket(4445)) {
			dalrato.setSoTimeout(10000);
			click(button(remote, "Bystander"));
			// Nine bytes are enough for the four-byte PUSH request; a longer datagram would be cut
			// short.
			DatagramPacket p = new DatagramPacket(new byte[9], 9);
			dalrato.receive(p);
			assertEquals("PUSH", new String(p.getData(), 0, p.getLength()));
			// x 0.5 and y -0.5 are the coordinates that headColour samples below.
			byte[] event = new EmotionEvent(this, 2, 0, 0.5, -0.5, 0).getBytes();
			dalrato.send(new DatagramPacket(event, event.length, p.getSocketAddress()));
			await("the worm at the event", () -> Arrays.stream(Frame.getFrames())
					.anyMatch(f -> f instanceof Bystander && f.isShowing()
							&& Color.pink.equals(headColour(((Bystander) f).displayPnl, 0.5, -0.5))));
		}
	}
}
