package dalrato;

import com.centralnexus.input.Joystick;
import com.centralnexus.input.JoystickListener;

import dalrato.communication.ADConverter;
import dalrato.communication.SaveFileFilter;
import dalrato.display.DisplayPnl;
import dalrato.display.ImageDisplay;
import dalrato.display.VideoDisplay;
import dalrato.event.EmotionEvent;
import dalrato.event.EmotionListener;
import dalrato.misc.Blinker;
import dalrato.misc.FadePlayer;
import dalrato.misc.SoundFileFilter;
import dalrato.misc.Tools;

import java.awt.AWTException;
import java.awt.Dimension;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Vector;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javax.media.ControllerEvent;
import javax.media.ControllerListener;
import javax.media.EndOfMediaEvent;
import javax.media.Manager;
import javax.media.Player;
import javax.media.RealizeCompleteEvent;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * DalraToController.java<br>
 *
 * <p>
 * This class is a controller for the main class DalraTo. It handles the
 * responses to the events of the GUI and all other mouse/keyboard/joystick
 * events. In the processEmotionEvent method it notifies the EmotionListeners,
 * and if there is already analog output available, it will also handle the
 * output.
 * </p>
 * <br>
 * <b>Uses</b><br>
 * Joystick event handling: JJStick<br>
 * Multimedia: JMF<br>
 * Preferences: java.util.prefs<br>
 *
 * @see Help
 * @see Options
 * @see AboutBox
 */
