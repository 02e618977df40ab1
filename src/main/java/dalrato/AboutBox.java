/*
 * Shows a modeless dialog over the given frame with the program's name, version and purpose, and
 * an OK button that closes it. The dialog is the listener of its own button only, so
 * actionPerformed always means OK and disposes the window.
 */
package dalrato;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AboutBox extends JDialog implements ActionListener {
	private JButton okBtn = new JButton("OK");

	public AboutBox(Frame parent) {
		super(parent, "About DalraTo");
		JPanel text = new JPanel(new GridLayout(0, 1));
		text.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		text.add(new JLabel("DalraTo"));
		text.add(new JLabel("Version 1.0"));
		text.add(new JLabel("Joystick movement and emotion measuring"));
		JPanel buttons = new JPanel();
		buttons.add(okBtn);
		okBtn.addActionListener(this);
		getContentPane().add(text, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		// pack sizes the dialog to its three labels and the button; the caller still has to make
		// it visible.
		pack();
	}

	public void actionPerformed(ActionEvent e) {
		dispose();
	}
}
