/*
 * Accepts one remote client at a time over TCP and turns its line-based text commands into
 * ActionEvents for registered listeners or into direct calls on the DalraToController. run()
 * accepts two sockets in order, the first for commands and replies and the second for media
 * updates, and hands both to listen(). listen() sends a six-line state greeting and then loops
 * over incoming lines until EXIT or end of stream, reading any argument lines right after their
 * command. Later replies come from actionPerformed and controllerUpdate, which write on the
 * streams listen() opened, while a Timer pushes play time on the media connection once per second.
 */
package dalrato.communication;

import dalrato.DalraToController;
import dalrato.display.ImageDisplay;
import dalrato.misc.Blinker;
import dalrato.misc.Tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.PrefetchCompleteEvent;
import javax.media.ResourceUnavailableEvent;
import javax.media.Time;
import javax.swing.JOptionPane;

/**
 * The RemoteServer is the connection between a remote client and the DalraToController. A client opens two connections:
 * the first one is used for commands and answers, the second one for audio/video-updates.
 * 
 */
public class RemoteServer extends Thread implements ControllerListener, ActionListener {
	
	/** Holds all registered ActionListeners */
	private Vector actionListeners = new Vector();

	/** command connection and media connection (audio and video) */
	private Socket clientSocket = null, mediaSocket = null;

	/** The controller to send events to */
	private DalraToController control;

	/**
	 * Checked before each new client is accepted; once it is true, run() closes the server socket.
	 */
	private boolean end;

	/**
	 * Readers for the command and media connections, opened again by listen() for each client.
	 */
	private BufferedReader in, mediaIn;

	/**
	 * Writer on the media connection for END, AUDIO_TIME and VIDEO_TIME updates and forwarded
	 * action commands; it stays null until the first client connects.
	 */
	private PrintWriter mediaOut;

	private ServerSocket serverSocket;

	/** The output stream */
	private PrintWriter out;

	/** the port read from the preferences, incremented after the server socket was opened */
	private int port;

	/** The Preferences object holding the port */
	private static Preferences prefs = Preferences.userRoot();

	/**
	 * Sends time updates once per second; it is replaced on START and VIDEO_START and cancelled on
	 * STOP, VIDEO_STOP and end of media.
	 */
	private Timer timer;

	/** Constructs a new RemoteServer */
	public RemoteServer(DalraToController control) {
		this.control = control;

		// Starts at the stored port, or 5555 if none is stored, and tries each following port
		// until a ServerSocket binds; e.g. with 5555 busy the socket binds 5556.
		port = prefs.getInt("port", 5555);

		while (serverSocket == null)
			try {
				serverSocket = new ServerSocket(port);
			} catch (IOException e) {
				Tools.error(null, "Port " + port + " already in use. I'll try the next one...",
						"Port  " + port + " already used", JOptionPane.INFORMATION_MESSAGE);
				port += 1;
			}
		// After binding, port holds one past the bound port, so with 5556 bound getPort() returns
		// 5557.
		port += 1;
	}

	/**
	 * Handles the action of an ActionListener. "SLIDES_LOADED" is answered with "TRUE" on the command connection,
	 * everything else is passed on as its command on the media connection.
	 * 
	 * @param e
	 *            ActionEvent
	 */
	public void actionPerformed(ActionEvent e) {
		// Both branches write to streams opened by listen(), so this expects a client to be
		// connected.
		String command = e.getActionCommand();

		if (command.equals("SLIDES_LOADED")) {
			out.println("TRUE");
			out.flush();
		} else {
			mediaOut.println(command);
			mediaOut.flush();
		}
	}

	/** Adds an ActionListener to the RemoteServer's ActionListener-list */
	public void addActionListener(ActionListener listener) {
		actionListeners.add(listener);
	}

	public void controllerUpdate(ControllerEvent event) {
		// Events that arrive before the first client has connected are dropped.
		if (mediaOut == null || out == null)
			return;

		if (event instanceof EndOfMediaEvent) {
			// tell the client that the media has ended
			mediaOut.println("END");
			mediaOut.flush();
			// Cancel the timer so we won't send the time info anymore
			if (timer != null)
				timer.cancel();
		} else if (event instanceof PrefetchCompleteEvent) {
			// PrefetchCompleteEvent answers TRUE and ResourceUnavailableEvent answers FALSE on the
			// command connection; the flush below runs for every event that passed the null check.
			out.println("TRUE");
		} else if (event instanceof ResourceUnavailableEvent) {
			out.println("FALSE");
		}
		out.flush();
	}

	public int getPort() {
		return port;
	}

