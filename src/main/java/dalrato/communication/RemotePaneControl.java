/*
 * Remote-controls a server over two TCP connections to the same host and port. One is a command
 * connection that carries line-based text commands, some followed by argument lines, and a few
 * requests read their answer back at once. The other is a media connection that a background
 * thread reads for status messages. connect() opens both sockets, starts the listener, reads a
 * six-line state handshake and unlocks the controls; disconnects and errors go back through
 * initialize(), which locks the controls again and shows the Connection tab. actionPerformed
 * dispatches button events to small command methods, most of them synchronized on the frame,
 * because the listener thread also calls stopMusic, video_stop, slideFinished and disConnect.
 * Addresses, port and media folders persist in a Preferences node mirrored to dalratoControl.cfg
 * in the working directory.
 */
package dalrato.communication;

import dalrato.DeActivatePanel;
import dalrato.misc.SoundFileFilter;
import dalrato.misc.Tools;
import dalrato.misc.VideoFileFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.InvalidPreferencesFormatException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * <p>Title: RemoteControl of DalraTo</p>
 * <p>Description: This frame controls all functions of remote objects</p>
 */

public class RemotePaneControl extends JFrame implements ActionListener, WindowListener, Runnable, ListSelectionListener {
  /**
   * Command connection; connect() gives it a read timeout of timeout milliseconds, so every answer
   * read through in waits at most that long before an IOException.
   */
  private Socket socket = null;
  /**
   * Second connection to the same host and port, used only by listen() on the thread started in
   * connect(); it has no read timeout, so the listener can wait indefinitely between status
   * messages.
   */
  private Socket mediaSocket = null;
  /**
   * Editable address list; connect() dials the selected item and, after a good handshake, writes
   * every item back to prefs as address0, address1 and so on.
   */
  private JComboBox addressTxt = new JComboBox(new MyComboBoxModel());
  private JLabel jLabel1 = new JLabel();
  private JButton connectBtn = new JButton();
  private JTextField  portTxt = new JTextField();
  /**
   * Writer for command lines on socket; it stays null until the first connect(), and disConnect(),
   * listen() and windowClosing() use that null to mean no connection was ever made.
   */
  private PrintWriter out;
  /**
   * Reader for answers on socket, read right after sending by the request/answer methods (OPEN,
   * SLIDE_OPEN, VIDEO_OPEN, POLL, BLINK_STOP) and by the handshake.
   */
  private BufferedReader in = null;
  private BufferedReader mediaIn = null;
  private PrintWriter mediaOut;
  private JFileChooser slideFileChooser = new JFileChooser();
  /**
   * Loop flag for run(): connect() clears it before starting the listener, and listen() sets it
   * when the media stream ends with EXIT or end of stream.
   */
  private boolean end;
  JTextField PauseTxt = new JTextField();
  JTextField presentTxt = new JTextField();
  /**
   * DeActivatePanel instances are locked and unlocked as a whole with setDisabled() and
   * setEnabled(), which the media and slide methods use to block other panels while something
   * runs.
   */
  DeActivatePanel FreeComPnl = new DeActivatePanel();
  PlayList playListPnl = new PlayList();
  DeActivatePanel classLoaderPnl = new DeActivatePanel();
  private DeActivatePanel connectionPnl = new DeActivatePanel();
  DeActivatePanel appearencePnl = new DeActivatePanel();
  DeActivatePanel distractorPnl = new DeActivatePanel();
  DeActivatePanel videoPnl = new DeActivatePanel();
  DeActivatePanel imagePnl = new DeActivatePanel();
  DeActivatePanel soundPnl = new DeActivatePanel();
  DeActivatePanel remotePnl = new DeActivatePanel();
  JPanel jPanel11 = new JPanel();
  JCheckBox centerChk = new JCheckBox();
  JCheckBox faceChk = new JCheckBox();
  JCheckBox wormChk = new JCheckBox();
  JTextField lampTxt = new JTextField();
  JButton fullBtn = new JButton();
  JButton centerBtn = new JButton();
  JTextField middleTxt = new JTextField();
  JCheckBox tailChk = new JCheckBox();
  JRadioButton mouseChk = new JRadioButton();
  JRadioButton joyChk = new JRadioButton();
  JToggleButton blinkBox = new JToggleButton();
  /**
   * Main music toggle; actionPerformed keeps it and playListPnl.startBtn in the same selected
   * state.
   */
  JToggleButton startBtn = new JToggleButton();

  JButton openBtn = new JButton();
  JTextField musicTxt = new JTextField();
  /**
   * Remaining-time fields, filled by listen() from AUDIO_TIME and VIDEO_TIME messages.
   */
  JTextField musicTimeTxt=new JTextField("00:00:00",8);
  JTextField videoTimeTxt=new JTextField("00:00:00",8);

  /**
   * Last answer to an open request, shared by open(String), slideOpen(String) and vidOpen(String)
   * and compared with TRUE and FALSE.
   */
  String result=null;
  DeActivatePanel jPanel5 = new DeActivatePanel();
  DeActivatePanel jPanel1 = new DeActivatePanel();
  DeActivatePanel jPanel2 = new DeActivatePanel();
  DeActivatePanel jPanel6 = new DeActivatePanel();
  DeActivatePanel jPanel7 = new DeActivatePanel();
  DeActivatePanel jPanel3 = new DeActivatePanel();
  DeActivatePanel jPanel9 = new DeActivatePanel();
  DeActivatePanel jPanel10 = new DeActivatePanel();
  TitledBorder titledBorder1;
  TitledBorder titledBorder2;
  TitledBorder titledBorder3;
  TitledBorder titledBorder4;
  TitledBorder titledBorder5;
  TitledBorder titledBorder6;
  private JTabbedPane tabbedPane = new JTabbedPane();
  GridBagLayout gridBagLayout2 = new GridBagLayout();
  GridBagLayout gridBagLayout3 = new GridBagLayout();
  private GridBagLayout gridBagLayout6 = new GridBagLayout();
  GridBagLayout gridBagLayout1 = new GridBagLayout();
  Component component1;
  GridBagLayout gridBagLayout4 = new GridBagLayout();
  GridBagLayout gridBagLayout7 = new GridBagLayout();
  JTextField videoTxt = new JTextField();
  GridBagLayout gridBagLayout5 = new GridBagLayout();
  JCheckBox logChk = new JCheckBox();
  private JLabel jLabel5 = new JLabel();
  private ButtonGroup buttonGroup1 = new ButtonGroup();
  GridBagLayout gridBagLayout8 = new GridBagLayout();
  GridBagLayout gridBagLayout9 = new GridBagLayout();
  JTextField commandTxt = new JTextField();
  JButton sendBtn = new JButton();
  JButton disconnectBtn = new JButton();
  JButton prevBtn = new JButton();
  JButton lastBtn = new JButton();
  JTextField lastTxt = new JTextField();
  Insets noInsets = new Insets(0,0,0,0);
  Insets normal5Insets = new Insets(5,5,5,5);
  GridBagLayout gridBagLayout10 = new GridBagLayout();
  JButton slideStartBtn = new JButton();
  JButton slideStopBtn = new JButton();
  JLabel jLabel2 = new JLabel();
  JButton nextBtn = new JButton();
  JLabel jLabel3 = new JLabel();
  JTextField remoteTxt = new JTextField();
  JLabel jLabel4 = new JLabel();
  JLabel jLabel6 = new JLabel();
  JLabel jLabel7 = new JLabel();
  JLabel jLabel8 = new JLabel();
  JLabel jLabel9 = new JLabel();
  JLabel jLabel10 = new JLabel();
  JLabel jLabel11 = new JLabel();
  JButton loadImgBtn = new JButton();
  JButton loadSlideBt = new JButton();
  JButton slideOffBtn = new JButton();
  GridBagLayout gridBagLayout11 = new GridBagLayout();
  JToggleButton vidstartBtn = new JToggleButton();
  JButton quitSlideBtn = new JButton();
  JButton bystanderBtn = new JButton();
  private JFileChooser soundFileChooser;
  private JFileChooser videoFileChooser;
  /**
   * Preferences node for this class's package; initPrefs() imports the config file into the tree
   * before jbInit() reads addresses, port and chooser folders from it.
   */
  Preferences prefs = Preferences.userNodeForPackage(this.getClass());
  private int imageCount=9;