public class DalraToController implements ActionListener, MouseMotionListener,
		JoystickListener, MouseListener, WindowListener, PreferenceChangeListener,
		ControllerListener {
	/**
	 * The square of tan(1).
	 */
	public static double TAN = Math.tan(1) * Math.tan(1);
	
	/**
	 * The adConverter that handles the output.
	 */
	private ADConverter adConverter;
	
	/**
	 * A blinker that blinks the screen.
	 */
	private Blinker blinker;
	
	/**
	 * The available screen devices, in case of multiple monitors. At the current
	 * state of the application, only the default screen device is used.
	 */
	private GraphicsDevice[] devices;
	
	/**
	 * Vector of all EmotionListeners to be notified.
	 */
	private Vector emotionListeners;
	
	/**
	 * Exponent of the polynomial function used in norm.
	 */
	private int exp;
	
	/**
	 * Show the face or not?
	 */
	private boolean face;
	
	/**
	 * The FileChooser.
	 */
	private JFileChooser fc;
	
	/**
	 * The application running in fullscreen mode or not?
	 */
	private boolean fullScreen;
	
	/**
	 * The local GraphicsEnvironment.
	 * 
	 * @see GraphicsEnvironment
	 */
	private GraphicsEnvironment ge;
	
	/**
	 * The controlled GUI.
	 */
	private DalraToGUI gui;
	
	/**
	 * An ImageDisplay to show images.
	 */
	private ImageDisplay imageDisplay;
	
	/**
	 * If a joystick is used, this joy supplies the data.
	 */
	private Joystick joy;
	
	/**
	 * Are we using a joystick?
	 */
	private boolean joystick;
	
	/**
	 * Store the last EmotionEvent.
	 */
	private static EmotionEvent lastEvent;
	
	/**
	 * The controlled data model.
	 */
	private DalraTo model;
	
	/**
	 * Are we using a mouse?
	 */
	private boolean mouse;
	
	/**
	 * The music file to use.
	 */
	private File music;
	
	/**
	 * The default screen device.
	 */
	private GraphicsDevice myDevice;
	
	/**
	 * Use a polynomial or a linear projection of the data.
	 */
	private static final boolean nonLinear = true;
	
	/**
	 * Window size before switching to fullscreen mode.
	 */
	private Dimension oldDim;
	
	/**
	 * The options dialog.
	 */
	private Options options;
	
	/**
	 * The BufferedWriter to the log file.
	 */
	private BufferedWriter out;
	
	/**
	 * Is analog output available?
	 */
	private boolean output;
	
	/**
	 * Below this absolute value, a polynomial function of order
	 * [exp] is used to project the joystick value, i.e.: f(x) =
	 * sign(x)*|x^n|, otherwise f(x) = (x-sign(x)*(p-p^n))/(1-(p-p^n))
	 */
	private double percentage;
	
	/**
	 * The Player playing the music. Using JMF framework.
	 */
	private Player playSound;
	
	/**
	 * The user preferences.
	 */
	private Preferences prefs;
	
	/**
	 * The Java robot to control the mouse.
	 */
	private Robot robot;
	
	/**
	 * The file that's saved, if online saving is enabled.
	 */
	private File save;
	
	/**
	 * The slide show's file.
	 */
	private File slides;
	
	/**
	 * The file filter for the music files.
	 */
	private SoundFileFilter sound;
	
	/**
	 * Only if a presentation is started, the emotions etc are logged.
	 */
	private boolean started = false;
	
	/**
	 * The file filter for the log files.
	 */
	private SaveFileFilter sv;
	
	/**
	 * Show the "tail of emotions" or not?
	 */
	private boolean tail;
	
	/**
	 * Each bit represents the current state of a trigger; the byte is sent to
	 * the digital port of the converter.<br>
	 * <i>1</i> left mouse button state<br>
	 * <i>2</i> previous image<br>
	 * <i>3</i> next image<br>
	 * <i>4</i> stop<br>
	 * <i>5</i> start<br>
	 * <i>6</i> playback is started<br>
	 * <i>7</i> slide show is active<br>
	 */
	private int triggerByte;

	/**
	 * A video display to show movies.
	 */
	private VideoDisplay videoDisplay = new VideoDisplay();

	/**
	 * Show the "data worm" or not?
	 */
	private boolean worm;
	
	/**
	 * The video file to show.
	 */
	private File video;

	/**
	 * Constructor that sets the only needed parameters for the controller.<br>
	 * <br>
	 * If no output is desired, use a setting of <b>false</b> for analog
	 * output!<br>
	 * <br>
	 * The following Listeners will be added:<br>
	 * <ul><li>Mouse or joystick, and keyboard</li>
	 * <li>PreferenceChangeListener</li></ul>
	 * 
	 * @param model
	 *            dalrato model
	 * @param gui
	 *            dalrato view
	 * @param analogOutput
	 *            analog output available or not?
	 */
	public DalraToController(DalraTo model, DalraToGUI gui, boolean analogOutput) {
		// Initialize fields
		emotionListeners = new Vector();
		fullScreen = false;
		prefs = Preferences.userRoot();
		output = true;
		sound = new SoundFileFilter();
		sv = new SaveFileFilter();
		percentage = 0.18;
		exp = 5;
		triggerByte = 0;
		worm = true;
		joystick = false;
		fc = new JFileChooser();
		options = new Options(gui, "Options", true);
		prefs.addPreferenceChangeListener(this);
		ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		devices = ge.getScreenDevices();
		myDevice = ge.getDefaultScreenDevice();
		// get preferences
		face = prefs.getBoolean("face", true);
		tail = prefs.getBoolean("tail", true);
		mouse = prefs.getBoolean("mouse", true);
		joystick = prefs.getBoolean("joy", false);
		try {
			robot = new Robot();
		} catch (AWTException ex1) {
			ex1.printStackTrace();
		}
		output = analogOutput;
		
		// If analog output and class library is available, make an converter! 
		String adClassName = "dalrato.communication." + prefs.get("libName", "");
		// A converter is loaded only when analog output is requested and a library name is stored.
		// The class is looked up by name inside the dalrato.communication package.
		if (output && !prefs.get("libName", "").equals("")) {
			try {
				adConverter = (ADConverter) Class.forName(adClassName).newInstance();
				adConverter.initialize();
				addEmotionListener(adConverter);
			} catch (UnsatisfiedLinkError el) {
				Tools.error(gui, "Class " + adClassName + " couldn't be loaded.\n"
						+ "Thus, no analog output will be available.\n"
						+ "Please correct the settings and restart!\n" + "Error: "
						+ el.getMessage() + "\n"
						+ "Maybe, you have no access to the communicaion ports.\n"
						+ "Grant the access or work without analog output!",
						"UnsatisfiedLinkError", JOptionPane.ERROR_MESSAGE);
			} catch (Exception ex2) {
				output = false;
				Tools
						.error(gui, "Class " + adClassName + " couldn't be loaded.\n"
								+ "Thus, no analog output will be available.\n"
								+ "Please correct the settings and restart!\n"
								+ "The error was thrown in the " + ex2.getClass().getName()
								+ " class!", "Error: " + ex2.getMessage(),
								JOptionPane.ERROR_MESSAGE);
			}
		} else
			output = false;
		
		// Decides wether joy or mouse is used
		this.gui = gui;
		this.model = model;
		// lastEvent is given a centred value here so that getLastEvent never returns null before
		// the first input arrives.
		lastEvent = new EmotionEvent(this, 0, 0, 0., 0., triggerByte);
		// Mouse takes precedence over joystick when both preferences are set.
		if (mouse) {
			gui.displayPnl.addMouseMotionListener(this);
			gui.displayPnl.addMouseListener(this);
		} else if (joystick) {
			try {
				joy = Joystick.createInstance();
				joy.setPollInterval(1);
				joy.addJoystickListener(this);
			} catch (Exception ex) {
				Tools.error(gui,
						"Error at accessing joystick!\nProbably JJSTICK is not available!"
								+ "\nError was: " + ex.getMessage(),
						"Error at accessing joystick", JOptionPane.ERROR_MESSAGE);
			}
		}
		
		gui.exitMnu.addActionListener(this);
		gui.fullMnu.addActionListener(this);
		gui.colorsMnu.addActionListener(this);
		gui.saveOptMnu.addActionListener(this);
		gui.addWindowListener(this);
		gui.jMenuHelpAbout.addActionListener(this);
		gui.jMenuHelpHelp.addActionListener(this);
		gui.addKeyListener(new MyKeyAdapter());
		addEmotionListener(gui.displayPnl);
	}

	/**
	 * Constructor with default of analog output available.
	 * 
	 * @param model
	 *            dalrato model
	 * @param gui
	 *            dalrato view
	 */
	public DalraToController(DalraTo model, DalraToGUI gui) {
		this(model, gui, true);
	}

	/**
	 * Simple about box.
	 */
	private void about() {
		AboutBox dlg = new AboutBox(gui);
		Dimension dlgSize = dlg.getPreferredSize();
		Dimension frmSize = gui.getSize();
		Point loc = gui.getLocation();
		// This centres the dialog over the main frame in screen coordinates.
		dlg.setLocation(
				(frmSize.width - dlgSize.width) / 2 + loc.x, 
				(frmSize.height - dlgSize.height) / 2 + loc.y);
		dlg.setModal(true);
		dlg.pack();
		dlg.setVisible(true);
	}
	
	// ActionListener
	public synchronized void actionPerformed(ActionEvent e) {
		// "next" advances the image and pulses bit 8, while "next_show" only pulses bit 8 without
		// changing the image.
		if (e.getActionCommand().equals("open"))
			open();
		else if (e.getActionCommand().equals("Exit")) {
			if (out != null)
				try {
					out.flush();
					out.close();
				} catch (IOException ex) {
					Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
				}
			System.exit(0);
		} else if (e.getActionCommand().equals("start")) {
			start();
			// The start pulse (bit value 32) is sent after start() has updated triggerByte, so the
			// pulse also carries the new playback bit.
			trigger(triggerByte | 32);
		} else if (e.getActionCommand().equals("stop")) {
			stop();
			trigger(triggerByte | 16);
		} else if (e.getActionCommand().equals("remote_open"))
			remote_open();
		else if (e.getActionCommand().equals("remote_start")) {
			remote_start();
			trigger(triggerByte | 32);
		} else if (e.getActionCommand().equals("remote_stop")) {
			remote_stop();
			trigger(triggerByte | 16);
		} else if (e.getActionCommand().equals("video_open"))
			video_open();
		else if (e.getActionCommand().equals("video_start")) {
			video_start();
			trigger(triggerByte | 32);
		} else if (e.getActionCommand().equals("video_stop")) {
			video_stop();
			trigger(triggerByte | 16);
		} else if (e.getActionCommand().equals("slide_load"))
			slide_load();
		else if (e.getActionCommand().equals("slide_off"))
			slide_off();
		else if (e.getActionCommand().equals("slide_start"))
			slide_start();
		else if (e.getActionCommand().equals("slide_stop"))
			slide_stop();
		else if (e.getActionCommand().equals("slide_quit"))
			slide_quit();
		else if (e.getActionCommand().equals("blink_start"))
			blink_start();
		else if (e.getActionCommand().equals("blink_stop"))
			blink_stop();
		else if (e.getActionCommand().equals("fullscreen"))
			toggleFullscreen();
		else if (e.getActionCommand().equals("next"))
		{
			imageDisplay.nextImage();
			gui.repaint();
			trigger(triggerByte | 8);
		} else if (e.getActionCommand().equals("next_show"))
			trigger(triggerByte | 8);
		else if (e.getActionCommand().equals("prev")) {
			imageDisplay.prevImage();
			trigger(triggerByte | 4);
		} else if (e.getActionCommand().equals("repaint"))
			gui.displayPnl.repaint();
		else if (e.getActionCommand().equals("tail_on")) {
			tail = true;
			gui.displayPnl.setPaintTail(tail);
		} else if (e.getActionCommand().equals("tail_off")) {
			tail = false;
			gui.displayPnl.setPaintTail(tail);
		} else if (e.getActionCommand().equals("worm_on")) {
			worm = true;
			gui.displayPnl.setPaintWorm(worm);
		} else if (e.getActionCommand().equals("worm_off")) {
			worm = false;
			gui.displayPnl.setPaintWorm(worm);
		} else if (e.getActionCommand().equals("face_on")) {
			face = true;
			gui.displayPnl.setShowFace(face);
		} else if (e.getActionCommand().equals("face_off")) {
			face = false;
			gui.displayPnl.setShowFace(face);
		} else if (e.getActionCommand().equals("mouse")) {
			// Removing the listeners before adding them keeps them from being registered twice
			// when "mouse" is selected repeatedly. Otherwise every mouse move would produce
			// duplicate events.
			gui.displayPnl.removeMouseListener(this);
			gui.displayPnl.removeMouseMotionListener(this);
			gui.displayPnl.addMouseMotionListener(this);
			gui.displayPnl.addMouseListener(this);
			mouse = true;
			joystick = false;
			if (joy != null)
				joy.removeJoystickListener(this);
		} else if (e.getActionCommand().equals("joy")) {
			mouse = false;
			joystick = true;
			// The joystick instance is created only once and then reused. If creation fails, joy
			// stays null and every later use is guarded.
			if (joy == null) {
				try {
					joy = Joystick.createInstance();
				} catch (IOException ex1) {
					Tools
							.error(gui,
									"Error at accessing joystick!\n"
											+ "Probably JJSTICK is not available!\n"
											+ "Error was: " + ex1.getMessage(),
									"Error at accessing joystick", JOptionPane.ERROR_MESSAGE);
				}
				if (joy != null)
					joy.setPollInterval(1);
			}
			gui.displayPnl.removeMouseMotionListener(this);
			gui.displayPnl.removeMouseListener(this);
			// The remove before the add keeps the controller from being registered twice as a
			// joystick listener.
			if (joy != null) {
				joy.removeJoystickListener(this);
				joy.addJoystickListener(this);
			}
		} else if (e.getActionCommand().equals("options"))
			options.show();
		else if (e.getActionCommand().equals("save_options"))
			options.saveToDisk();
		else if (e.getActionCommand().equals("system"))
			;
		else if (e.getActionCommand().equals("replay"))
			replay();
		else if (e.getActionCommand().equals("center"))
			center();
		else if (e.getSource() == gui.jMenuHelpAbout)
			about();
		else if (e.getSource() == gui.jMenuHelpHelp)
			help();
	}

	/**
	 * Registers a listener to be notified of emotion events.
	 * 
	 * @param e
	 *            the listener
	 */
	public void addEmotionListener(EmotionListener e) {
		emotionListeners.add(e);
	}

	/**
	 * Starts the blinker
	 * 
	 * @return always null
	 */
	private synchronized Blinker blink_start() {
		// Nothing happens unless a blinker was set through setBlinker. The panel's own repainting
		// is paused while the blinker paints the background.
		if (this.blinker != null) {
			gui.setBackground(this.blinker);
			this.blinker.start();
			gui.displayPnl.setRepaint(false);
		}
		return null;
	}

	/**
	 * Stops the blinker
	 */
	private synchronized void blink_stop() {
		if (this.blinker != null)
			this.blinker.stop();
		gui.clearBackground();
		gui.displayPnl.setRepaint(true);
		gui.repaint();
	}

	/**
	 * Centers the mouse cursor to the middle.
	 * 
	 */
	private synchronized void center() {
		if (robot != null) {
			int w = gui.getWidth();
			int h = gui.getHeight();
			int x = gui.getX();
			int y = gui.getY();
			robot.mouseMove(x + w / 2, y + h / 2);
		}
		// After the cursor moves to the window centre, a centre event (0, 0) is sent so listeners
		// and the log see the reset even when no robot exists.
		processEmotionEvent(this, 1, System
				.currentTimeMillis(), 0., 0., false);
	}

	/**
	 * Clears the various visual backgrounds.
	 * 
	 */
	public void clear() {
		imageDisplay = null;
		blinker = null;
		gui.clearBackground();
		gui.displayPnl.repaint();
	}

	/**
	 * implement the JMF listener
	 * 
	 * @param event
	 *            the controller event
	 */
	public void controllerUpdate(ControllerEvent event) {
		// RealizeCompleteEvent starts prefetching. End of media stops acquisition and pulses the
		// stop bit, just as the stop command does.
		if (event instanceof RealizeCompleteEvent)
			playSound.prefetch();
		else if (event instanceof EndOfMediaEvent) {
			stop();
			trigger(triggerByte | 16);
		}
	} // controllerUpdate

	/**
	 * Opens the file save.
	 * 
	 */
	private void fileInit() {
		try {
			// Reopening closes the previous writer first, so only one log file is held open at a
			// time.
			if (out != null)
				out.close();
			out = new BufferedWriter(new FileWriter(save));
			out.write("DalraTo --- Joystick movement and emotion measuring\nVersion 1.0\n");
			out.write("Date: " + new Date() + "\n\n");
			out.write("TIME,X-COORD,Y-COORD,TRIGGER\n");
		} catch (IOException ex) {
			Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	public Blinker getBlinker() {
		return this.blinker;
	}

	public ImageDisplay getImageDisplay() {
		return imageDisplay;
	}

	public static EmotionEvent getLastEvent() {
		return lastEvent;
	}

	public File getMusic() {
		return this.music;
	}

	public Player getPlaySound() {
		return playSound;
	}

	public File getSlides() {
		return slides;
	}

	public File getVideo() {
		return video;
	}

	public VideoDisplay getVideoDisplay() {
		return videoDisplay;
	}

	/**
	 * Displays the help message.
	 * 
	 */
	private void help() {
		Help help = new Help();
		Dimension dlgSize = new Dimension(640, 480);
		Dimension frmSize = gui.getSize();
		Point loc = gui.getLocation();
		help.setSize(dlgSize);
		help.setLocation((frmSize.width - dlgSize.width) / 2 + loc.x, (frmSize.height - dlgSize.height) / 2
				+ loc.y);
		help.setModal(true);
		help.setVisible(true);
	}

	public boolean isFace() {
		return face;
	}

	public boolean isJoy() {
		return joystick;
	}

	public boolean isMouse() {
		return mouse;
	}

	public boolean isStarted() {
		return started;
	}

	public boolean isTail() {
		return tail;
	}

	// JoystickListener
	public void joystickAxisChanged(Joystick e) {
		processEmotionEvent(this, 4, System
				.currentTimeMillis(), norm(e.getX()), norm(e.getY()), e
				.getButtons() == 1);
	}

	public void joystickButtonChanged(Joystick e) {
		processEmotionEvent(this, 12, System
				.currentTimeMillis(), norm(e.getX()), norm(e.getY()), e
				.getButtons() == 1);
	}

	/**
	 * Logging on or off or changes file.
	 * 
	 * @param b
	 *            true to log to a new file named after the current time
	 */
	public void log(boolean b) {
		// Any open log is closed before a new file is chosen, even when b is true. Close errors
		// are ignored.
		if (out != null)
			try {
				out.flush();
				out.close();
			} catch (IOException ex) {
			}
		out = null;
		if (b) {
			Calendar c = Calendar.getInstance();
			// The file name is yyyyMMdd_HHmmss; Calendar.MONTH counts from 0.
			String s = String.format("%04d%02d%02d_%02d%02d%02d.dalrato", c.get(Calendar.YEAR),
					c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
					c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
			save = new File(s);
			fileInit();
		} else
			save = null;
	}

	// MouseListener
	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		// Pixel coordinates are mapped to -1..1 with (0,0) at the panel centre. For example, on a
		// 400-pixel-wide panel, x = 100 gives 100 / 200 - 1 = -0.5. The y value grows downward, as
		// AWT pixel rows do.
		processEmotionEvent(this, 10, System
				.currentTimeMillis(), e.getX()
				/ (((DisplayPnl) e.getSource()).getWidth() / 2.) - 1, e
				.getY()
				/ (((DisplayPnl) e.getSource()).getHeight() / 2.) - 1,
				true);
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}

	// MouseMotionListener
	public void mouseMoved(MouseEvent e) {
		processEmotionEvent(this, 2, System
				.currentTimeMillis(), e.getX()
				/ (((DisplayPnl) e.getSource()).getWidth() / 2.) - 1, e
				.getY()
				/ (((DisplayPnl) e.getSource()).getHeight() / 2.) - 1,
				false);
	}

	public void mousePressed(MouseEvent e) {
		processEmotionEvent(this, 10, System
				.currentTimeMillis(), e.getX()
				/ (((DisplayPnl) e.getSource()).getWidth() / 2.) - 1, e
				.getY()
				/ (((DisplayPnl) e.getSource()).getHeight() / 2.) - 1,
				true);
	}

	public void mouseReleased(MouseEvent e) {
		// The popup trigger is checked on release, so the click that opens the menu produces no
		// emotion event.
		if (e.isPopupTrigger())
			gui.popup.show(gui, e.getX() + 20, e.getY());
		else
			processEmotionEvent(this, 2, System
					.currentTimeMillis(), e.getX()
					/ (((DisplayPnl) e.getSource()).getWidth() / 2.) - 1,
					e.getY()
							/ (((DisplayPnl) e.getSource()).getHeight() / 2.)
							- 1, false);
	}

	/**
	 * Converts the value of the joystick to a distinct value: below
	 * [percentage], a polynomial function of order [exp] is used, i.e.:
	 * f(x) = sign(x)*|x^n|; above, the value is projected linearly onto the
	 * line from -1 to 1, i.e.: f(x) = (x-sign(x)*(p-p^n))/(1-(p-p^n))
	 * 
	 * @param x
	 *            the raw axis value
	 * @return the projected value
	 */
	private double norm(double x) {
		// Maps a raw axis value in -1..1 so that small deflections near the centre are flattened
		// and the rest rises linearly to ±1. With percentage 0.18 and exp 5, x = 0.1 gives 0.1^5 =
		// 0.00001. For the linear part, p - p^5 = 0.18 - 0.000189 = 0.179811, so x = 1 gives (1 -
		// 0.179811) / 0.820189 = 1. At x = 0.18 both branches give about 0.0002, so the curve has
		// almost no jump at the threshold. The sign is restored through vz because
		// Math.abs(Math.pow(x, exp)) drops it.
		if (Math.abs(x) < percentage)
			return vz(x) * Math.abs(Math.pow(x, exp));
		else
			return (x - vz(x) * (percentage - Math.pow(percentage, exp)))
					/ (1 - (percentage - Math.pow(percentage, exp)));
	}

	/**
	 * Opens a music file.
	 * 
	 */
	private void open() {
		// No new music file can be opened while an acquisition is running.
		if (started)
			return;
		fc.setFileFilter(sound);
		// If the dialog is cancelled, the previously chosen music file is kept and opened again.
		if (fc.showOpenDialog(gui) == JFileChooser.APPROVE_OPTION)
			music = fc.getSelectedFile();
		if (music != null)
			remote_open();
	}

	public void preferenceChange(PreferenceChangeEvent event) {
		// This runs on every preference change, whatever key changed. It overwrites percentage and
		// exp, which norm uses to shape joystick values, with the stored values; percentage is
		// stored in percent.
		this.percentage = prefs.getInt("percentage", 20) / 100.;
		this.exp = prefs.getInt("order", 5);
		if (event.getKey().equals("mouse") && prefs.getBoolean("mouse", true))
			actionPerformed(new ActionEvent(this, -1, "mouse"));
		if (event.getKey().equals("joy") && prefs.getBoolean("joy", true)) {
			actionPerformed(new ActionEvent(this, -1, "joy"));
		}
		if (event.getKey().equals("face"))
			actionPerformed(new ActionEvent(this, -1, prefs.getBoolean("face", true) ? "face_on" : "face_off"));
		if (event.getKey().equals("tail"))
			actionPerformed(new ActionEvent(this, -1, prefs.getBoolean("tail", true) ? "tail_on" : "tail_off"));
		// Converter loading is retried only while output is false.
		if (event.getKey().equals("libName") && !output) {
			String adClassName = "dalrato.communication." + prefs.get("libName", "");
			if (!prefs.get("libName", "").equals("")) {
				try {
					adConverter = (ADConverter) Class.forName(adClassName).newInstance();
					adConverter.initialize();
					addEmotionListener(adConverter);
					output = true;
				} catch (UnsatisfiedLinkError el) {
					Tools.error(gui, "Class " + adClassName + " couldn't be loaded.\n"
							+ "Thus, no analog output will be available.\n"
							+ "Please correct the settings and restart!\n" + "Error: "
							+ el.getMessage() + "\n"
							+ "Maybe, you have no access to the communicaion ports.\n"
							+ "Grant the access or work without analog output!",
							"UnsatisfiedLinkError", JOptionPane.ERROR_MESSAGE);
				} catch (Exception ex2) {
					output = false;
					Tools.error(gui, "Class " + adClassName + " couldn't be loaded.\n"
							+ "Thus, no analog output will be available.\n"
							+ "Please correct the settings and restart!\n"
							+ "The error was thrown in the " + ex2.getClass().getName()
							+ " class!", "Error: " + ex2.getMessage(),
							JOptionPane.ERROR_MESSAGE);
				}
			} else
				output = false;
		}
	}

	/**
	 * This is one of the main methods.<br>
	 * <br>
	 * It creates a new EmotionEvent from all data that the different sources
	 * have delivered, and hands it to all its registered listeners, such as
	 * the GUI and the ADConverter, if analog output is available.
	 * Then, it writes the event to the log file, if enabled and started.<br>
	 * <br>
	 */
	public void processEmotionEvent(Object source, int id, long when, double x, double y,
			boolean chill) {
		// set the triggerByte, suprisingly toggle the bit of mouse-pressed
		if (chill)
			triggerByte |= 2;
		else
			triggerByte &= ~2;

		// produce a new EmotionEvent
		lastEvent = new EmotionEvent(source, id, when, x, y, triggerByte);

		// notify listeners
		Iterator i = emotionListeners.iterator();
		// Listeners are notified in registration order. When the converter loads in the
		// constructor, it is added before the display panel and therefore receives each event
		// first. Null entries are skipped.
		while (i.hasNext()) {
			EmotionListener next = (EmotionListener) i.next();
			if (next != null)
				next.moved(lastEvent);
		}

		// if started write to file
		if (started) {
			// A line is logged only while a presentation is running and a log file is open. Events
			// before start, or with logging off, are not written.
			try {
				if (out != null)
					out.write(lastEvent.toString() + "\n");
			} catch (IOException ex) {
				Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Creates and realizes a player for the music file.
	 * 
	 */
	private boolean remote_open() {
		try {
			// The controller and server listeners are removed from the previous player, so events
			// from the replaced player no longer reach them.
			if (this.playSound != null) {
				this.playSound.removeControllerListener(this);
				this.playSound.removeControllerListener(model.getServer());
			}
			this.playSound = Manager.createPlayer(new URL("file:" + music.getAbsolutePath()));
		} catch (Exception ex) {
			System.out.println("DalraToController::remote_open:" + ex.getMessage());
			Tools.error(gui, "Error during thread: \n" + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// This is reached only if createPlayer succeeded. realize() runs asynchronously, and
		// controllerUpdate calls prefetch when RealizeCompleteEvent arrives.
		this.playSound.addControllerListener(this);
		this.playSound.addControllerListener(model.getServer());
		this.playSound.realize();
		return true;
	}

	/**
	 * Starts the music player.
	 * 
	 */
	private void remote_start() {
		if (this.playSound != null) {
			started = true;
			this.playSound.start();
			DalraTo.setTimestamp(System.currentTimeMillis());
			gui.setTitle("DalraTo - REMOTE_START");
			// Bit value 64 marks running playback and stays set until stop clears it.
			triggerByte |= 64;
			try {
				if (out != null)
					out.write("\n***  Music Start ***\n");
			} catch (IOException ex) {
				Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Stops the music player.
	 * 
	 */
	private void remote_stop() {
		this.stop();
	}

	public void removeEmotionListener(EmotionListener e) {
		emotionListeners.remove(e);
	}

	/**
	 * Replays the given data.
	 * 
	 */
	private void replay() {
		fc.setFileFilter(sv);
		if (fc.showOpenDialog(gui) != JFileChooser.APPROVE_OPTION)
			return;
		// Each event line below the header as {time, x, y, trigger}; the start markers are skipped.
		final Vector events = new Vector();
		try {
			BufferedReader in = new BufferedReader(new FileReader(fc.getSelectedFile()));
			String line;
			while ((line = in.readLine()) != null && !line.equals("TIME,X-COORD,Y-COORD,TRIGGER"))
				;
			while ((line = in.readLine()) != null) {
				if (line.equals("") || line.startsWith("***"))
					continue;
				String[] v = line.split(",");
				events.add(new double[] { Double.parseDouble(v[0]), Double.parseDouble(v[1]),
						Double.parseDouble(v[2]), Double.parseDouble(v[3]) });
			}
			in.close();
		} catch (Exception ex) {
			Tools.error(gui, ex.getMessage(), "Error at reading " + fc.getSelectedFile(),
					JOptionPane.ERROR_MESSAGE);
			return;
		}
		new Thread("Replay") {
			public void run() {
				int saved = triggerByte;
				double last = 0;
				Iterator i = events.iterator();
				while (i.hasNext()) {
					double[] e = (double[]) i.next();
					// Waits the recorded time since the previous event; a new start begins again at 0.
					try {
						if (e[0] > last)
							Thread.sleep((long) (e[0] - last));
					} catch (InterruptedException ex) {
						break;
					}
					last = e[0];
					triggerByte = (int) e[3];
					processEmotionEvent(DalraToController.this, 2, System.currentTimeMillis(), e[1], e[2],
							(triggerByte & 2) != 0);
				}
				triggerByte = saved;
			}
		}.start();
	}

	public void setBlinker(Blinker blinker) {
		this.blinker = blinker;
	}

	public void setMusic(File music) {
		this.music = music;
	}

	public void setSlides(File slides) {
		this.slides = slides;
	}

	public void setVideo(File video) {
		this.video = video;
	}

	public void slide_load() {
		// The listeners are detached from the old display before it is dropped, so it sends no
		// further actions to the server or this controller.
		if (this.imageDisplay != null) {
			imageDisplay.removeActionListener(model.getServer());
			imageDisplay.removeActionListener(this);
			imageDisplay = null;
		}
		imageDisplay = new ImageDisplay();
		// The listeners come first, as the loader may finish before loadImages returns. The display
		// is kept only if the images load. Otherwise it is discarded and the background cleared.
		imageDisplay.addActionListener(model.getServer());
		imageDisplay.addActionListener(this);
		if (imageDisplay.loadImages(slides)) {
			gui.setBackground(imageDisplay);
		} else {
			imageDisplay = null;
			gui.clearBackground();
		}
	}

	/**
	 * Stops the slide show.
	 * 
	 */
	public void slide_off() {
		slide_stop();
	}

	/**
	 * Quits preview of slides
	 * 
	 */
	private void slide_quit() {
		started = false;
		gui.setTitle("DalraTo - SLIDE_STOP");
		gui.clearBackground();
		gui.repaint();
	}

	/**
	 * Starts the slide show.
	 * 
	 */
	private void slide_start() {
		started = true;
		gui.setTitle("DalraTo - SLIDE_START");
		imageDisplay.slideShow();
		// Bit value 128 marks an active slide show in every byte sent until slide_stop clears it.
		triggerByte |= 128;
		if (out != null)
			try {
				out.write("\n***  Slide Start ***\n");
			} catch (IOException ex) {
				Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
			}
	}

	/**
	 * Stops the slide show.
	 * 
	 */
	public void slide_stop() {
		started = false;
		triggerByte &= ~128;
		gui.setTitle("DalraTo - SLIDE_STOP");
		if (imageDisplay != null)
			imageDisplay.slideStop();
		gui.clearBackground();
		gui.repaint();
	}

	/**
	 * Starts the music and data acquisition.
	 * 
	 */
	private void start() {
		// A second start while acquiring is ignored. If no music file is chosen, open() shows the
		// dialog, and cancelling it leaves music null, so nothing starts.
		if (started)
			return;
		if (music == null)
			open();
		if (music == null)
			return;
		if (playSound != null)
			playSound.start();
		DalraTo.setTimestamp(System.currentTimeMillis());
		started = true;
		gui.setTitle("EMuJoyg - Acquiring  Data - " + save);
		triggerByte |= 64;
		try {
			if (out != null)
				out.write("\n***  Music Start ***\n");
		} catch (IOException ex) {
			Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Stops the music and data acquisition.
	 * 
	 */
	private void stop() {
		// A stop without a running acquisition does nothing, so neither the stop pulse nor the
		// title change reaches a running state twice.
		if (!started)
			return;
		started = false;
		if (playSound != null) {
			// Instead of stopping at once, the player is handed to FadePlayer on its own thread.
			FadePlayer fp = new FadePlayer(playSound, 1);
			fp.start();
		}
		try {
			if (out != null)
				out.flush();
		} catch (IOException ex) {
			Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
		}
		gui.setTitle("DalraTo - Data acquired: " + save);
		triggerByte &= ~64;
	}

	/**
	 * Toggle full screen.
	 * 
	 */
	private void toggleFullscreen() {
		// The frame is disposed first because AWT allows a frame's decoration to change only while
		// it is not displayable.
		gui.dispose();
		fullScreen = !fullScreen;
		gui.setUndecorated(fullScreen);
		gui.menuBar.setVisible(!fullScreen);
		if (fullScreen) {
			// The windowed size is saved before entering fullscreen so it can be restored on the
			// way back. Leaving fullscreen therefore relies on oldDim having been set by an
			// earlier entry.
			oldDim = gui.getSize();
			myDevice.setFullScreenWindow(gui);
			gui.validate();
		} else {
			myDevice.setFullScreenWindow(null);
			gui.pack();
			gui.setSize(oldDim);
			gui.show();
		}
	}

	/**
	 * Sends the trigger to the digital port repeatedly, then restores the
	 * current trigger byte.
	 * 
	 */
	private void trigger(int t) {
		// The extra bits in t are only pulsed and are never stored in triggerByte. The combined
		// byte is written 500 times in a row, presumably to hold the pulse long enough on the
		// digital port, and then the plain triggerByte is restored. Any converter error is
		// swallowed, so a failing port never interrupts the GUI action that caused the trigger.
		if (adConverter != null) {
			try {
				for (int i = 0; i < 500; i++)
					adConverter.digOut(triggerByte | t);
				adConverter.digOut(triggerByte);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called by action perf, if video_open option is selected from the popup
	 * menu
	 * 
	 * 
	 */
	private void video_open() {
		try {
			// The server listener is removed before it is added, so reopening a video does not
			// register it twice.
			if (videoDisplay.openFile(video.getAbsolutePath())) {
				videoDisplay.removeControllerListener(model.getServer());
				videoDisplay.addControllerListener(model.getServer());
				gui.setBackground(videoDisplay);
			}
		} catch (Exception ex) {
			Tools.error(gui, "Error during opening file: \n" + ex.getMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			ex.printStackTrace();
		}
	}

	/**
	 * Called by action perf, if video_start option is selected from the popup
	 * menu
	 * 
	 * 
	 */
	private void video_start() {
		if (videoDisplay != null) {
			gui.displayPnl.setRepaint(false);
			videoDisplay.start();
			DalraTo.setTimestamp(System.currentTimeMillis());
			started = true;
			gui.setTitle("DalraTo - VIDEO_START");
			gui.invalidate();
			// Bit value 64 is shared with music playback, so video_stop clears the same playback
			// flag.
			triggerByte |= 64;
			try {
				if (out != null)
					out.write("\n***  Video Start ***\n");
			} catch (IOException ex) {
				Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * Called by action perf, if video_stop option is selected from the popup
	 * menu
	 * 
	 * 
	 */
	private void video_stop() {
		started = false;
		if (videoDisplay != null) {
			gui.displayPnl.setRepaint(true);
			videoDisplay.stop();
			gui.clearBackground();
			gui.repaint();
		}
		gui.setTitle("DalraTo - VIDEO_STOP");
		triggerByte &= ~64;
	}

	/**
	 * Returns the sign of a number x.
	 * 
	 * @param x
	 *            the number
	 * @return -1 for negative numbers, otherwise 1
	 */
	private int vz(double x) {
		// Zero counts as positive. norm still returns 0 for x = 0, because the polynomial branch
		// multiplies by |0^exp|.
		return (x < 0) ? -1 : 1;
	}

	/**
	 * The WindowListener methods.
	 */
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		// The closing event is sent before stop() while started may still be true, so it can still
		// be written to the log before the file is flushed and closed.
		processEmotionEvent(this, 16, System
				.currentTimeMillis(), 0., 0., false);
		stop();
		if (out != null) {
			try {
				out.flush();
				out.close();
			} catch (IOException ex) {
				Tools.error(gui, ex.getMessage(), "I/O-Error at writing Data", JOptionPane.ERROR_MESSAGE);
			}
		}
		System.exit(0);
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	/**
	 * Function key shortcuts; ignored while Alt is held.
	 */
	class MyKeyAdapter extends KeyAdapter {
		public void keyPressed(KeyEvent e) {
			int kc = e.getKeyCode();
			int km = e.getModifiers();
			// Only Alt held on its own suppresses the shortcuts; Alt combined with another modifier
			// does not.
			if (km == InputEvent.ALT_MASK)
				return;
			switch (kc) {
			case KeyEvent.VK_F1:
				help();
				break;
			case KeyEvent.VK_F2:
				open();
				break;
			case KeyEvent.VK_F4:
				start();
				break;
			case KeyEvent.VK_F5:
				stop();
				break;
			case KeyEvent.VK_F6:
				center();
				break;
			case KeyEvent.VK_F11:
				toggleFullscreen();
			// F11 falls through to default, which only breaks, so this has no further effect.
			default:
				break;
			}
		}
	}
}
