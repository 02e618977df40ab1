/*
 * Builds the main frame: a menu bar with File and Help, a right-click popup whose entries carry
 * action commands, and a content pane that stacks the display panel over one optional background
 * component. The controller attaches itself to these public items and reacts to their commands.
 * The frame itself keeps the keyboard focus so the function keys keep arriving after dialogs and
 * full-screen switches. setBackground and clearBackground swap the single background while the
 * display panel stays in front.
 */
package dalrato;

import dalrato.display.DisplayPnl;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.OverlayLayout;
import javax.swing.SwingUtilities;

/**
 * The main window of DalraTo: the display panel with the worm, above a background (slides,
 * video or the blinker). The DalraToController reacts to its menus and popup.
 */
public class DalraToGUI extends JFrame {
	public DisplayPnl displayPnl = new DisplayPnl();

	public JMenuBar menuBar = new JMenuBar();

	public JMenuItem exitMnu = new JMenuItem("Exit");

	public JMenuItem fullMnu = new JMenuItem("Full screen");

	public JMenuItem colorsMnu = new JMenuItem("Options...");

	public JMenuItem saveOptMnu = new JMenuItem("Save options");

	public JMenuItem jMenuHelpHelp = new JMenuItem("Help");

	public JMenuItem jMenuHelpAbout = new JMenuItem("About");

	/**
	 * The right-click menu; in full screen, where the menu bar is hidden, it is the way back.
	 */
	public JPopupMenu popup = new JPopupMenu();

	/**
	 * Holds the display panel on top of the background; children overlap, so it paints them all.
	 */
	private JPanel contentPnl = new JPanel() {
		// Returning false tells Swing that the children overlap, so a repaint of the background
		// also repaints the display panel drawn over it.
		public boolean isOptimizedDrawingEnabled() {
			return false;
		}
	};

	private Component background;

	public DalraToGUI() {
		super("DalraTo");
		// The controller matches these commands, not the labels; fullMnu shares "fullscreen" with
		// the popup entry, so both do the same thing.
		exitMnu.setActionCommand("Exit");
		fullMnu.setActionCommand("fullscreen");
		colorsMnu.setActionCommand("options");
		saveOptMnu.setActionCommand("save_options");
		JMenu fileMnu = new JMenu("File");
		fileMnu.add(colorsMnu);
		fileMnu.add(saveOptMnu);
		fileMnu.add(fullMnu);
		fileMnu.addSeparator();
		fileMnu.add(exitMnu);
		JMenu helpMnu = new JMenu("Help");
		helpMnu.add(jMenuHelpHelp);
		helpMnu.add(jMenuHelpAbout);
		menuBar.add(fileMnu);
		menuBar.add(helpMnu);
		setJMenuBar(menuBar);
		// Each row is a visible label and its action command; the F keys named in the labels are
		// not bound to these items here.
		String[][] items = { { "Open music (F2)", "open" }, { "Start (F4)", "start" },
				{ "Stop (F5)", "stop" }, { "Center (F6)", "center" },
				{ "Full screen (F11)", "fullscreen" }, { "Mouse", "mouse" }, { "Joystick", "joy" },
				{ "Replay...", "replay" } };
		for (int i = 0; i < items.length; i++)
			popup.add(items[i][0]).setActionCommand(items[i][1]);
		// The popup trigger comes with the press on some systems and with the release on others;
		// the controller shows it on release.
		displayPnl.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent e) {
				if (e.isPopupTrigger())
					popup.show(e.getComponent(), e.getX(), e.getY());
			}
		});
		// In Swing the child at index 0 is painted last, so displayPnl, added before any
		// background, stays on top of whatever setBackground adds later.
		contentPnl.setLayout(new OverlayLayout(contentPnl));
		contentPnl.add(displayPnl);
		setContentPane(contentPnl);
		// The frame itself keeps the keyboard focus, for the controller's function keys: the popup
		// cannot move it to the root pane, and the frame asks for it again whenever its window gains
		// the focus (after a dialog) and whenever it is shown (full screen disposes and shows it).
		contentPnl.setFocusable(false);
		displayPnl.setFocusable(false);
		getRootPane().setFocusable(false);
		addWindowFocusListener(new WindowAdapter() {
			public void windowGainedFocus(WindowEvent e) {
				// later, as the focus manager's own restoring may leave no focus owner
				SwingUtilities.invokeLater(DalraToGUI.this::requestFocusInWindow);
			}
		});
		addComponentListener(new ComponentAdapter() {
			public void componentShown(ComponentEvent e) {
				requestFocus();
			}
		});
		setSize(640, 480);
	}

	/**
	 * Shows the component behind the display panel.
	 */
	public void setBackground(Component c) {
		// Only one background is kept: the previous one is removed before the new one is added.
		clearBackground();
		background = c;
		// Made unfocusable so a background such as a video component cannot draw the keys away
		// from the frame.
		c.setFocusable(false);
		contentPnl.add(c);
		// revalidate lays out the changed children under OverlayLayout and repaint draws the
		// result; adding or removing alone shows nothing new.
		contentPnl.revalidate();
		contentPnl.repaint();
	}

	public void clearBackground() {
		if (background != null)
			contentPnl.remove(background);
		background = null;
		contentPnl.revalidate();
		contentPnl.repaint();
	}
}