  /**
   * Read timeout in milliseconds for the command socket: with 10000, an open request that gets no
   * answer lands in its IOException branch after ten seconds.
   */
  private int timeout=10000;
  /**
   * Listener thread running run(); each successful connect() starts a new one.
   */
  private Thread t;
  JButton vidOpenBtn = new JButton();
  JButton jButton1 = new JButton();
  /**
   * Construct the frame
   */
  public RemotePaneControl() throws HeadlessException {
    super("DalraTo - Remote Control");
    // Preferences must be imported before jbInit(), which reads the saved port, addresses and
    // chooser folders to fill the widgets.
    initPrefs();
    try {
      // A failure while building the widgets is only printed; the frame still gets its icon and
      // its window listener.
      jbInit();
    }
    catch(Exception e) {
      e.printStackTrace();
    }
    //Set the icon
    this.setIconImage(new ImageIcon(this.getClass().getResource("fernbedienung.gif")).getImage());
    // Registering the frame routes a window close to windowClosing(), which sends EXIT when
    // connected and ends the JVM.
    addWindowListener(this);
  }
  /**
   * Dispatches by event source; components compare by identity here, so each branch matches
   * exactly one widget. The two music toggles mirror each other through setSelected, which fires
   * no ActionEvent, so the mirroring does not re-enter this method.
   */
  public void actionPerformed(ActionEvent e){
    if (e.getSource().equals(playListPnl.nextBtn)) nextMusic();
    else
    if (e.getSource().equals(playListPnl.prevBtn)) prevMusic();
    else
    if (e.getSource().equals(playListPnl.startBtn)){
      // Starting from the playlist locks its navigation and track list, because a selection change
      // would send a new OPEN through valueChanged() while the track plays.
      if (playListPnl.startBtn.isSelected()) {
        playListPnl.nextBtn.setEnabled(false);
        playListPnl.prevBtn.setEnabled(false);
        playListPnl.trackList.setEnabled(false);
        startMusic();
        startBtn.setSelected(true);
      } else {
        stopMusic();
        playListPnl.nextBtn.setEnabled(true);
        playListPnl.prevBtn.setEnabled(true);
        playListPnl.trackList.setEnabled(true);
        startBtn.setSelected(false);
      }
    }
    else
    if (e.getSource().equals(connectBtn)) connect();
    else
    if (e.getSource().equals(openBtn)) open();
    else
    if (e.getSource().equals(vidOpenBtn)) vidOpen();
    else
    if (e.getSource().equals(logChk)) {
      logging();
    }
    else
    if (e.getSource().equals(startBtn)) {
      if (startBtn.isSelected()){
        startMusic();
        playListPnl.startBtn.setSelected(true);
      }
      else {
        stopMusic();
        playListPnl.startBtn.setSelected(false);
      }
    }
    else
    if (e.getSource().equals(vidstartBtn)) {
      // The toggle's state after the click decides between start and stop.
      if (vidstartBtn.isSelected()) video_start(); else video_stop();
    } else if (e.getSource().equals(quitSlideBtn)) quitSlide();
    else
    if (e.getSource().equals(fullBtn)) fullScreen();
    else
    if (e.getSource().equals(nextBtn)) next();
    else
    if (e.getSource().equals(prevBtn)) prev();
    else
    if (e.getSource().equals(mouseChk))  mouse();
    else
    if (e.getSource().equals(joyChk)) joy();
    else
    if (e.getSource().equals(slideStartBtn)) slideShow();
    else
    if (e.getSource().equals(slideStopBtn)) slideStop();
    else
    if (e.getSource().equals(faceChk)) face();
    else
    if (e.getSource().equals(tailChk)) tail();
    else
    if (e.getSource().equals(centerBtn)) center();
    else
    if (e.getSource().equals(lastBtn)) last();
    else
    if (e.getSource().equals(wormChk)) worm();
    else
    if (e.getSource().equals(sendBtn)) sendCommand();
    else
    if (e.getSource().equals(disconnectBtn)) {
     disConnect();
    }
    else
    if (e.getSource().equals(loadSlideBt))
      slideOpen();
    else
    if (e.getSource().equals(slideOffBtn)) slideOff();
    else
    if (e.getSource().equals(blinkBox)){
      // While the lamps blink, the interval field is locked so it keeps showing the value sent
      // with BLINK_START; the hit field is refilled by blinkStop().
      if (blinkBox.isSelected()){
        middleTxt.setEnabled(false);
        lampTxt.setEnabled(false);
        blinkStart();}
      else {
        blinkStop();
        middleTxt.setEnabled(true);
        lampTxt.setEnabled(true);
      }
    }
  }
  /**
   * Sends BLINK_START followed by the interval line from lampTxt (default 200, labelled ms), then
   * locks the video, image, class loader, free command, connection and playlist panels while
   * blinking runs.
   */
  private synchronized void blinkStart(){
    out.println("BLINK_START");
    out.println(lampTxt.getText());
    out.flush();
    videoPnl.setDisabled();
    imagePnl.setDisabled();
    classLoaderPnl.setDisabled();
    FreeComPnl.setDisabled();
    connectionPnl.setDisabled();
    playListPnl.setDisabled();
    blinkBox.setText("Lamps off");
  }
  /**
   * Sends BLINK_STOP and waits on in for one answer line, which becomes the hit count in
   * middleTxt. If the read fails or times out, s stays empty and the field is cleared. The panels
   * come back only after this read returns, which can be up to the socket timeout later.
   */
  private synchronized void blinkStop(){
    String s="";
    out.println("BLINK_STOP");
    out.flush();

    try {
      s=in.readLine();
    }
    catch(IOException ex) {
      Tools.error(this,"Error getting last event","Event Errir",JOptionPane.ERROR_MESSAGE);
    }
    videoPnl.setEnabled();
    imagePnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    playListPnl.setEnabled();
    middleTxt.setText(s);
    blinkBox.setText("Lamps on");
  }
  /**
   * Opens a Bystander for the selected address; the name is resolved first, and an unknown host
   * disposes the Bystander before its connect() is called.
   */
  void bystanderBtn_actionPerformed(ActionEvent e) {
     Bystander b=new Bystander();
     try {
    b.setAddress(InetAddress.getByName(addressTxt.getSelectedItem().toString()));
     b.connect();
     }
     catch(UnknownHostException ex) {
    b.dispose();
     }
  }
  /**
   * Single-line command with no arguments; nothing is read back here.
   */
  private synchronized void center() {
    out.println("CENTER");
    out.flush();
  }

