/*
 * Swing internal frame for editing user accounts and their privilege bit masks on a remote server.
 * setRemoteServer must run first: it stores the client id and server, then asks for the caller's
 * SecurityInfo and builds one of two layouts. Administrators get a list of every user from
 * database 10 and can add, update and delete accounts. Other users see only their own name, can
 * change their password by giving the old one, and can edit privileges only if they hold bit 56.
 * getPrivilege and setPrivilege convert between the fourteen checkboxes and the long mask, and
 * databaseActionPerformed keeps the list and colours in step with later database changes.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.SizedPasswordField;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.G2Record;
import dac.data.SecurityData;
import dac.data.SecurityInfo;
import dac.data.SecurityKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.data.filters.GenericFilter;
import dac.remote.QueryResult;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.util.Util;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.rmi.RemoteException;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;

public class SecurityEdit extends JInternalFrame implements Screen, MouseListener,
                                                            KeyListener {
    private static final long serialVersionUID = 5385815200715254370L;

    /**
     * Width of the user-id column in each list row. Rows are built from the id padded to this
     * width plus a 10-character permission text, and later cut back with substring(0,
     * MAX_USERNAME) and substring(MAX_USERNAME, MAX_USERNAME + 10), so the building and parsing
     * code must agree on it.
     */
    private static final int MAX_USERNAME = 33;
    /**
     * Number of privilege checkboxes. Each array index is tied to one fixed bit in getPrivilege
     * and setPrivilege, so adding a box means editing both methods.
     */
    private static final int MAX_PRIVILEGE = 14;

    /**
     * Both stay null until setRemoteServer runs, and the handlers use remoteServer without a null
     * check, so that call must come before any user action.
     */
    private RemoteClientId clientId = null;
    private RemoteServer remoteServer = null;

    private final JButton addUpdateButton, clearScreenButton, deleteUserButton;
    /**
     * Column headings over the user list. Like the list itself, they are visible only in the
     * administrator layout.
     */
    private final JLabel listPermitLabel;
    private final JLabel listUserLabel;
    private final JLabel newPasswordLabel;
    private final JLabel oldPasswordLabel;
    private final JCheckBox passwordChangeCheckbox;
    private final JCheckBox[] privilegeCheckboxes;

    private final SizedPasswordField newPasswordField, oldPasswordField;
    private final SizedTextField userName;

    /**
     * Always backed by a DefaultListModel, which the casts in databaseActionPerformed and
     * updateAdminUI depend on.
     */
    private final JList<String> userList;
    private final JScrollPane userScrollPane;

    // CONSTRUCTOR OF SecurityEdit
    SecurityEdit (final String t) {

        // JInternalFrame arguments are title, resizable, closable, maximizable and iconifiable, so
        // all four are enabled.
        super(t, true, true, true, true);

        // With no layout manager every component's position comes from setBounds, and a component
        // never given bounds has zero size and cannot be seen.
        getContentPane().setLayout(null);

        addUpdateButton = new JButton(getMsg("ADD/UPDATE"));
        clearScreenButton = new JButton(getMsg("CLEAR"));
        deleteUserButton = new JButton(getMsg("DELETE"));
        passwordChangeCheckbox = new JCheckBox(getMsg("Change Password"));
        // The order of the boxes below is a contract: index 0 maps to bit 0, and so on up to index
        // 13 for bit 56, as shown in getPrivilege.
        privilegeCheckboxes = new JCheckBox[MAX_PRIVILEGE];
        privilegeCheckboxes[0] = new JCheckBox(getMsg("Add to databases"));
        privilegeCheckboxes[1] = new JCheckBox(getMsg("Delete from databases"));
        privilegeCheckboxes[2] = new JCheckBox(getMsg("Purge/archive material usage records"));
        privilegeCheckboxes[3] = new JCheckBox(getMsg("Download WSB and line recipes"));
        privilegeCheckboxes[4] = new JCheckBox(getMsg("Download parameters"));
        privilegeCheckboxes[5] = new JCheckBox(getMsg("Keypad Access"));
        privilegeCheckboxes[6] = new JCheckBox(getMsg("Control screens"));
        privilegeCheckboxes[7] = new JCheckBox(getMsg("Register Certificate"));
        privilegeCheckboxes[8] = new JCheckBox(getMsg("View screens"));
        privilegeCheckboxes[9] = new JCheckBox(getMsg("Generate Report"));
        privilegeCheckboxes[10] = new JCheckBox(getMsg("AIMS"));
        privilegeCheckboxes[11] = new JCheckBox(getMsg("Setup preferences"));
        privilegeCheckboxes[12] = new JCheckBox(getMsg("Server shutdown and startup"));
        privilegeCheckboxes[13] = new JCheckBox(getMsg("Security administration"));

        final JLabel userNameLabel = new JLabel(getMsg("UserName"));
        oldPasswordLabel = new JLabel(getMsg("Old Password"), JLabel.CENTER);
        newPasswordLabel = new JLabel(getMsg("New Password"), JLabel.CENTER);
        listPermitLabel = new JLabel(getMsg("Change Password"), JLabel.LEFT);
        listUserLabel = new JLabel(getMsg("User ID"));
        final JLabel privilegesLabel = new JLabel(getMsg("Security privileges:"));

        userList = new JList<>( new DefaultListModel<String>() );
        userScrollPane = new JScrollPane(userList);

        // Both password fields are created here but get no bounds in the constructor;
        // clearScreenButton_Clicked, updateAdminUI, updateUserUI or a list click later decide
        // which of them is visible.
        newPasswordField = new SizedPasswordField( 20 );
        oldPasswordField = new SizedPasswordField( 20 );

        userName = new SizedTextField( 20 );

        setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);

        oldPasswordField.setEchoChar('*');
        newPasswordField.setEchoChar('*');

        // The two setup ids are the same ones databaseActionPerformed watches, so colours set here
        // can be changed live; colors[0] becomes the background and colors[1] the foreground.
        final Color[] colors = G2Client.get().getColors( new int[] { 2000016,
                                                                     2000036 },
                                                         new int[] { SetupData.SECURITY_BG,
                                                                     SetupData.SECURITY_FG } );
        getContentPane().setBackground(colors[0]);
        getContentPane().setForeground(colors[1]);

        newPasswordField.setBackground(G2Prefs.FIELD_BG);
        oldPasswordField.setBackground(G2Prefs.FIELD_BG);
        userName.setBackground(G2Prefs.FIELD_BG);
        userList.setBackground(G2Prefs.FIELD_BG);

        passwordChangeCheckbox.setFont(G2Prefs.CHECKBOX_FONT);
        addUpdateButton.setFont(G2Prefs.BUTTON_FONT);
        clearScreenButton.setFont(G2Prefs.BUTTON_FONT);
        deleteUserButton.setFont(G2Prefs.BUTTON_FONT);

        listPermitLabel.setFont(G2Prefs.LABEL_FONT);
        listUserLabel.setFont(G2Prefs.LABEL_FONT);
        privilegesLabel.setFont(G2Prefs.LABEL_FONT);
        newPasswordLabel.setFont(G2Prefs.LABEL_FONT);
        oldPasswordLabel.setFont(G2Prefs.LABEL_FONT);
        userNameLabel.setFont(G2Prefs.LABEL_FONT);

        newPasswordField.setFont(G2Prefs.FIELD_FONT);
        oldPasswordField.setFont(G2Prefs.FIELD_FONT);
        userName.setFont(G2Prefs.FIELD_FONT);

        userList.setFont(G2Prefs.LIST_FONT);

        // First row: the user name label and field. The password fields fill the right side of
        // this row and the next one once their bounds are set.
        userNameLabel.setBounds(6, 26, 200, 25);
        userName.setBounds(210, 26, 100, 25);
        passwordChangeCheckbox.setBounds(6, 61, 180, 25);

        privilegesLabel.setBounds(6, 95, 300, 25);

        addUpdateButton.setBounds(6, 515, 200, 25);
        clearScreenButton.setBounds(248, 515, 150, 25);

        // Set privilege checkbox boundaries and fonts
        for (int i = 1; i < MAX_PRIVILEGE + 1; i++) {
            // Boxes are laid out in two columns, seven rows apart by 30 pixels. Odd i goes left at
            // x=6 and even i goes right at x=335, and both formulas give the same row for a pair:
            // i=3 gives 3/2=1 and i=4 gives (4-1)/2=1, so boxes 2 and 3 share y=155.
            if (i % 2 == 0)
                privilegeCheckboxes[i - 1].setBounds(335, 125 + ((i - 1) / 2) * 30, 320, 25);
            else
                privilegeCheckboxes[i - 1].setBounds(6, 125 + (i / 2) * 30, 320, 25);

            // The array slot is i-1 because the loop counts from 1 to make the odd/even column
            // test work.
            privilegeCheckboxes[i - 1].setFont(G2Prefs.CHECKBOX_FONT);
        }

        // The user list sits below the last checkbox row, which starts at y=305.
        userScrollPane.setBounds(6, 360, 584, 150);

        deleteUserButton.setBounds(440, 515, 150, 25);
        listUserLabel.setBounds(6, 335, 200, 20);
        listPermitLabel.setBounds(240, 335, 200, 20);

        privilegesLabel.setForeground(this.getForeground());
        newPasswordField.setForeground(G2Prefs.FIELD_FG);
        oldPasswordField.setForeground(G2Prefs.FIELD_FG);
        userName.setForeground(G2Prefs.FIELD_FG);
        userList.setForeground(G2Prefs.FIELD_FG);

        getContentPane().add(oldPasswordLabel);
        getContentPane().add(newPasswordLabel);
        getContentPane().add(listPermitLabel);
        getContentPane().add(listUserLabel);
        getContentPane().add(userNameLabel);
        getContentPane().add(userName);
        getContentPane().add(passwordChangeCheckbox);
        getContentPane().add(privilegesLabel);
        getContentPane().add(oldPasswordField);
        getContentPane().add(newPasswordField);
        getContentPane().add(addUpdateButton);
        getContentPane().add(clearScreenButton);
        getContentPane().add(userScrollPane);

        // Non-opaque checkboxes let the content pane's configured background show through.
        for( final JCheckBox cb : privilegeCheckboxes ) {
            cb.setOpaque(false);
            getContentPane().add(cb);
        }

        getContentPane().add(deleteUserButton);

        // getParent() returns the content pane only after the add calls above, so these colour
        // copies must stay after them or the parent would be null.
        passwordChangeCheckbox.setForeground( passwordChangeCheckbox.getParent().getForeground() );
        passwordChangeCheckbox.setBackground( passwordChangeCheckbox.getParent().getBackground() );

        listPermitLabel.setForeground( listPermitLabel.getParent().getForeground() );
        listUserLabel.setForeground( listUserLabel.getParent().getForeground() );
        newPasswordLabel.setForeground( newPasswordLabel.getParent().getForeground() );
        oldPasswordLabel.setForeground( oldPasswordLabel.getParent().getForeground() );
        userNameLabel.setForeground( userNameLabel.getParent().getForeground() );
        // Delete starts disabled and is enabled only when a non-admin row is clicked in the list.
        deleteUserButton.setEnabled(false);

        // No ActionListeners are used: buttons act only on mouse release or an Enter key press,
        // both routed through the listener methods below.
        addUpdateButton.addMouseListener(this);
        clearScreenButton.addMouseListener(this);
        deleteUserButton.addMouseListener(this);
        addUpdateButton.addKeyListener(this);
        clearScreenButton.addKeyListener(this);
        deleteUserButton.addKeyListener(this);
        passwordChangeCheckbox.addKeyListener(this);
        userName.addKeyListener(this);
        userList.addMouseListener(this);

        // Registers this frame to receive databaseActionPerformed calls for database changes.
        G2Client.get().addDatabaseListener( this );

    } // ENDOF SecurityEdit's CONSTRUCTOR

    /**
     * Adds or updates the account named in the user field. Non-administrators go through a
     * separate path that can change only their own password and privilege mask. Administrators
     * first GET the record to decide between UPDATE and ADD.
     */
    private void addUpdateButton_Clicked() {
        // CREATE NEW USER OR UPDATE NEW USER

        final String userId = userName.getText().trim();

        // An empty or all-blank name stops here; the password fields are cleared so no typed
        // password is left on screen.
        if( userId.isEmpty() ) {
            G2Client.showMessage(
                    getMsg("Attention"),
                    getMsg("Can't create new user"), getMsg("Okay"));
            oldPasswordField.setText("");
            newPasswordField.setText("");
            return;
        }

        try {

            final SecurityKey key = new SecurityKey();
            final SecurityData data = new SecurityData();

            key.setUserId(userId);

            // The new password is trimmed, and an empty value means the password is to stay
            // unchanged in every branch below.
            final String newpwd = new String(newPasswordField.getPassword()).trim();

            // A non-administrator can only change his own password and privileges
            final SecurityInfo secInfo = remoteServer.getSecurityInfo(clientId);
            // Non-administrator path: the password changes through updateUserPassword, which also
            // checks the old password, but only when the field is enabled and a new password was
            // typed.
            if ( !secInfo.isAdmin() ) {
                // Ok, simple password change.
                final String oldpwd = new String(oldPasswordField.getPassword()).trim();
                // The new password field is disabled in updateUserUI when the caller's permit flag
                // is off, so such users skip the password change.
                if(newPasswordField.isEnabled()) {
                    if ( !newpwd.isEmpty() ) {
                        if ( !remoteServer.updateUserPassword(clientId, oldpwd, newpwd) ) {
                            G2Client.showMessage(getMsg("Attention"),
                                    getMsg("Old password incorrect"), getMsg("Okay"));
                            oldPasswordField.setText("");
                            newPasswordField.setText("");
                            return;
                        }
                    }
                }
                // Both fields are cleared on success as well, so a retried click never sends the
                // same passwords twice.
                oldPasswordField.setText("");
                newPasswordField.setText("");
                // privileges
                final long privilege = getPrivilege();
                // if has security privilege and privilege is not the same with old one
                if ( secInfo.hasPrivilege(56L)
                        && secInfo.privilege != privilege ) {
                    // The mask is sent only when the caller holds bit 56 and it differs from the
                    // current one. On failure the checkboxes are reset from secInfo, so the screen
                    // does not show privileges the server refused.
                    if (!remoteServer.updateUserPrivileges(clientId, privilege) ) {
                        G2Client.showMessage(getMsg("Attention"),
                                getMsg("Error resetting privileges"),
                                getMsg("Okay"));
                        setPrivilege(secInfo);
                    }
                }
                // This path returns without clearing the form, so the user's own name stays in the
                // locked field.
                return;
            }

            // Administrator path: the checkbox and mask are read here and used for both an update
            // and a new user.
            final boolean passwordPermission = passwordChangeCheckbox.isSelected();
            final long privilege = getPrivilege();

            // does user exist in record?
            final SecurityData dat = new SecurityData();
            // A result of 0 means the user exists. Any other result, not only a missing record,
            // leads to the ADD branch.
            final RemoteRecord record = remoteServer.remoteRequest(clientId,
                    10,
                    DatabaseMethod.GET,
                    key, dat);


            if(record.result == 0) { // UPDATE A USER
                // The fetched record is edited and sent back, so fields this screen does not show
                // keep their stored values.
                SecurityData data1 = (SecurityData)record.data;

                // is it ADMIN?
                if ( userId.equals("admin") ) {
                    // get old password
                    String oldPwd = new String(oldPasswordField.getPassword()).trim();
                    // must always check for correct ADMIN password (internal)
                    if ( !remoteServer.updateUserPassword(clientId, oldPwd, newpwd) ) {
                        // Wrong - just clean the screen
                        G2Client.showMessage(getMsg("Attention"),getMsg("Old password incorrect"),getMsg("Okay"));
                        clearScreenButton_Clicked();
                        return;
                    }
                    // Ok...continuing updating... password already updated
                    // reset privileges
                    data1.setPrivilege(privilege);
                    // set an 'administrator' privilege
                    data1.setSecurity((short) 4);
                    // The account named "admin" always ends with permission on and the security
                    // value 4 set just above, whatever the checkbox shows. Its password was
                    // already changed by updateUserPassword, which rejects a wrong old password.
                    data1.setPermission(true);
                }
                else {
                    // update privileges if it changed
                    if ( privilege != data1.getPrivilege() )
                        data1.setPrivilege(privilege);
                    // update permission
                    if ( data1.getPermission() != passwordPermission ) {
                        // For other users the mask and the permission flag are written only when
                        // they differ from the stored values.
                        data1.setPermission(passwordPermission);
                    }
                }
                // update password only if it was changed
                if (newPasswordField.isEnabled() && !newpwd.isEmpty()) {
                    // A disabled field or an empty entry leaves the stored password as it was.
                    data1.setPassword(newpwd);
                }
                // push this record back to the server
                final RemoteRecord rec = remoteServer.remoteRequest(clientId,
                        10,
                        DatabaseMethod.UPDATE,
                        key, data1);
                // A failed update shows a message, but the form is still cleared at the end of the
                // method.
                if( rec.result != 0 ) {
                    G2Client.showMessage(getMsg("Attention"), getMsg("Update unsuccess"), getMsg("Okay"));
                }
            }
            else { // NEW ONE USER
                // A new user gets the typed password, or an empty one when the field is disabled.
                if ( newPasswordField.isEnabled() )
                    data.setPassword(newpwd);
                else
                    data.setPassword("");
                data.setPermission(passwordPermission);
                data.setPrivilege(privilege);

                final RemoteRecord rec = remoteServer.remoteRequest(clientId,
                        10,
                        DatabaseMethod.ADD,
                        key, data);

                // A non-zero result from ADD, such as a second add racing with another client,
                // only shows a message.
                if( rec.result != 0 ) {
                    G2Client.showMessage(getMsg("Attention"),
                            getMsg("Can't create new user"),
                            getMsg("Okay"));
                }
            }
            // The form is reset after both update and add, whether or not they succeeded. The list
            // is not edited here; it changes only through databaseActionPerformed.
            clearScreenButton_Clicked();
        }
        catch (final RemoteException e) {
            // A remote failure only prints the stack trace and leaves the form as typed.
            e.printStackTrace();
        }

    } // ENDOF FUNCTION addUpdateButton_Clicked

    /**
     * Resets every input and the list selection, then asks the server who the caller is to
     * position the password fields. Administrators see only the new password in the first row;
     * others see old and new in two rows.
     */
    private void clearScreenButton_Clicked() {
        final SecurityInfo secInfo;
        try {
            userName.setText("");
            oldPasswordField.setText("");
            newPasswordField.setText("");
            userName.setEnabled(true);
            userName.requestFocus();
            passwordChangeCheckbox.setSelected(false);
            passwordChangeCheckbox.setEnabled(true);
            passwordChangeCheckbox.setVisible(true);
            deleteUserButton.setEnabled(false);
            userList.clearSelection();

            // uncheck all
            for( final JCheckBox cb : privilegeCheckboxes )
                cb.setSelected(false);

            // The role is read again on each clear rather than cached, so the layout follows the
            // server's current answer.
            secInfo = remoteServer.getSecurityInfo(clientId);
        }
        catch (final RemoteException re) {
            System.err.println(" (SecurityEdit: clearScreenButton_Clicked):");
            re.printStackTrace();
            // On a remote failure the inputs are already cleared, but the password fields keep
            // their previous layout.
            return;
        }

        if ( secInfo.isAdmin() ) {
            // Zero bounds hide the old password label and field without removing them from the
            // pane.
            oldPasswordLabel.setBounds(0, 0, 0, 0);
            oldPasswordField.setBounds(0, 0, 0, 0);
            newPasswordLabel.setBounds(310, 26, 180, 25);
            newPasswordField.setBounds(490, 26, 100, 25);
        }
        else {
            oldPasswordLabel.setBounds(310, 26, 180, 25);
            oldPasswordField.setBounds(490, 26, 100, 25);
            newPasswordLabel.setBounds(310, 61, 180, 25);
            newPasswordField.setBounds(490, 61, 100, 25);
        }

    } // ENDOF FUNCTION clearScreenButton_Clicked

    /**
     * Handles change events. For database 10, updates add or refresh a user row and deletes remove
     * one. For database 10001, the two colour setup ids recolour the content pane. All other
     * events are ignored.
     */
    @Override
    public void databaseActionPerformed(final DatabaseAction request) {
        if ( request.getDatabaseCode() == 10 ) {

            final SecurityKey key = (SecurityKey)request.getKey();
            final SecurityData data = (SecurityData)request.getData();

            if ( request.getMethod().isUpdate() ) {
                // Builds a row in the same format updateAdminUI uses and mouseReleased parses: the
                // padded user id, then localized ON or OFF padded to 10.
                final String user = Util.pad(key.getUserId().trim(), MAX_USERNAME);
                final String prm = Util.pad(data.getPermission() ?
                        getMsg("ON") : getMsg("OFF"), 10);
                Util.addItem(userList, user + prm, MAX_USERNAME);
            }
            else if ( request.getMethod() == DatabaseMethod.DELETE ) {
                // The cast relies on the DefaultListModel created in the constructor.
                final DefaultListModel<String> listmodel = (DefaultListModel<String>)userList.getModel();
                final String uid = key.getUserId().trim();
                String userid;

                for (int i = 0; i < listmodel.getSize(); i++) {
                    // Rows are matched on their trimmed id column, and the loop stops at the first
                    // match, so at most one row is removed per event.
                    userid = listmodel.getElementAt(i).substring(0, MAX_USERNAME).trim();
                    if ( uid.equals(userid) ) {
                        listmodel.removeElementAt(i);
                        break;
                    }
                }
            }
        }
        else if ( request.getDatabaseCode() == 10001 && request.getMethod().isUpdate() ) {
            final SetupKey key =  (SetupKey)request.getKey();
            final SetupData data = (SetupData)request.getData();

            // new Color(int) takes red, green and blue from bits 16-23, 8-15 and 0-7 and makes the
            // colour fully opaque.
            if ( key.getId() == 2000016 )
                getContentPane().setBackground( new Color( data.getInt() ) );
            else if ( key.getId() == 2000036 )
                getContentPane().setForeground( new Color( data.getInt() ) );
        }

    } // ENDOF FUNCTION databaseActionPerformed

    /**
     * Deletes the user selected in the list after a confirmation dialog; with no selection it does
     * nothing.
     */
    private void deleteUserButton_Clicked() {
        if( userList.getSelectedValue() == null)
            return;

        // The id is the first MAX_USERNAME characters of the row, trimmed of padding.
        final String userId = userList.getSelectedValue().substring(0, MAX_USERNAME).trim();

        try {
            final int ret = G2Client.showMessage(
                    getMsg("Warning"), getMsg("Are you sure you want to delete") + " " + userId + "?",
                    getMsg("Yes"), getMsg("No"));

            // Only a return value of 1 goes on to delete; any other answer leaves the account in
            // place.
            if( ret == 1) {
                final SecurityKey key = new SecurityKey();
                final SecurityData data = new SecurityData();

                key.setUserId(userId);

                // DELETE is sent with an empty data object because only the key identifies the
                // record.
                final RemoteRecord rec = remoteServer.remoteRequest(clientId,
                        10,
                        DatabaseMethod.DELETE, key, data);

                // A failure names the user in the message, and the form is cleared in either case.
                if( rec.result != 0 ) {
                    G2Client.showMessage(getMsg("Attention"), getMsg("Error -- deleting user") + " " + userId, getMsg("Okay"));
                }
                clearScreenButton_Clicked();
            }
        }
        catch (final RemoteException e) {
            e.printStackTrace();
        }

    } // ENDOF FUNCTION deleteUserButton_Clicked

    /**
     * Builds the privilege mask by OR-ing one bit for each checked box. Unchecked boxes add
     * nothing, so with none checked the result is 0. For example, boxes 0 and 13 give 1 |
     * 0x100000000000000, the bits at positions 0 and 56.
     */
    private long getPrivilege(){

        long privilege = 0;

        if(privilegeCheckboxes[0].isSelected())
            privilege |= 1L;

        if(privilegeCheckboxes[1].isSelected())
            privilege |= 2L;

        if(privilegeCheckboxes[2].isSelected())
            privilege |= 4L;

        // The bits are not consecutive: indices 3 to 7 take bits 8 to 12, indices 8 and 9 take
        // bits 16 and 17, and index 10 takes bit 24.
        if(privilegeCheckboxes[3].isSelected())
            privilege |= 0x100L;

        if(privilegeCheckboxes[4].isSelected())
            privilege |= 0x200L;

        if(privilegeCheckboxes[5].isSelected())
            privilege |= 0x400L;

        if(privilegeCheckboxes[6].isSelected())
            privilege |= 0x800L;

        if(privilegeCheckboxes[7].isSelected())
            privilege |= 0x1000L;

        if(privilegeCheckboxes[8].isSelected())
            privilege |= 0x10000L;

        if(privilegeCheckboxes[9].isSelected())
            privilege |= 0x20000L;

        if(privilegeCheckboxes[10].isSelected())
            privilege |= 0x1000000L;

        // From here on the bits lie above 31, at positions 32, 33 and 56, which is why the mask
        // must be a long.
        if(privilegeCheckboxes[11].isSelected())
            privilege |= 0x100000000L;

        if(privilegeCheckboxes[12].isSelected())
            privilege |= 0x200000000L;

        if(privilegeCheckboxes[13].isSelected())
            privilege |= 0x100000000000000L;

        return privilege;

    } // ENDOF FUNCTION getPrivilege

    /**
     * Takes the client id and server from the connection. With a null server the frame stays in
     * the state the constructor left it.
     */
    @Override
    public void setRemoteServer(final ServerConnection sc) {
        clientId = sc.clientId;
        remoteServer = sc.server;

        if (remoteServer != null) {
            updateUserFields();
        }

    } // ENDOF FUNCTION setRemoteServer

    /**
     * Chooses the layout from the caller's SecurityInfo. A null answer shows a message and leaves
     * the frame unconfigured.
     */
    private void updateUserFields() {

        try {
            final SecurityInfo secInfo = remoteServer.getSecurityInfo(clientId);
            if( secInfo == null ) {
                G2Client.showMessage(getMsg("Attention"), getMsg("Security information incorrect"), getMsg("Okay"));
                return;
            }
            if ( secInfo.isAdmin() )
                // administrator
                updateAdminUI();
            else
                // other users
                updateUserUI(secInfo);
        }
        catch( final RemoteException e ){
            e.printStackTrace();
        }

    } // ENDOF FUNCTION updateUserFields

    // if it's an administrator update its UI
    private void updateAdminUI() {
        ((DefaultListModel<String>)userList.getModel()).clear();

        // Administrator layout: the list and delete controls are shown, and only the new password
        // field is placed, so the old password field stays hidden until the "admin" row is chosen.
        userScrollPane.setVisible(true);
        deleteUserButton.setVisible(true);
        listPermitLabel.setVisible(true);
        listUserLabel.setVisible(true);

        newPasswordLabel.setBounds(310, 26, 180, 25);
        newPasswordField.setBounds(490, 26, 100, 25);

        try {
            SecurityKey key = new SecurityKey();
            SecurityData data = new SecurityData();
            // Records are read in batches. Each new request is built from the last key and data
            // read in the batch before, and the loop ends on a non-zero result or an empty batch.
            QueryResult result = remoteServer.multiRequest(clientId,
                    10, new GenericFilter(key, data, "", 100));

            while ( result.result == 0 && result.size() > 0 ) {
                for( final G2Record rec : (Iterable<G2Record>) result ) {
                    String userName;
                    final String password;

                    key = (SecurityKey)rec.key;
                    data = (SecurityData)rec.data;

                    userName = Util.pad(key.getUserId().trim(), MAX_USERNAME);
                    password = (data.getPermission() ?
                            Util.pad(getMsg("ON"), 10) :
                            Util.pad(getMsg("OFF"), 10));

                    Util.addItem(userList, userName + password, MAX_USERNAME);
                }
                result = remoteServer.multiRequest(clientId,
                        10, new GenericFilter(key, data, "", 100));
            }
        }
        catch(final IOException e) {
            e.printStackTrace();
        }

    } // ENDOF FUNCTION updateAdminUI

    // if it's not an administrator update its UI only
    private void updateUserUI(final SecurityInfo secInfo) {

        // Non-administrator layout: the list, delete and Clear controls are hidden or disabled,
        // and the name is fixed to the caller's own username.
        userScrollPane.setVisible(false);
        deleteUserButton.setVisible(false);
        listPermitLabel.setVisible(false);
        listUserLabel.setVisible(false);
        userName.setText(secInfo.username);
        userName.setEnabled(false);
        passwordChangeCheckbox.setEnabled(false);
        clearScreenButton.setEnabled(false);

        // The old password field is shown here because a non-administrator password change must
        // pass the old password to updateUserPassword.
        oldPasswordLabel.setBounds(310, 26, 180, 25);
        oldPasswordField.setBounds(490, 26, 100, 25);
        newPasswordLabel.setBounds(310, 61, 180, 25);
        newPasswordField.setBounds(490, 61, 100, 25);

        // get user privileges
        setPrivilege(secInfo);

        // Bit 56 is the one set by the last checkbox. Without it every privilege box is disabled,
        // so the caller can see their privileges but not change them.
        final boolean cansecure = secInfo.hasPrivilege(56L);
        if (!cansecure) {
            for( final JCheckBox cb : privilegeCheckboxes )
                cb.setEnabled(false);
        }

        // check/uncheck permission check box
        if(secInfo.permit)
            passwordChangeCheckbox.setSelected(true);
        else {
            // With the permit flag off, both password fields are disabled. Add/Update is also
            // disabled when the caller cannot edit privileges either, since nothing would be left
            // to change.
            passwordChangeCheckbox.setSelected(false);
            oldPasswordField.setEnabled(false);
            newPasswordField.setEnabled(false);
            // disable edit requests
            if (!cansecure)
                addUpdateButton.setEnabled(false);
        }

    } // ENDOF FUNCTION updateUserUI

    // set user privileges
    private void setPrivilege(final SecurityInfo secInfo) {

        // Inverse of getPrivilege, but it passes bit positions instead of masks: 8 here pairs with
        // 0x100 there, and 56 with 0x100000000000000. Any change to one mapping must be mirrored
        // in the other.
        privilegeCheckboxes[0].setSelected(secInfo.hasPrivilege(0L));
        privilegeCheckboxes[1].setSelected(secInfo.hasPrivilege(1L));
        privilegeCheckboxes[2].setSelected(secInfo.hasPrivilege(2L));
        privilegeCheckboxes[3].setSelected(secInfo.hasPrivilege(8L));
        privilegeCheckboxes[4].setSelected(secInfo.hasPrivilege(9L));
        privilegeCheckboxes[5].setSelected(secInfo.hasPrivilege(10L));
        privilegeCheckboxes[6].setSelected(secInfo.hasPrivilege(11L));
        privilegeCheckboxes[7].setSelected(secInfo.hasPrivilege(12L));
        privilegeCheckboxes[8].setSelected(secInfo.hasPrivilege(16L));
        privilegeCheckboxes[9].setSelected(secInfo.hasPrivilege(17L));
        privilegeCheckboxes[10].setSelected(secInfo.hasPrivilege(24L));
        privilegeCheckboxes[11].setSelected(secInfo.hasPrivilege(32L));
        privilegeCheckboxes[12].setSelected(secInfo.hasPrivilege(33L));
        privilegeCheckboxes[13].setSelected(secInfo.hasPrivilege(56L));

    } // ENDOF FUNCTION setPrivilege

    @Override
    public void keyReleased(final KeyEvent ke) {}
    @Override
    public void keyTyped(final java.awt.event.KeyEvent ke) {}

    /**
     * Enter on a focused, enabled button runs the same action as a mouse release. Enter on the
     * change-password checkbox flips its state. Other keys are ignored.
     */
    @Override
    public void keyPressed(final KeyEvent ke) {
        final Component c = ke.getComponent();

        // The user name field has this listener too, but Enter there matches no branch and does
        // nothing.
        if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            if ( c == addUpdateButton && addUpdateButton.isEnabled() )
                addUpdateButton_Clicked();
            else if ( c == clearScreenButton && clearScreenButton.isEnabled() )
                clearScreenButton_Clicked();
            else if ( c == deleteUserButton && deleteUserButton.isEnabled() )
                deleteUserButton_Clicked();
            else if ( c == passwordChangeCheckbox )
                // check changed
                if (passwordChangeCheckbox.isSelected())
                    passwordChangeCheckbox.setSelected(false);
                else
                    passwordChangeCheckbox.setSelected(true);
        }

    } // ENDOF FUNCTION keyPressed

    @Override
    public void mouseEntered(final MouseEvent me) {}
    @Override
    public void mouseExited(final MouseEvent e) {}
    @Override
    public void mousePressed(final MouseEvent e) {}
    @Override
    public void mouseClicked(final MouseEvent e) {}

    /**
     * Dispatches releases on the buttons to their actions. A release on the list fills the form
     * from the selected row and the server's stored privileges.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void mouseReleased(final MouseEvent me) {
        final Component c = me.getComponent();

        try {
            if (c == addUpdateButton && addUpdateButton.isEnabled())
                addUpdateButton_Clicked();
            else if (c == clearScreenButton && clearScreenButton.isEnabled())
                clearScreenButton_Clicked();
            else if (c == deleteUserButton && deleteUserButton.isEnabled())
                deleteUserButton_Clicked();
            else if (c == userList) {
                // Ok let's fill user fields from userlist
                if(userList.getSelectedValue() == null)
                    return;
                // show change password check box if it's not admin
                final String selectedUser = userList.getSelectedValue();
                // The id column is cut from the row by fixed width, in the same format
                // databaseActionPerformed and updateAdminUI build.
                final String user = selectedUser.substring(0, MAX_USERNAME).trim();

                userName.setText(user);

                // For the "admin" row the name is locked, delete is disabled and both password
                // fields are shown, because addUpdateButton_Clicked checks the old admin password
                // before changing it.
                if( user.equals("admin") ) {
                    passwordChangeCheckbox.setVisible(false);
                    userName.setEnabled(false);
                    deleteUserButton.setEnabled(false);
                    // admin must give the old password too, so show both password fields
                    oldPasswordLabel.setBounds(310, 26, 180, 25);
                    oldPasswordField.setBounds(490, 26, 100, 25);

                    newPasswordLabel.setBounds(310, 61, 180, 25);
                    newPasswordField.setBounds(490, 61, 100, 25);
                }
                else {
                    // Other rows can be renamed into a new user or deleted, and only the new
                    // password is shown because an administrator sets it without the old one.
                    passwordChangeCheckbox.setVisible(true);
                    userName.setEnabled(true);
                    deleteUserButton.setEnabled(true);
                    oldPasswordLabel.setBounds(0, 0, 0, 0);
                    oldPasswordField.setBounds(0, 0, 0, 0);
                    newPasswordLabel.setBounds(310, 26, 180, 25);
                    newPasswordField.setBounds(490, 26, 100, 25);
                    // The permission column holds the localized ON or OFF text, so it is compared
                    // to getMsg("ON") rather than a fixed string.
                    final String permission = selectedUser.substring(MAX_USERNAME, MAX_USERNAME + 10).trim();
                    // check/uncheck 'Change password' checkbox

                    if( permission.equals(getMsg("ON")) )
                        passwordChangeCheckbox.setSelected(true);
                    else
                        passwordChangeCheckbox.setSelected(false);
                }
                // get user privileges from a server and check/uncheck privileges

                final SecurityKey key = new SecurityKey();
                // The privilege checkboxes are not part of the row, so they are fetched again from
                // the server for the chosen user.
                final SecurityData data = new SecurityData();
                key.setUserId(user);
                final RemoteRecord rec = remoteServer.remoteRequest(clientId,
                        10,
                        DatabaseMethod.GET, key, data);

                // On a non-zero result the checkboxes keep whatever state they had before the
                // click.
                if(rec.result == 0)
                    setPrivilege( new SecurityInfo((SecurityKey)rec.key, (SecurityData)rec.data) );
            }
        }
        catch( final RemoteException e ) {
            e.printStackTrace();
        }

    } // ENDOF FUNCTION mouseReleased

    /**
     * Every visible string in this frame is looked up through G2Client.getText with the fixed
     * group value 18, using the English text as the key.
     */
    private static String getMsg(final String key) {
        return G2Client.getText((short) 18, key);
    }

}
