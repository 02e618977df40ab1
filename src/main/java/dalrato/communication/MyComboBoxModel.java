package dalrato.communication;

import javax.swing.DefaultComboBoxModel;

/**
 * The model of the remote control's address combo box; addresses are added to it on connect.
 */
public class MyComboBoxModel extends DefaultComboBoxModel {
}