  /**
   * Sent only by slideFinished() after the listener reports SLIDE_END.
   */
  private synchronized void clear(){
    out.println("CLEAR");
    out.flush();
  }
  /**
   * Opens the command socket and then the media socket, starts the listener on the media socket,
   * then reads a six-line state handshake from the command socket: the current music file, a
   * music-playing flag, then the mouse, joystick, tail and face flags, each compared with the
   * string true.
   */
  private synchronized void connect() {
    try{
      // A non-numeric port throws NumberFormatException here before any socket exists; the first
      // catch reports it without resetting the UI.
      socket = new Socket((String) addressTxt.getSelectedItem(), Integer.parseInt(portTxt.getText()));
      mediaSocket =new Socket((String) addressTxt.getSelectedItem(), Integer.parseInt(portTxt.getText()));
      // Only the command socket gets the timeout, so each handshake readLine fails after 10 s of
      // silence.
      socket.setSoTimeout(timeout);
      out = new PrintWriter(socket.getOutputStream());
      in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
      end = false;
      // The listener starts before the handshake is read; it works only on mediaSocket, so it does
      // not compete with this method for in.
      t=new Thread(this);//open a listener-thread
      t.start();
      musicTxt.setText(in.readLine());
      // The music toggle is enabled only when the remote side reports music already playing;
      // otherwise open(String) enables it after a successful OPEN. A closed stream makes readLine
      // return null and equals throw, which the generic catch handles.
      startBtn.setSelected(in.readLine().equals("true"));
      startBtn.setEnabled(startBtn.isSelected());
      mouseChk.setSelected(in.readLine().equals("true"));
      joyChk.setSelected(in.readLine().equals("true"));
      tailChk.setSelected(in.readLine().equals("true"));
      faceChk.setSelected(in.readLine().equals("true"));
      // Linear search with equals: an address already in the list is not added again, so
      // reconnecting to localhost leaves the item count unchanged.
      boolean insert=true; //Checks if we have to add any new item to the list
      for (int i=0;i<addressTxt.getItemCount();i++){
        if (addressTxt.getItemAt(i).equals(addressTxt.getSelectedItem())){
          insert=false;
          break;
        }
      }
      if (insert) addressTxt.addItem(addressTxt.getSelectedItem());//add new address if not in list
      //Save the new values
      prefs.putInt("addressCount",addressTxt.getItemCount());
      for (int i=0;i<addressTxt.getItemCount();i++) prefs.put("address"+i,
                                                              (String) addressTxt.getItemAt(i));
      prefs.put("port",portTxt.getText());
    }
    catch(NumberFormatException ex){
      networkError(ex);
      return;
    }
    catch(Exception ex){
      initialize();
      networkError(ex);
      return;
    }
    // Reached only after a complete handshake. From here on out and in are non-null, and the
    // command methods dereference them without a check. The Free Command tab is given back first,
    // so that the lock from initialize() does not turn its buttons off again.
    FreeComPnl.setEnabled();
    openBtn.setEnabled(true);
    sendBtn.setEnabled(true);
    logChk.setEnabled(true);
    loadSlideBt.setEnabled(true);
    quitSlideBtn.setEnabled(true);
    vidOpenBtn.setEnabled(true);
    mouseChk.setEnabled(true);
    joyChk.setEnabled(true);
    tailChk.setEnabled(true);
    faceChk.setEnabled(true);
    wormChk.setEnabled(true);
    fullBtn.setEnabled(true);
    centerBtn.setEnabled(true);
    middleTxt.setEnabled(true);
    lampTxt.setEnabled(true);
    blinkBox.setEnabled(true);
    lastBtn.setEnabled(true);
    lastTxt.setEnabled(true);
    addressTxt.setEnabled(false);
    portTxt.setEnabled(false);
    connectBtn.setEnabled(false);
    playListPnl.setEnabled();
    tabbedPane.setSelectedComponent(remotePnl);
    // Shows the peer in the socket address form host/IP:port.
    remoteTxt.setText(socket.getRemoteSocketAddress().toString());
  }
  /**
   * Acts only if a writer was ever created: it sends EXIT, closes the writer and reader (closing a
   * socket stream closes its socket) and resets the UI. Preferences are saved in every case.
   */
  private synchronized void disConnect(){
    if (out != null) if (socket.isConnected()){
      out.println("EXIT");
      out.flush();
      out.close();
      try{
        in.close();
      }catch (IOException ex){/*ignore*/}
      initialize();
    }
    savePrefs();
  }
  /**
   * Sends FACE, then the checkbox state as true or false on its own line; tail() and worm() use
   * the same two-line form.
   */
  private synchronized void face() {
    out.println("FACE");
    out.println(faceChk.isSelected());
    out.flush();
  }

  private synchronized void fullScreen() {
    out.println("FULLSCREEN");
    out.flush();
  }