	/** Connects with the client and handles incoming commands from it until the client sends "EXIT". */
	private synchronized void listen() throws IOException {
		out = new PrintWriter(clientSocket.getOutputStream());
		in = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));

		mediaOut = new PrintWriter(mediaSocket.getOutputStream());
		mediaIn = new BufferedReader(new InputStreamReader(mediaSocket.getInputStream()));

		String inputLine;

		// send the current state to the client
		// so that the client can update accordingly
		// check for null, for getMusic may return null if no file is chosen yet
		File file = control.getMusic();
		// The greeting is six lines in fixed order: music file name (empty if none), then the
		// started, mouse, joy, tail and face flags, so the client sees them before any command
		// reply.
		out.println((file != null ? file.getName() : ""));
		out.println(control.isStarted());
		out.println(control.isMouse());
		out.println(control.isJoy());
		out.println(control.isTail());
		out.println(control.isFace());

		out.flush();

		// handle all information coming in from the client
		while ((inputLine = in.readLine()) != null) {
			// EXIT ends only this session; run() then closes both sockets and waits for the next
			// client.
			if (inputLine.equals("EXIT")) {
				break;
			}
			System.out.println(inputLine);

			if (out == null)
				continue;

			try {

				if (inputLine.equals("MOUSE")) {
					performAction("mouse");
					continue;
				}

				if (inputLine.equals("JOY")) {
					performAction("joy");
					continue;
				}

				/* Tail-/Face-/Worm-commands are followed by a line
				    * containing true or false.
				    */
				if (inputLine.equals("TAIL")) {
					// Only the exact text true switches the feature on; any other value switches
					// it off.
					String value = in.readLine();
					performAction(value.equals("true") ? "tail_on" : "tail_off");
					continue;
				}
				if (inputLine.equals("FACE")) {
					String value = in.readLine();
					performAction(value.equals("true") ? "face_on" : "face_off");
					continue;
				}

				if (inputLine.equals("WORM")) {
					String value = in.readLine();
					performAction(value.equals("true") ? "worm_on" : "worm_off");
					continue;
				}

				if (inputLine.equals("FULLSCREEN")) {
					performAction("fullscreen");
					continue;
				}

				if (inputLine.equals("LOG_ON")) {
					log(true);
					continue;
				}
				if (inputLine.equals("LOG_OFF")) {
					log(false);
					continue;
				}

				if (inputLine.equals("OPEN")) {
					String value = in.readLine();
					// new File never returns null, so the check always passes and the path is
					// handed on without testing that it exists.
					File f = new File(value);

					if (f != null) {
						control.setMusic(f);
						performAction("remote_open");
						// there is no answer sent back here
					}
					continue;
				}

				if (inputLine.equals("START")) {
					performAction("remote_start");
					if (timer != null)
						timer.cancel();
					// Each START replaces the earlier timer, so only one time feed runs at once.
					timer = new Timer();
					TimerTask task = new TimerTask() {
						public void run() {
							Time time = control.getPlaySound().getMediaTime();
							Time duration = control.getPlaySound().getDuration();

							// Sends the remaining time as minutes and whole seconds; e.g. duration
							// 200.5 s and media time 75 s give 125.5, then min 2 and sec 5, sent
							// as AUDIO_TIME, 2, 5.
							double sec = duration.getSeconds() - time.getSeconds();
							int min = ((int) sec) / 60;
							sec = ((int) sec) % 60;

							mediaOut.println("AUDIO_TIME");
							mediaOut.println(min);
							mediaOut.println((int) sec);
							mediaOut.flush();

						}
					};
					// The first update is sent at once, then one every 1000 ms.
					timer.schedule(task, 0, 1000);
					continue;
				}

				if (inputLine.equals("VIDEO_OPEN")) {
					String value = in.readLine();
					File f = new File(value);

					if (f != null) {
						control.setVideo(f);
						performAction("video_open");
						// there is no answer sent back here
					}
					continue;
				}

				if (inputLine.equals("STOP")) {
					performAction("remote_stop");
					if (timer != null)
						timer.cancel();
					continue;
				}

				if (inputLine.equals("VIDEO_START")) {
					performAction("video_start");
					if (timer != null)
						timer.cancel();
					timer = new Timer();
					TimerTask task = new TimerTask() {
						public void run() {
							Time time = control.getVideoDisplay().getMediaTime();
							Time duration = control.getVideoDisplay().getDuration();

							double sec = 0.0;

							// send the remaining time once the duration is known,
							// otherwise the elapsed time
							if (duration.getSeconds() > 1)
								sec = duration.getSeconds() - time.getSeconds();
							else
								sec = time.getSeconds();

							// Truncation to whole seconds happens before the split; e.g. 61.9 s
							// gives min 1 and sec 1.
							int min = ((int) sec) / 60;
							sec = ((int) sec) % 60;

							mediaOut.println("VIDEO_TIME");
							mediaOut.println(min);
							mediaOut.println((int) sec);

							mediaOut.flush();
						}
					};
					timer.schedule(task, 0, 1000);
					continue;
				}

				if (inputLine.equals("VIDEO_STOP")) {
					performAction("video_stop");
					if (timer != null)
						timer.cancel();
					continue;
				}

				if (inputLine.equals("NEXT")) {
					performAction("next");
					continue;
				}

				if (inputLine.equals("PREV")) {
					performAction("prev");
					continue;
				}

				if (inputLine.equals("SLIDE_OFF")) {
					performAction("slide_off");
					continue;
				}

				if (inputLine.equals("SLIDE_OPEN")) {
					String value = in.readLine();
					File f = new File(value);

					if (f != null) {
						control.setSlides(f);

						// we need to notify the client that he may proceed
						// but we can't do it here, because we have to wait until the pictures really are loaded.
						// Thus we implemented a custom action just for the slide-loading-process
						performAction("slide_load");
					}
					continue;
				}

				if (inputLine.equals("CLEAR")) {
					control.clear();
					continue;
				}

				if (inputLine.equals("GET_TIME")) {
					// Answers with the sound player's stop time in seconds as a decimal number.
					out.println(control.getPlaySound().getStopTime().getSeconds());
					out.flush();
					continue;
				}

				if (inputLine.equals("CENTER")) {
					performAction("center");
					continue;
				}

				if (inputLine.equals("SLIDE_START")) {
					// we'll receive 3 more lines before the slide display is started:
					// period
					// pause
					// center
					String value = in.readLine();
					ImageDisplay id = control.getImageDisplay();
					if (id == null) {
						// no show is loaded: its pause and center lines are read and dropped
						in.readLine();
						in.readLine();
						continue;
					}
					try {
						// Period and pause arrive in seconds and are stored as rounded
						// milliseconds; e.g. 2.5 becomes 2500 and 0.0004 becomes 0.
						int period = (int) Math.round(Double.parseDouble(value) * 1000);
						id.setPeriod(period);
						value = in.readLine();
						id.setPause((int) Math.round(Double.parseDouble(value) * 1000));
						value = in.readLine();
						// Boolean.valueOf gives true only for the text true, ignoring case;
						// anything else is false.
						boolean b = Boolean.valueOf(value).booleanValue();
						id.setCenter(b);
					} catch (NumberFormatException ex) {
						Tools.error(null, "No valid input for display duration!",
								"display duration", JOptionPane.ERROR_MESSAGE);
						// A bad number shows an error and skips the slide_start dispatch.
						continue;
					}

					performAction("slide_start");
					continue;
				}

				if (inputLine.equals("SLIDE_STOP")) {
					performAction("slide_stop");
					/* There is no timer to cancel here. */
					continue;
				}

				if (inputLine.equals("SLIDE_QUIT")) {
					performAction("slide_quit");
					continue;
				}

				if (inputLine.equals("POLL")) {
					// Answers with the controller's last event text, the same string the UDP
					// server pushes to its clients.
					out.println(control.getLastEvent());
					out.flush();
					continue;
				}

				if (inputLine.equals("BLINK_START")) {
					// must have a value for the sampling-rate
					String value = in.readLine();
					int i;
					try {
						// The parsed rate is passed unchanged to the new Blinker.
						i = Integer.parseInt(value);
					} catch (NumberFormatException ex) {
						Tools.error(null, "No valid input for the lamps' rate!", "lamps' rate",
								JOptionPane.ERROR_MESSAGE);
						continue;
					}
					Blinker b = new Blinker(i);
					control.setBlinker(b);
					performAction("blink_start");
					continue;
				}
				if (inputLine.equals("BLINK_STOP")) {
					performAction("blink_stop");
					// Replies with the blinker's middle count, or 0 if no blinker was ever set.
					int mc = control.getBlinker() != null ? control.getBlinker().getMiddleCount() : 0;
					System.out.println(mc);
					out.println(mc);
					out.flush();
					continue;
				}

			} catch (SocketException ex) {
				Tools.error(null,
						"Error writing on Socket. Connection closed!\nMessage: " + ex.getMessage(),
						"Socket-Error", JOptionPane.ERROR_MESSAGE);
				// Closes the command side and returns; run() then closes both sockets again and
				// accepts a new client.
				clientSocket.close();
				out.close();
				in.close();
				return;
			}

		}
	}

	/**
	 * Calls the control's 'log'-method in order to enable logging or to disable it.
	 * 
	 * @param on
	 *            if true, logging will be started, otherwise stopped
	 */
	private void log(boolean on) {
		control.log(on);
	}

	/** Dispatches an ActionEvent */
	private synchronized void performAction(String action) {
		// Each listener gets its own ActionEvent with id 0 and this server as source, in
		// registration order. When listen() calls this while already holding the lock, it still
		// works because Java monitors are reentrant.
		Iterator i = actionListeners.iterator();

		while (i.hasNext()) {
			ActionListener al = (ActionListener) i.next();
			al.actionPerformed(new ActionEvent(this, 0, action));
		}
	}

	/** For the Runnable-Interface */
	public void run() {
		try {
			while (!end) {
				// the first connection carries the commands, the second one the media updates
				clientSocket = serverSocket.accept();
				// The second accepted connection is taken as the media connection, so a client
				// must open its connections in this order.
				mediaSocket = serverSocket.accept();
				// a client that goes away without EXIT ends its own session, not the server
				try {
					listen();
				} catch (SocketException e) {
				}
				clientSocket.close();
				mediaSocket.close();
			}

			serverSocket.close();
		} catch (IOException e) {
			// Any IOException from accept ends the loop and the thread, which leaves no TCP access
			// until a restart.
			Tools.error(null,
					"Port " + port + " accept failed! Thus no TCP/IP is available.\n Please restart!",
					"Port " + port + " accept failed", JOptionPane.ERROR_MESSAGE);

		}
	}
}
