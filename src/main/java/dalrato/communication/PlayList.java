/*
 * Keeps a single-selection list of absolute audio file paths: Add opens a multi-select chooser
 * limited to sound files and appends the chosen files, while next and prev move the selection and
 * return the new path. The navigation and start buttons and the list are public so another class
 * can listen to them; this class itself handles only Add. As a DeActivatePanel, the whole list can
 * be locked and later restored.
 */
package dalrato.communication;

import dalrato.DeActivatePanel;
import dalrato.misc.SoundFileFilter;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;

/**
 * The remote control's playlist: audio files that are opened one after the other on the remote
 * side. RemotePaneControl listens to its buttons and its list.
 */
public class PlayList extends DeActivatePanel implements ActionListener {
	public JButton nextBtn = new JButton(">");

	public JButton prevBtn = new JButton("<");

	public JToggleButton startBtn = new JToggleButton("Start");

	private DefaultListModel tracks = new DefaultListModel();

	public JList trackList = new JList(tracks);

	private JButton addBtn = new JButton("Add");

	private JFileChooser fileChooser = new JFileChooser();

	public PlayList() {
		setLayout(new BorderLayout());
		trackList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		fileChooser.setFileFilter(new SoundFileFilter());
		fileChooser.setMultiSelectionEnabled(true);
		addBtn.addActionListener(this);
		startBtn.setEnabled(false);
		JPanel buttons = new JPanel();
		buttons.add(addBtn);
		buttons.add(prevBtn);
		buttons.add(startBtn);
		buttons.add(nextBtn);
		add(new JScrollPane(trackList), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
	}

	/**
	 * Adds the chosen audio files to the list.
	 */
	public void actionPerformed(ActionEvent e) {
		// Only addBtn is registered with this listener, so every event here is an Add click.
		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
			File[] files = fileChooser.getSelectedFiles();
			for (int i = 0; i < files.length; i++)
				tracks.addElement(files[i].getAbsolutePath());
		}
	}

	/**
	 * @return the selected track's path, null if none is selected
	 */
	public String getActTrack() {
		return (String) trackList.getSelectedValue();
	}

	/**
	 * Selects the next track.
	 * 
	 * @return its path, null past the end
	 */
	public String next() {
		// With nothing selected the index is -1, so next selects track 0, while prev asks for -2
		// and returns null.
		return select(trackList.getSelectedIndex() + 1);
	}

	/**
	 * Selects the previous track.
	 * 
	 * @return its path, null before the first
	 */
	public String prev() {
		return select(trackList.getSelectedIndex() - 1);
	}

	private String select(int index) {
		// Out-of-range indexes leave the selection as it is, so next on the last track returns
		// null and the last track stays selected.
		if (index < 0 || index >= tracks.size())
			return null;
		trackList.setSelectedIndex(index);
		return getActTrack();
	}
}
