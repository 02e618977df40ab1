/*
 * Edits the user preferences through four pairs of parallel tables, each a key/label array and a
 * defaults array in the same order: check boxes, number spinners, text fields and colour buttons.
 * show loads every widget from the preferences with those defaults, OK writes all of them back
 * through save, and Cancel only hides, so unsaved edits are dropped at the next show. A colour
 * button keeps its chosen colour as its own background. saveToDisk exports the whole preferences
 * root to a file in the working directory.
 */
package dalrato;

import dalrato.misc.Tools;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.FileOutputStream;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;

/**
 * The options dialog: edits the preferences that DalraTo reads from Preferences.userRoot() and
 * writes them back on OK. Each put reaches the preferenceChange of the DalraToController and of
 * the DisplayPnl.
 */
public class Options extends JDialog implements ActionListener {
	/**
	 * Index i here goes with index i in FLAG_DEFAULTS, as in every other table pair, so a new
	 * entry must go into both arrays at the same place.
	 */
	private static final String[][] FLAGS = { { "face", "Show face" }, { "tail", "Show tail" },
			{ "connection", "Connect the tail" }, { "drawNose", "Draw nose" } };

	private static final boolean[] FLAG_DEFAULTS = { true, true, false, false };

	private static final String[][] NUMBERS = { { "percentage", "Joystick threshold (%)" },
			{ "order", "Joystick curve order" }, { "tailLength", "Tail length" },
			{ "headSize", "Head size" }, { "port", "Remote port (next start)" } };

	/**
	 * In NUMBERS order: 20 for percentage, 5 for order, 36 for both tailLength and headSize, 5555
	 * for port.
	 */
	private static final int[] NUMBER_DEFAULTS = { 20, 5, 36, 36, 5555 };

	private static final String[][] TEXTS = { { "libName", "Converter class" },
			{ "lv", "Left label" }, { "hv", "Right label" }, { "la", "Bottom label" },
			{ "ha", "Top label" } };

	private static final String[] TEXT_DEFAULTS = { "", "Negative", "Positive", "Calming", "Arousing" };

	private static final String[][] COLORS = { { "body", "Body" }, { "bodyChill", "Body chill" },
			{ "head", "Head" }, { "headChill", "Head chill" }, { "labels", "Labels" },
			{ "lines", "Lines" }, { "eyes", "Eyes" }, { "nose", "Nose" } };

	private static final Color[] COLOR_DEFAULTS = { Color.white, Color.yellow, Color.pink, Color.red,
			Color.gray, Color.gray, Color.yellow, Color.orange };

	private Preferences prefs = Preferences.userRoot();

	private JRadioButton mouseRb = new JRadioButton("Mouse");

	private JRadioButton joyRb = new JRadioButton("Joystick");

	private JCheckBox[] flags = new JCheckBox[FLAGS.length];

	private JSpinner[] numbers = new JSpinner[NUMBERS.length];

	private JTextField[] texts = new JTextField[TEXTS.length];

	private JButton[] colors = new JButton[COLORS.length];

	private JButton okBtn = new JButton("OK");

	private JButton cancelBtn = new JButton("Cancel");

	public Options(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		JPanel form = new JPanel(new GridLayout(0, 2, 5, 5));
		ButtonGroup input = new ButtonGroup();
		input.add(mouseRb);
		input.add(joyRb);
		form.add(mouseRb);
		form.add(joyRb);
		for (int i = 0; i < FLAGS.length; i++)
			form.add(flags[i] = new JCheckBox(FLAGS[i][1]));
		for (int i = 0; i < NUMBERS.length; i++) {
			form.add(new JLabel(NUMBERS[i][1]));
			// A plain JSpinner holds unbounded Integers; the "#" pattern shows them without
			// grouping, so 5555 is not shown as 5,555.
			form.add(numbers[i] = new JSpinner());
			numbers[i].setEditor(new JSpinner.NumberEditor(numbers[i], "#"));
		}
		for (int i = 0; i < TEXTS.length; i++) {
			form.add(new JLabel(TEXTS[i][1]));
			form.add(texts[i] = new JTextField());
		}
		for (int i = 0; i < COLORS.length; i++) {
			form.add(new JLabel(COLORS[i][1]));
			form.add(colors[i] = new JButton(" "));
			colors[i].addActionListener(this);
		}
		JPanel buttons = new JPanel();
		buttons.add(okBtn);
		buttons.add(cancelBtn);
		okBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		getContentPane().add(form, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		// All colour buttons share this listener, so any source that is neither OK nor Cancel is
		// one of them.
		if (e.getSource() == okBtn) {
			save();
			setVisible(false);
		} else if (e.getSource() == cancelBtn)
			setVisible(false);
		else {
			JButton b = (JButton) e.getSource();
			// showDialog returns null when the chooser is cancelled, which leaves the button's
			// colour unchanged.
			Color c = JColorChooser.showDialog(this, "Colour", b.getBackground());
			if (c != null)
				b.setBackground(c);
		}
	}

	/**
	 * Shows the stored preferences for editing.
	 */
	public void show() {
		// With nothing stored, mouse defaults to true; joyRb always takes the opposite of mouseRb
		// and ignores the stored "joy" key.
		mouseRb.setSelected(prefs.getBoolean("mouse", true));
		joyRb.setSelected(!mouseRb.isSelected());
		for (int i = 0; i < FLAGS.length; i++)
			flags[i].setSelected(prefs.getBoolean(FLAGS[i][0], FLAG_DEFAULTS[i]));
		for (int i = 0; i < NUMBERS.length; i++)
			numbers[i].setValue(Integer.valueOf(prefs.getInt(NUMBERS[i][0], NUMBER_DEFAULTS[i])));
		for (int i = 0; i < TEXTS.length; i++)
			texts[i].setText(prefs.get(TEXTS[i][0], TEXT_DEFAULTS[i]));
		for (int i = 0; i < COLORS.length; i++)
			colors[i].setBackground(new Color(prefs.getInt(COLORS[i][0], COLOR_DEFAULTS[i].getRGB())));
		// Every widget is filled before the dialog appears; for a modal dialog super.show does not
		// return until the dialog is hidden.
		super.show();
	}

	private void save() {
		prefs.putBoolean("mouse", mouseRb.isSelected());
		// Both radio keys are written, each the opposite of the other, so readers of either key
		// agree.
		prefs.putBoolean("joy", joyRb.isSelected());
		for (int i = 0; i < FLAGS.length; i++)
			prefs.putBoolean(FLAGS[i][0], flags[i].isSelected());
		for (int i = 0; i < NUMBERS.length; i++)
			prefs.putInt(NUMBERS[i][0], ((Integer) numbers[i].getValue()).intValue());
		for (int i = 0; i < TEXTS.length; i++)
			prefs.put(TEXTS[i][0], texts[i].getText());
		for (int i = 0; i < COLORS.length; i++)
			prefs.putInt(COLORS[i][0], colors[i].getBackground().getRGB());
	}

	/**
	 * Writes the preferences to the file dalrato.cfg.
	 */
	public void saveToDisk() {
		try {
			FileOutputStream out = new FileOutputStream("dalrato.cfg");
			// exportNode writes only the preferences root node's own keys as XML.
			prefs.exportNode(out);
			out.close();
		} catch (Exception ex) {
			// Any failure, from opening the file to writing it, ends in a message dialog; nothing
			// is thrown to the caller.
			Tools.error(this, "Error saving options: \n" + ex.getMessage(), "Error!",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