  /**
   * Imports dalratoControl.cfg from the working directory into the preferences tree. A missing or
   * unreadable file (IOException) or bad XML (InvalidPreferencesFormatException) is reported on
   * standard output and then overwritten by savePrefs() with the current values, so a later start
   * finds a readable file if that save succeeds.
   */
  public void initPrefs(){
    try (FileInputStream cfg = new FileInputStream("dalratoControl.cfg")) {
      Preferences.importPreferences(cfg);
    }
    catch (InvalidPreferencesFormatException ex) {
      System.out.println("Configuration file has wrong format!: "+ex.getMessage());
      this.savePrefs();
    }
    catch (IOException ex) {
      System.out.println("File corrupted: "+ex.getMessage());
      this.savePrefs();
    }
  }
  /**
   * Puts the UI into its disconnected state: command widgets off, address, port and Connect on,
   * Connection tab shown. connect() calls it on failure, disConnect() after closing the streams,
   * and run() on a listener error; it does not touch out, in or either socket.
   */
  private void initialize(){
    openBtn.setEnabled(false);
    sendBtn.setEnabled(false);
    logChk.setEnabled(false);
    loadSlideBt.setEnabled(false);
    quitSlideBtn.setEnabled(false);
    vidOpenBtn.setEnabled(false);
    mouseChk.setEnabled(false);
    joyChk.setEnabled(false);
    tailChk.setEnabled(false);
    faceChk.setEnabled(false);
    fullBtn.setEnabled(false);
    centerBtn.setEnabled(false);
    middleTxt.setEnabled(false);
    lampTxt.setEnabled(false);
    blinkBox.setEnabled(false);
    lastBtn.setEnabled(false);
    lastTxt.setEnabled(false);
    loadImgBtn.setEnabled(false);
    wormChk.setEnabled(false);
    addressTxt.setEnabled(true);
    portTxt.setEnabled(true);
    connectBtn.setEnabled(true);
    // connect() reverses this lock for FreeComPnl and playListPnl.
    classLoaderPnl.setDisabled();
    FreeComPnl.setDisabled();
    playListPnl.setDisabled();
    vidstartBtn.setSelected(false);
    vidstartBtn.setEnabled(false);
    tabbedPane.setSelectedComponent(connectionPnl);
    remoteTxt.setText("NOT CONNECTED");
  }
  /**
   * Builds all widgets and layouts once, wires listeners, and seeds address, port and file-chooser
   * folders from prefs; most command controls start disabled until connect() succeeds.
   */
  private void jbInit() throws Exception {
    loadSlideBt.setEnabled(false);
    loadSlideBt.setActionCommand("loadSlide");
    loadSlideBt.setText("Load slideshow");
    slideOffBtn.setEnabled(false);
    slideOffBtn.setText("Deactivate");
    PauseTxt.setText("30.00");
    PauseTxt.setColumns(5);
    PauseTxt.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel2.setText("Pause");
    presentTxt.setText("30.00");
    presentTxt.setColumns(5);
    presentTxt.setHorizontalAlignment(SwingConstants.TRAILING);
    jLabel6.setText("Present");
    centerChk.setSelected(true);
    centerChk.setText("Center");
    jPanel11.setAlignmentX(0.5f);
    jPanel11.setLayout(gridBagLayout11);
    logChk.setEnabled(false);
    logChk.setToolTipText("");
    logChk.setFocusPainted(true);
    logChk.setSelected(false);
    logChk.setText("Log-file on remote side");
    jLabel11.setText("Uses date and time as filename.");
    slideStopBtn.setEnabled(false);
    slideStopBtn.setOpaque(true);
    quitSlideBtn.setText("Quit Slide");
    quitSlideBtn.setEnabled(false);
    bystanderBtn.setActionCommand("Bystander");
    bystanderBtn.setText("Bystander");
    bystanderBtn.addActionListener(new RemotePaneControl_bystanderBtn_actionAdapter(this));
    buttonGroup1.add(joyChk);
    buttonGroup1.add(mouseChk);
    // With no saved value the path is null and JFileChooser uses its default directory. The audio
    // value is a full file path saved by open(String), and JFileChooser then starts in that file's
    // parent; the video value is already a folder.
    soundFileChooser = new JFileChooser(prefs.get("audioFileName",null));
    videoFileChooser = new JFileChooser(prefs.get("videoFileName",null));
    titledBorder1 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Logging");
    jPanel11.setBorder(titledBorder1);
    titledBorder2 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Appearence");
    titledBorder3 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Music");
    titledBorder4 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Video");
    titledBorder5 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Distractor");
    titledBorder6 = new TitledBorder(BorderFactory.createEtchedBorder(Color.white,new Color(165, 163, 151)),"Images");
    component1 = Box.createHorizontalStrut(8);
    soundFileChooser.setDebugGraphicsOptions(0);
    soundFileChooser.setRequestFocusEnabled(true);
    soundFileChooser.setToolTipText("");
    soundFileChooser.setFileFilter(new SoundFileFilter());
    videoFileChooser.setFileFilter(new VideoFileFilter());
    sendBtn.addActionListener(this);
    disconnectBtn.addActionListener(this);
    connectionPnl.setLayout(new GridBagLayout());
    jLabel5.setLabelFor(portTxt);
    jLabel5.setText("Port: ");
    jLabel1.setLabelFor(addressTxt);
    loadSlideBt.addActionListener(this);
    slideOffBtn.addActionListener(this);
    logChk.addActionListener(this);
    quitSlideBtn.addActionListener(this);
    connectBtn.setBackground(Color.yellow);
    connectBtn.setFont(new Font("Dialog", Font.PLAIN, 20));
    classLoaderPnl.setEnabled(false);
    classLoaderPnl.setLayout(gridBagLayout8);
    wormChk.setEnabled(false);
    jButton1.setText("Load class");
    jPanel1.setBorder(BorderFactory.createRaisedBevelBorder());
    FreeComPnl.setLayout(gridBagLayout9);
    jLabel7.setText("Command:");
    commandTxt.setSelectionStart(11);
    commandTxt.setText("");
    sendBtn.setBackground(Color.pink);
    sendBtn.setText("SEND");
    sendBtn.setEnabled(false);
    lastBtn.setEnabled(false);
    lastBtn.setText("Get Last Value");
    lastBtn.addActionListener(this);
    lastTxt.setEnabled(false);
    lastTxt.setEditable(false);
    lastTxt.setText("0;0;0;0");
    jLabel8.setFont(new Font("Dialog", Font.PLAIN, 20));
    jLabel8.setForeground(Color.red);
    jLabel8.setHorizontalAlignment(SwingConstants.LEADING);
    jLabel8.setText("Use this dialog just if you know how!");
    jLabel8.setVerticalAlignment(SwingConstants.TOP);
    jLabel9.setFont(new Font("Dialog", Font.BOLD, 25));
    jLabel9.setForeground(Color.red);
    jLabel9.setBorder(BorderFactory.createRaisedBevelBorder());
    jLabel9.setToolTipText("");
    jLabel9.setText("ATTENTION! ");
    jPanel2.setLayout(gridBagLayout10);
    slideStartBtn.setText("Start Slideshow");
    slideStopBtn.setText("Stop Slideshow");
    slideStartBtn.setEnabled(false);
    slideStartBtn.addActionListener(this);
    slideStopBtn.addActionListener(this);
    prevBtn.setEnabled(false);
    prevBtn.setActionCommand("<");
    prevBtn.setText("<");
    prevBtn.addActionListener(this);
    nextBtn.setEnabled(false);
    nextBtn.setText(">");
    nextBtn.addActionListener(this);
    loadImgBtn.setEnabled(false);
    loadImgBtn.setText("Load Images");
    jLabel4.setText("Hits:");
    jLabel4.setToolTipText("");
    wormChk.setText("Worm");
    wormChk.setSelected(true);
    wormChk.addActionListener(this);
    fullBtn.addActionListener(this);
    fullBtn.setText("Toggle Fullscreen");
    fullBtn.setEnabled(false);
    jLabel3.setText("ms");
    jLabel3.setLabelFor(lampTxt);
    joyChk.addActionListener(this);
    joyChk.setText("Joystick");
    joyChk.setEnabled(false);
    blinkBox.addActionListener(this);
    blinkBox.setText("Lamps on");
    blinkBox.setFont(new Font("Dialog", Font.PLAIN, 20));
    blinkBox.setEnabled(false);
    appearencePnl.setBorder(titledBorder2);
    appearencePnl.setLayout(gridBagLayout1);
    jPanel3.setLayout(gridBagLayout2);
    jPanel3.setBorder(BorderFactory.createRaisedBevelBorder());
    distractorPnl.setBorder(titledBorder5);
    distractorPnl.setLayout(gridBagLayout7);
    faceChk.addActionListener(this);
    faceChk.setText("Face");
    faceChk.setSelected(true);
    faceChk.setEnabled(false);
    lampTxt.setText("200");
    lampTxt.setPreferredSize(new Dimension(40, 21));
    lampTxt.setEnabled(false);
    centerBtn.addActionListener(this);
    centerBtn.setText("Center Worm");
    centerBtn.setSelected(false);
    centerBtn.setEnabled(false);
    middleTxt.setText("0");
    middleTxt.setEditable(false);
    middleTxt.setPreferredSize(new Dimension(50, 21));
    middleTxt.setEnabled(false);
    remotePnl.setLayout(gridBagLayout3);
    tailChk.addActionListener(this);
    tailChk.setText("Tail");
    tailChk.setSelected(true);
    tailChk.setEnabled(false);
    mouseChk.addActionListener(this);
    mouseChk.setText("Mouse");
    mouseChk.setEnabled(false);
    startBtn.setBackground(SystemColor.inactiveCaptionText);
    startBtn.setEnabled(false);
    startBtn.setFont(new Font("Dialog", Font.PLAIN, 20));
    startBtn.setForeground(Color.black);
    startBtn.setToolTipText("");
    startBtn.setFocusPainted(true);
    startBtn.setText("Music start");
    startBtn.addActionListener(this);
    openBtn.setEnabled(false);
    openBtn.setText("..");
    openBtn.addActionListener(this);
    musicTxt.setPreferredSize(new Dimension(200, 21));
    musicTxt.setEditable(false);
    soundPnl.setLayout(gridBagLayout4);
    videoPnl.setBorder(titledBorder4);
    videoPnl.setMaximumSize(new Dimension(32767, 32767));
    videoPnl.setLayout(gridBagLayout5);
    vidOpenBtn.addActionListener(this);
    vidOpenBtn.setText("..");
    vidOpenBtn.setEnabled(false);
    videoTxt.setEditable(false);
    videoTxt.setPreferredSize(new Dimension(200, 21));
    vidstartBtn.addActionListener(this);
    vidstartBtn.setText("Video start");
    vidstartBtn.setFocusPainted(true);
    vidstartBtn.setToolTipText("");
    vidstartBtn.setForeground(Color.black);
    vidstartBtn.setEnabled(false);
    vidstartBtn.setFont(new Font("Dialog", Font.PLAIN, 20));
    vidstartBtn.setBackground(SystemColor.inactiveCaptionText);
    imagePnl.setBorder(titledBorder6);
    imagePnl.setPreferredSize(new Dimension(12, 27));
    imagePnl.add(jPanel2);
    soundPnl.setBorder(titledBorder3);
    jLabel10.setText("Connected with: ");
    remoteTxt.setPreferredSize(new Dimension(200, 21));
    remoteTxt.setText("");
    remoteTxt.setEditable(false);
    disconnectBtn.setBackground(Color.red);
    disconnectBtn.setForeground(Color.DARK_GRAY);
    disconnectBtn.setToolTipText("");
    disconnectBtn.setSelected(false);
    disconnectBtn.setSelectedIcon(null);
    disconnectBtn.setText("Disconnect!");
    this.setResizable(false);
    // Tabs appear in the order added: Connection, Remote Control, Playlist, Free Command;
    // initialize() and connect() switch between the first two.
    tabbedPane.setPreferredSize(new Dimension(540, 540));
    this.getContentPane().add(tabbedPane);
    tabbedPane.add(connectionPnl,  "Connection");
    tabbedPane.add(remotePnl,   "Remote Control");
    tabbedPane.add(playListPnl,  "Playlist");
    tabbedPane.add(FreeComPnl,  "Free Command");
    playListPnl.setDisabled();
    addressTxt.setPreferredSize(new Dimension(100, 21));
    addressTxt.setEditable(true);
    // The list begins with localhost, followed by the saved addresses in index order; a missing
    // key falls back to 127.0.0.1.
    addressTxt.addItem("localhost");
    int addressCount=prefs.getInt("addressCount",0);
    for (int i=0;i<addressCount;i++)
      addressTxt.addItem(prefs.get("address"+i,"127.0.0.1"));
    if (addressCount==0) addressTxt.addItem("localhost");
    jLabel1.setText("Address:");
    connectBtn.setToolTipText("");
    connectBtn.setText("Connect");
    // The port text defaults to 5555 when none was saved.
    portTxt.setText(prefs.get("port","5555"));
    portTxt.setHorizontalAlignment(SwingConstants.TRAILING);
    //Add components to the panel
    connectionPnl.add(addressTxt, new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, normal5Insets, 0, 0));
    connectionPnl.add(jLabel1, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, normal5Insets, 0, 0));
    connectionPnl.add(connectBtn, new GridBagConstraints(0, 1, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 107, 11));
    connectionPnl.add(bystanderBtn, new GridBagConstraints(0, 2, 4, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    connectionPnl.add(portTxt, new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, normal5Insets, 0, 0));
    connectionPnl.add(jLabel5, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    jPanel2.add(slideStopBtn, new GridBagConstraints(0, 5, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    jPanel2.add(slideStartBtn, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
    jPanel2.add(jPanel6, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel6.add(prevBtn, null);
    jPanel6.add(nextBtn, null);
    jPanel2.add(loadSlideBt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(slideOffBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel2.add(jPanel10, new GridBagConstraints(0, 4, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    jPanel10.add(jLabel6, null);
    jPanel10.add(presentTxt, null);
    jPanel10.add(jLabel2, null);
    jPanel10.add(PauseTxt, null);
    jPanel10.add(centerChk, null);
    jPanel2.add(quitSlideBtn, new GridBagConstraints(0, 6, 1, 1, 0.0, 0.0, GridBagConstraints.SOUTH, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    classLoaderPnl.add(jButton1, new GridBagConstraints(0, 0, 1, 1, 0, 0
          , GridBagConstraints.CENTER, GridBagConstraints.NONE,
          normal5Insets, 0, 0));
    classLoaderPnl.add(jPanel1, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0
          , GridBagConstraints.CENTER, GridBagConstraints.BOTH,
          new Insets(0, 0, 0, 0), 0, 0));
    FreeComPnl.add(jLabel7, new GridBagConstraints(0, 2, 2, 1, 0, 0
          , GridBagConstraints.WEST, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    FreeComPnl.add(commandTxt, new GridBagConstraints(0, 3, 2, 1, 1.0, 0.0
            , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
            new Insets(0, 0, 0, 0), 0, 0));
    FreeComPnl.add(sendBtn, new GridBagConstraints(0, 4, 2, 1, 0, 0
          , GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(20, 0, 20, 0), 0, 0));
    FreeComPnl.add(lastBtn, new GridBagConstraints(0, 5, 1, 1, 0, 0
          , GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    FreeComPnl.add(lastTxt, new GridBagConstraints(1, 5, 2, 1, 1.0, 0
          , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
          new Insets(0, 5, 0, 0), 0, 0));
    FreeComPnl.add(jLabel8, new GridBagConstraints(0, 1, 2, 1, 0, 0
          , GridBagConstraints.NORTH, GridBagConstraints.NONE,
          new Insets(5, 0, 20, 0), 0, 52));
    FreeComPnl.add(jLabel9, new GridBagConstraints(0, 0, 2, 1, 0, 0
          , GridBagConstraints.CENTER, GridBagConstraints.NONE,
          new Insets(0, 0, 0, 0), 0, 0));
    connectBtn.addActionListener(this);
    pack();
    this.setVisible(true);
    distractorPnl.add(blinkBox, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    distractorPnl.add(lampTxt, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    distractorPnl.add(jLabel3, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    distractorPnl.add(middleTxt, new GridBagConstraints(1, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, normal5Insets, 0, 0));
    distractorPnl.add(jLabel4, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    remotePnl.add(appearencePnl, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, noInsets, 0, 0));
    remotePnl.add(distractorPnl, new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, noInsets, 0, 0));
    appearencePnl.add(centerBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    appearencePnl.add(jPanel3, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.NONE, normal5Insets, 0, 0));
    jPanel3.add(tailChk, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));
    jPanel3.add(faceChk, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    jPanel3.add(joyChk, new GridBagConstraints(0, 1, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 0), 0, 0));
    jPanel3.add(mouseChk, new GridBagConstraints(0, 2, 3, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));
    jPanel3.add(wormChk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0
      , GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    appearencePnl.add(fullBtn, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTH, GridBagConstraints.VERTICAL, normal5Insets, 0, 0));
    remotePnl.add(soundPnl, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    soundPnl.add(startBtn, new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
    soundPnl.add(musicTxt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    soundPnl.add(openBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    soundPnl.add(jPanel5, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, normal5Insets, 0, 0));

    jPanel5.add(new JLabel("Remaining: "));
    jPanel5.add(musicTimeTxt,null);
    musicTimeTxt.setEditable(false);

    remotePnl.add(videoPnl, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, noInsets, 0, 0));
    videoPnl.add(vidOpenBtn, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    videoPnl.add(vidstartBtn, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(10, 5, 10, 5), 0, 0));
    videoPnl.add(videoTxt, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
    videoPnl.add(jPanel7, new GridBagConstraints(0, 2, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

    jPanel7.add(new JLabel("Remaining: "));
    jPanel7.add(videoTimeTxt,null);
    videoTimeTxt.setEditable(false);

    remotePnl.add(imagePnl, new GridBagConstraints(1, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    remotePnl.add(jPanel9, new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    jPanel9.add(jLabel10, null);
    jPanel9.add(remoteTxt, null);
    jPanel9.add(component1, null);
    jPanel9.add(disconnectBtn, null);
    remotePnl.add(jPanel11, new GridBagConstraints(1, 3, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
    jPanel11.add(logChk, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 5, 0, 5), 0, 0));
    jPanel11.add(jLabel11, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

    //Playlist control
    playListPnl.startBtn.addActionListener(this);
    playListPnl.nextBtn.addActionListener(this);
    playListPnl.prevBtn.addActionListener(this);
    playListPnl.trackList.addListSelectionListener(this);
  }
  /**
   * JOY and MOUSE come from two radio buttons in one ButtonGroup, so only one of them is selected
   * locally at a time.
   */
  private synchronized void joy() {
    out.println("JOY");
    out.flush();
  }
  /**
   * Sends POLL and shows the single answer line in lastTxt. If the read fails or times out, the
   * default 0;0;0;0 is shown, and a null read at end of stream shows an empty field.
   */
  private synchronized void last() {
    out.println("POLL");
    out.flush();
    String s="0;0;0;0";
    try {
      s=in.readLine();
    }
    catch(IOException ex) {
      Tools.error(this,"Error getting last event","Event Errir",JOptionPane.ERROR_MESSAGE);
    }
    lastTxt.setText(s);
  }
  /**
   * While the mediaClient is open: Read strings repeatedly from the mediaClient
   */
  public void listen() throws IOException{

      // Initialize writing socket
      mediaOut = new PrintWriter(mediaSocket.getOutputStream());
      // Initialize reading socket
      mediaIn = new BufferedReader(new InputStreamReader(mediaSocket.getInputStream()));
      try{
        // Reads status lines until end of stream or EXIT; a message is acted on only when out
        // exists, which connect() ensures before it starts this thread.
        for (String inputLine;(inputLine = mediaIn.readLine()) != null && !inputLine.equals("EXIT");) {
          if (out != null) {
            // END stops both players: the toggles are cleared directly, then STOP and VIDEO_STOP
            // go out on the command socket.
            if (inputLine.equals("END")) {
              vidstartBtn.setSelected(false);
              startBtn.setSelected(false);
              stopMusic();
              video_stop();
            }
            if (inputLine.equals("SLIDE_END")){
              slideFinished();
            } else if (inputLine.equals("AUDIO_TIME")){
              String s=mediaIn.readLine();
              musicTimeTxt.setText(s+":"+mediaIn.readLine());}
            else if (inputLine.equals("VIDEO_TIME")){
              String s=mediaIn.readLine();
              videoTimeTxt.setText(s+":"+mediaIn.readLine());
            }
          }
        }
        // Normal end of the media stream: end stops run()'s loop, and disConnect() tears down the
        // command side.
        end = true;
        this.disConnect();
      }catch (Exception ex){
        Tools.error(null,"Error writing on Socket. Connection closed!\nMessage: "+ex.getMessage(),
                    "Socket-Error",JOptionPane.ERROR_MESSAGE);
        mediaSocket.close();
        mediaOut.close();
        mediaIn.close();
      }
  }
  private synchronized void loadImages(){
    out.println("IMAGE_ADD");
    out.println("");
  }
  /**
   * The checkbox state after the click decides between LOG_ON and LOG_OFF.
   */
  private void logging() {
    if (logChk.isSelected()) out.println("LOG_ON");
    else out.println("LOG_OFF");
    out.flush();
  }
  /**
   * main
   * @param args String[] - Command line parameters
   */

  public static void main(String[] args) {
    try {
      // Applies the platform look and feel before any component is created; a failure only leaves
      // the default look.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    }
    catch(Exception e) {
      e.printStackTrace();
    }
   // jbInit() makes the frame visible itself, so the instance does not have to be kept.
   new RemotePaneControl();
  }
  /**
   * Opens the given file and determines what type of file it is
   */
  private void mediaOpen(String s) {
    // Chooses by the text after the last dot, upper-cased: track.mp3 gives MP3 and is opened as
    // audio, while a video suffix opens the video chooser dialog. A name without a dot is taken
    // whole, for example song gives SONG, and matches neither branch, so nothing is sent.
    String suffix = s.substring(s.lastIndexOf(".") + 1).toUpperCase();
    if (suffix.endsWith("AVI") || suffix.endsWith("MPEG") || suffix.endsWith("MPG") ||suffix.endsWith("WMA"))
      vidOpen();
    else
    if (suffix.endsWith("MP3") || suffix.endsWith("WAV")) {
      open(s);
    }
  }
  private synchronized void mouse() {
    out.println("MOUSE");
    out.flush();
  }
  /**
   * Handles network-errors
   * @param ex Exception - receives the thrown error-Exception for debuging
   */

  private void networkError(Exception ex) {
    // Only the exception's message reaches the dialog, with this frame as its parent.
    Tools.error(this,ex.getMessage(),"Network Error",JOptionPane.ERROR_MESSAGE);
  }
  /**
   * Sends CENTER and then NEXT under one lock, so no other synchronized command can land between
   * them; prev() does the same with PREV.
   */
  private synchronized void next() {
    this.center();
    out.println("NEXT");
    out.flush();
  }
  /**
   * Asks the playlist for the next entry; null sends nothing, and any other entry goes through
   * mediaOpen() to pick audio or video handling.
   */
  private void nextMusic(){
    String s=playListPnl.next();
    if (s!=null) mediaOpen(s);
  }
  /**
   * Shows the name, sends OPEN and the path, then blocks for one answer line. FALSE, a null answer
   * or a failed read (mapped to FALSE) shows the error dialog; TRUE enables both start buttons and
   * remembers the path for the audio chooser; any other answer changes nothing.
   */
  private synchronized void open(String fileName) {
    musicTxt.setText(fileName);
    out.println("OPEN");
    out.println(fileName);
    out.flush();
    try{
      result=in.readLine(); //The server sends the answer as a boolean-string
    }catch (Exception ex){
      result="FALSE";
      System.out.println(ex.getMessage());
    }
    if (result==null || result.equals("FALSE"))
      Tools.error(this,"Error opening file:\n'"+fileName
                  +"'\nPlease use unique audio-files within the network.\n"
                  +"Wav- and MP3-Files are supported as well as CDAudio!\n\n"
                  +"Please use the following format:\n\\\\server\\directory\\\\file!","Error while opening file",
                  JOptionPane.ERROR_MESSAGE);
    else
      if (result.equals("TRUE")) {
        startBtn.setEnabled(true);
        playListPnl.startBtn.setEnabled(true);
        prefs.put("audioFileName",fileName);
      }
  }
  /**
   * Sends only after an approved dialog; the server receives the absolute local path.
   */
  private synchronized void open() {
    if (soundFileChooser.showOpenDialog(this) ==JFileChooser.APPROVE_OPTION) {
      String fileName = soundFileChooser.getSelectedFile().getAbsolutePath();
      open(fileName);
    }
  }
  private synchronized void prev() {
    this.center();
    out.println("PREV");
    out.flush();
  }
  /**
   * Mirror of nextMusic() for the previous playlist entry.
   */
  private void prevMusic(){
    String s=playListPnl.prev();
    if (s!=null) mediaOpen(s);
  }
  /**
   * Same UI reset as slideStop(), but sends SLIDE_QUIT; slide start and navigation stay off until
   * slideOpen(String) succeeds again.
   */
  private void quitSlide(){
    prevBtn.setEnabled(false);
    nextBtn.setEnabled(false);
    slideStopBtn.setEnabled(false);
    slideStartBtn.setEnabled(false);
    PauseTxt.setEnabled(true);
    presentTxt.setEnabled(true);
    videoPnl.setEnabled();
    distractorPnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    soundPnl.setEnabled();
    playListPnl.setEnabled();
    out.println("SLIDE_QUIT");
    out.flush();
  }
  /**
   * Listener thread body: an exception that escapes listen() resets the UI and is reported.
   */
  public void run() {
    try {
      // end is set only on a normal end of the media stream, so after an error handled inside
      // listen() the loop calls listen() again with end still false.
      while (!end)
        listen();
      mediaSocket.close();
    }
    catch (Exception ex){
      initialize();
      networkError(ex);
    }
  }
  /**
   * Saves all application options to the configuration file
   */
  public void savePrefs(){
    try (FileOutputStream cfg = new FileOutputStream("dalratoControl.cfg")) {
      prefs.exportSubtree(cfg);}
    catch ( BackingStoreException ex) {
      Tools.error(this,"Error saving options: \n"+ex.getMessage(),"Error!",JOptionPane.ERROR_MESSAGE);
    }catch(IOException ex){
      Tools.error(this,"Error saving options: \n"+ex.getMessage(),"Error!",JOptionPane.ERROR_MESSAGE);
    }
  }
  /**
   * Sends the field's text as one raw line without reading anything back, so any answer line the
   * server sends stays in in until the next request/answer method reads it.
   */
  private synchronized void sendCommand(){
    out.println(commandTxt.getText());
    out.flush();
  }
  /**
   * Runs on the listener thread when SLIDE_END arrives; the lock keeps its CLEAR from interleaving
   * with synchronized commands sent from the event thread.
   */
  private synchronized void slideFinished(){
    prevBtn.setEnabled(false);
    nextBtn.setEnabled(false);
    slideStartBtn.setEnabled(false);
    slideStopBtn.setEnabled(false);
    videoPnl.setEnabled();
    distractorPnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    soundPnl.setEnabled();
    playListPnl.setEnabled();
    // After SLIDE_END the other controls come back and CLEAR drops the show on the remote side,
    // so the slide commands stay off until a slideshow file is loaded again.
    this.clear();
  }
  /**
   * Sends SLIDE_OFF and turns off navigation and start; they return only after slideOpen(String)
   * succeeds.
   */
  private synchronized void slideOff(){
    out.println("SLIDE_OFF");
    out.flush();
    nextBtn.setEnabled(false);
    prevBtn.setEnabled(false);
    slideStartBtn.setEnabled(false);
  }
  /**
   * Same request/answer pattern as open(String): TRUE enables navigation, Start Slideshow and the
   * image button; FALSE, null or a failed read shows the error; any other answer changes nothing.
   */
  private synchronized void slideOpen(String fileName) {
    out.println("SLIDE_OPEN");
    out.println(fileName);
    out.flush();
    try{
      result=in.readLine(); //The server sends the answer as a boolean-string
    }catch (IOException ex){
      System.out.println(ex.getMessage());
      result="FALSE";
    }
    if (result==null || result.equals("FALSE"))
      Tools.error(this,"Error opening file:\n'"+fileName
                  +"'\nPlease use unique slideshow-files within the network.\n"
                  +"Please use the following format:\n\\\\server\\directory\\\\file!",
                  "Error while opening file",JOptionPane.ERROR_MESSAGE);
    else
      if (result.equals("TRUE")) {
        nextBtn.setEnabled(true);
        prevBtn.setEnabled(true);
        slideStartBtn.setEnabled(true);
        loadImgBtn.setEnabled(true);
      }
  }
  private synchronized void slideOpen() {
    if (slideFileChooser.showOpenDialog(this) ==JFileChooser.APPROVE_OPTION) {
      String fileName = slideFileChooser.getSelectedFile().getAbsolutePath();
      slideOpen(fileName);
    }
  }
  /**
   * Sends SLIDE_START followed by three lines: the present and pause times as typed (both default
   * 30.00) and true or false for centring. Navigation, the time fields and other panels stay
   * locked until slideStop(), quitSlide() or a SLIDE_END.
   */
  private synchronized void slideShow() {
    prevBtn.setEnabled(false);
    nextBtn.setEnabled(false);
    slideStopBtn.setEnabled(true);
    slideStartBtn.setEnabled(false);
    PauseTxt.setEnabled(false);
    presentTxt.setEnabled(false);
    videoPnl.setDisabled();
    playListPnl.setDisabled();
    distractorPnl.setDisabled();
    classLoaderPnl.setDisabled();
    FreeComPnl.setDisabled();
    connectionPnl.setDisabled();
    out.println("SLIDE_START");
    out.println(presentTxt.getText());
    out.println(PauseTxt.getText());
    out.println(Boolean.toString(centerChk.isSelected()));
    out.flush();
  }
  /**
   * Unlocks what slideShow() locked, plus the sound panel, and sends SLIDE_STOP; start and
   * navigation stay off until the next successful slideOpen(String).
   */
  private void slideStop() {
    prevBtn.setEnabled(false);
    nextBtn.setEnabled(false);
    slideStopBtn.setEnabled(false);
    slideStartBtn.setEnabled(false);
    PauseTxt.setEnabled(true);
    presentTxt.setEnabled(true);
    videoPnl.setEnabled();
    distractorPnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    soundPnl.setEnabled();
    playListPnl.setEnabled();
    out.println("SLIDE_STOP");
    out.flush();
  }
  /**
   * Sends START, then locks the video, class loader, free command and connection panels and the
   * file button while music plays; stopMusic() undoes exactly these and resets both button texts.
   */
  private synchronized void startMusic() {
   out.println("START");
   out.flush();
   videoPnl.setDisabled();
   classLoaderPnl.setDisabled();
   FreeComPnl.setDisabled();
   connectionPnl.setDisabled();
   startBtn.setText("Music stop");
   playListPnl.startBtn.setText("Stop");
   openBtn.setEnabled(false);
  }
  /**
   * Also called by listen() on END, on the listener thread, which is why it is synchronized with
   * the event-thread commands.
   */
  private synchronized void stopMusic(){
    out.println("STOP");
    out.flush();
    if(t!=null) t=null;
    videoPnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    openBtn.setEnabled(true);
    startBtn.setText("Music start");
    playListPnl.startBtn.setText("Start");
  }
  private synchronized void tail() {
    out.println("TAIL");
    out.println(tailChk.isSelected());
    out.flush();
  }
  /**
   * Runs for every selection event from the track list, adjusting or not, and each run sends OPEN
   * for getActTrack() and waits for its answer.
   */
  public void valueChanged(ListSelectionEvent le){
    open(playListPnl.getActTrack());
  }
  /**
   * Sends VIDEO_OPEN and the path and waits for one answer line. TRUE enables the video start
   * toggle and saves the chooser's selected file's parent folder for the next video chooser;
   * FALSE, null or a failed read shows the error.
   */
  private synchronized void vidOpen(String fileName) {
    out.println("VIDEO_OPEN");
    videoTxt.setText(fileName);
    out.println(fileName);
    out.flush();
    try{
      result=in.readLine(); //The server sends the answer as a boolean-string
    }catch (IOException ex){
      System.out.println(ex.getMessage());
      result="FALSE";
    }
    if (result==null || result.equals("FALSE"))
      Tools.error(this,"Error opening file:\n'"+videoFileChooser.getSelectedFile().getAbsolutePath()
                  +"'\nPlease use unique video-files within the network.\n"
                  +"Quicktime (*.mov) and MPEG4 is actually not supported!\n\n"
                  +"Please use the following format:\n\\\\server\\directory\\\\file!","Error while opening file",
                  JOptionPane.ERROR_MESSAGE);
    else
      if (result.equals("TRUE")) {
        vidstartBtn.setEnabled(true);
        prefs.put("videoFileName",videoFileChooser.getSelectedFile().getParent());
      }
  }
  private synchronized void vidOpen() {
    if (videoFileChooser.showOpenDialog(this) ==JFileChooser.APPROVE_OPTION) {
      String fileName = videoFileChooser.getSelectedFile().getAbsolutePath();
      vidOpen(fileName);
    }
  }
  /**
   * Sends VIDEO_START after locking the sound, distractor, image, class loader, free command,
   * connection and playlist panels and the video file button.
   */
  private synchronized void video_start(){
    soundPnl.setDisabled();
    distractorPnl.setDisabled();
    classLoaderPnl.setDisabled();
    FreeComPnl.setDisabled();
    connectionPnl.setDisabled();
    imagePnl.setDisabled();
    playListPnl.setDisabled();
    out.println("VIDEO_START");
    out.flush();
    vidOpenBtn.setEnabled(false);
    vidstartBtn.setText("Video stop");
  }
  /**
   * Also called by listen() on END. It disables the start toggle, so a video must be opened again
   * through vidOpen(String) before the next start.
   */
  private synchronized void video_stop(){
    out.println("VIDEO_STOP");
    out.flush();
    vidstartBtn.setEnabled(false);
    if(t!=null) t=null;
    soundPnl.setEnabled();
    distractorPnl.setEnabled();
    classLoaderPnl.setEnabled();
    FreeComPnl.setEnabled();
    connectionPnl.setEnabled();
    imagePnl.setEnabled();
    vidOpenBtn.setEnabled(true);
    playListPnl.setEnabled();
    vidstartBtn.setText("Video start");
  }
  public void windowActivated(WindowEvent e) {
  }
  public void windowClosed(WindowEvent e) {
  }
  /**
   * Saves prefs and sends EXIT only when a writer exists and the socket reports connected; the JVM
   * then exits in every case, which also ends the listener thread.
   */
  public void windowClosing(WindowEvent e) {
    if (out != null)
      if (socket.isConnected()){
        savePrefs();
        out.println("EXIT");
        out.flush();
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
  private synchronized void worm() {
    out.println("WORM");
    out.println(wormChk.isSelected());
    out.flush();
  }
}
/**
 * Forwards the Bystander button's events to RemotePaneControl.bystanderBtn_actionPerformed;
 * jbInit() registers it for that button instead of the frame's own dispatcher.
 */
class RemotePaneControl_bystanderBtn_actionAdapter implements ActionListener {
  RemotePaneControl adaptee;
  RemotePaneControl_bystanderBtn_actionAdapter(RemotePaneControl adaptee) {
    this.adaptee = adaptee;
  }
  public void actionPerformed(ActionEvent e) {
    adaptee.bystanderBtn_actionPerformed(e);
  }
}
