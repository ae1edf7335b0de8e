/*
 * An internal window for editing phrase texts that are stored by language, group and item number,
 * either in the local database through G2Client or on a remote server. When master is 2 it lists
 * the English (code 0) texts of the chosen screen's group and lets the user add or replace them
 * one row at a time. Any other master value shows each master-language phrase beside its text in a
 * target language, with per-row translation and a whole-group copy. The index of the chosen screen
 * in the combo is the group number, and the screen's flag decides whether reads go local or
 * remote. setRemoteServer must run before the list is filled or editing is enabled. After that,
 * combo changes reload the list, and selecting a row fetches that row's master word for display.
 */
package dac.screens;

import dac.G2Prefs;
import dac.awt.SizedTextField;
import dac.data.DatabaseAction;
import dac.data.DatabaseMethod;
import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.SetupData;
import dac.data.SetupKey;
import dac.remote.RemoteClientId;
import dac.remote.RemoteRecord;
import dac.remote.RemoteServer;
import dac.remote.ServerConnection;
import dac.remote.SessionId;
import dac.util.Util;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * All buttons and combos report to this one listener, and actionPerformed tells them apart by the
 * action commands set in the constructor.
 */
public class LanguageEdit extends JInternalFrame implements ActionListener, Screen
{
    private static final long serialVersionUID = -4723023359209099612L;
    /**
     * Stays null until setRemoteServer; remote reads and writes, and canEdit, depend on it.
     */
    private RemoteServer remoteServer = null;
    private RemoteClientId clientId = null;
    private boolean changesMade;
    private LanguageKey langKey;
    private LanguageData langData;
    /**
     * 2 selects add mode (master-language rows only); any other value selects translate mode. Only
     * 1 and 2 also offer the fixed target languages.
     */
    private short master;
    /**
     * False until setRemoteServer runs with a non-null server; it gates the Copy and Translate
     * buttons.
     */
    private boolean canEdit = false;
    private JButton translateButton;
    private JButton copyButton;
    /**
     * Read-only display of the selected row's master-language word, or the not-found message.
     */
    private JTextField wordSelectedLabel;
    /**
     * Holds the text being typed; both add and translate read it and clear it after a successful
     * write.
     */
    private SizedTextField wordSizedTextField;
    private JList<String> phraseList;
    private JComboBox<LanguageItem> translateChoice, masterChoice;
    private JComboBox<ScreenItem> screenChoice;
    /**
     * Kept in step with selectedGroup: the screen is always the combo entry at index
     * selectedGroup.
     */
    private ScreenItem selectedScreen;
    private short selectedGroup;
    private LanguageItem fromLanguage;
    private LanguageItem toLanguage;
    /**
     * Action commands that actionPerformed switches on; the three SEL_ ones come from the combos
     * and the rest from the buttons.
     */
    private static final String SEL_SCREEN = "screen";
    private static final String SEL_SRC_LANG = "from_lang";
    private static final String SEL_DST_LANG = "to_lang";
    private static final String ADD = "add";
    private static final String COPY = "copy";
    private static final String XLATE = "xlate";

    LanguageEdit(final String title, final short master)
    {
        // The four flags make the frame resizable, closable, maximizable and iconifiable.
        super(title, true, true, true, true);
        this.master = master;
        // With no layout manager, the setBounds calls below place every component.
        getContentPane().setLayout(null);
        changesMade = false;
        final JButton addButton = new JButton(getMsg("Add/Update"));
        translateButton = new JButton(getMsg("Translate"));
        copyButton = new JButton(getMsg("Copy"));
        translateChoice = new JComboBox<LanguageItem>();
        masterChoice = new JComboBox<LanguageItem>();
        final JLabel masterLabel = new JLabel(getMsg("Master Language"));
        final JLabel screenLabel = new JLabel(getMsg("Screen"));
        final JLabel translatedLabel = new JLabel(getMsg("Translated Language"));
        wordSelectedLabel = new JTextField();
        wordSelectedLabel.setEditable(false);
        phraseList = new JList<String>(new DefaultListModel<String>());
        phraseList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final JScrollPane listPane = new JScrollPane(phraseList);
        wordSizedTextField = new SizedTextField(255);
        setSize(G2Prefs.SCREENWIDTH, G2Prefs.SCREENHEIGHT);
        addButton.setBounds(20, 500, 160, 24);
        translateButton.setBounds(440, 500, 160, 24);
        copyButton.setBounds(10, 500, 160, 24);
        masterLabel.setBounds(38, 76, 150, 25);
        screenLabel.setBounds(9, 5, 100, 25);
        translatedLabel.setBounds(318, 76, 200, 25);
        wordSelectedLabel.setBounds(9, 413, 600, 33);
        wordSizedTextField.setBounds(9, 450, 600, 33);
        listPane.setBounds(9, 101, 600, 310);
        translateChoice.setBounds(318, 43, 166, 25);
        masterChoice.setBounds(42, 43, 166, 25);
        addButton.setFont(G2Prefs.BUTTON_FONT);
        translateButton.setFont(G2Prefs.BUTTON_FONT);
        copyButton.setFont(G2Prefs.BUTTON_FONT);
        masterLabel.setFont(G2Prefs.LABEL_FONT);
        screenLabel.setFont(G2Prefs.LABEL_FONT);
        translatedLabel.setFont(G2Prefs.LABEL_FONT);
        wordSelectedLabel.setFont(G2Prefs.LABEL_FONT);
        translateChoice.setFont(G2Prefs.CHOICE_FONT);
        masterChoice.setFont(G2Prefs.CHOICE_FONT);
        wordSizedTextField.setFont(G2Prefs.FIELD_FONT);
        final G2Client client = G2Client.get();
        // Reads the colours for the same two setup ids that databaseActionPerformed watches, so
        // later changes to those settings recolour this window while it is open.
        final Color[] colors = client.getColors(new int[] { 2000045,
                2000052 }, new int[] {
                SetupData.LANGUAGE_BG, SetupData.LANGUAGE_FG});
        getContentPane().setBackground(colors[0]);
        getContentPane().setForeground(colors[1]);
        // Only masters 1 and 2 get target languages 1-12. For any other value, the target list
        // holds just the three custom slots, codes 13-15.
        if (this.master == 1 || this.master == 2)
        {
            translateChoice.addItem(new LanguageItem(getMsg("Danish"), 1));
            translateChoice.addItem(new LanguageItem(getMsg("Dutch"), 2));
            translateChoice.addItem(new LanguageItem(getMsg("Finnish"), 3));
            translateChoice.addItem(new LanguageItem(getMsg("French"), 4));
            translateChoice.addItem(new LanguageItem(getMsg("German"), 5));
            translateChoice.addItem(new LanguageItem(getMsg("Italian"), 6));
            translateChoice.addItem(new LanguageItem(getMsg("Portuguese"), 7));
            translateChoice.addItem(new LanguageItem(getMsg("Spanish"), 8));
            translateChoice.addItem(new LanguageItem(getMsg("Polish"), 9));
            translateChoice.addItem(new LanguageItem(getMsg("Swedish"), 10));
            translateChoice.addItem(new LanguageItem(getMsg("Turkish"), 11));
            translateChoice.addItem(new LanguageItem(getMsg("Czech"), 12));
        }
        translateChoice.addItem(new LanguageItem(
                getMsg("Custom") + " 1", 13));
        translateChoice.addItem(new LanguageItem(
                getMsg("Custom") + " 2", 14));
        translateChoice.addItem(new LanguageItem(
                getMsg("Custom") + " 3", 15));
        // The default target is the first entry: Danish (code 1) when master is 1 or 2, otherwise
        // Custom 1 (code 13).
        toLanguage = translateChoice.getItemAt(0);
        // Source codes run 0-12. English, code 0, is the language that searchAdd reads and add
        // mode writes.
        masterChoice.addItem(new LanguageItem(getMsg("English"), 0));
        masterChoice.addItem(new LanguageItem(getMsg("Danish"), 1));
        masterChoice.addItem(new LanguageItem(getMsg("Dutch"), 2));
        masterChoice.addItem(new LanguageItem(getMsg("Finnish"), 3));
        masterChoice.addItem(new LanguageItem(getMsg("French"), 4));
        masterChoice.addItem(new LanguageItem(getMsg("German"), 5));
        masterChoice.addItem(new LanguageItem(getMsg("Italian"), 6));
        masterChoice.addItem(new LanguageItem(getMsg("Portuguese"), 7));
        masterChoice.addItem(new LanguageItem(getMsg("Spanish"), 8));
        masterChoice.addItem(new LanguageItem(getMsg("Polish"), 9));
        masterChoice.addItem(new LanguageItem(getMsg("Swedish"), 10));
        masterChoice.addItem(new LanguageItem(getMsg("Turkish"), 11));
        masterChoice.addItem(new LanguageItem(getMsg("Czech"), 12));
        fromLanguage = masterChoice.getItemAt(0);
        // The list index of each screen is its language group
        screenChoice = new JComboBox<ScreenItem>(new ScreenItem[] {
                new ScreenItem(getMsg("Advanced Purge-Archive"), 35),
                new ScreenItem(getMsg("Edit-Blender"), 97),
                new ScreenItem(getMsg("Certificate"), 11),
                new ScreenItem(getMsg("Control-Line"), 26),
                new ScreenItem(getMsg("Download-Line"), 25),
                new ScreenItem(getMsg("Download-Blender"), 46),
                new ScreenItem(getMsg("Export Data"), 47),
                new ScreenItem(getMsg("MlanDac"), 8, true),
                new ScreenItem(getMsg("Import Data"), 63),
                new ScreenItem(getMsg("Edit-Line"), 37),
                new ScreenItem(getMsg("Edit-Line Recipe"), 22),
                new ScreenItem(getMsg("Edit-Material"), 77),
                new ScreenItem(getMsg("MlanClient"), 119),
                new ScreenItem(getMsg("Purge/Archive"), 18),
                new ScreenItem(getMsg("Recipe"), 64),
                new ScreenItem(getMsg("Report"), 62),
                new ScreenItem(getMsg("Report Window"), 13),
                new ScreenItem(getMsg("Edit-Retrieval Time"), 17),
                new ScreenItem(getMsg("Security"), 39),
                new ScreenItem(getMsg("Setup"), 163),
                new ScreenItem(getMsg("View-Blender"), 38),
                new ScreenItem(getMsg("View-Line"), 41),
                new ScreenItem(getMsg("G2 Server"), 18, true),
                new ScreenItem(getMsg("G2 Server Window"), 111, true),
                new ScreenItem(getMsg("Supplier"), 24),
                new ScreenItem(getMsg("Date"), 19),
                new ScreenItem(getMsg("Receive"), 22),
                new ScreenItem(getMsg("AIMS"), 65),
                new ScreenItem(getMsg("View-Plant"), 17),
                new ScreenItem(getMsg("AIMS Server"), 15, true),
                new ScreenItem(getMsg("Ack Form"), 22, true),
                new ScreenItem(getMsg("Supplier Ack"), 5, true),
                new ScreenItem(getMsg("Shipment Form"), 26, true),
                new ScreenItem(getMsg("Shipment Ack"), 5, true),
                new ScreenItem(getMsg("Gateway"), 31),
                new ScreenItem(getMsg("Language"), 78),
                new ScreenItem(getMsg("StatusBar"), 129),
                new ScreenItem(getMsg("Keypad Screen"), 23),
                new ScreenItem(getMsg("Trend Screen"), 83),
                new ScreenItem(getMsg("Filter Screen"), 36),
                new ScreenItem(getMsg("AIMSHistory"), 45),
                new ScreenItem(getMsg("DNS Control"), 35),
                new ScreenItem(getMsg("Thruput Report"), 31),
                new ScreenItem(getMsg("Inventory Level"), 25),
                new ScreenItem(getMsg("Yield Screen"), 67),
                new ScreenItem(getMsg("Yield Blender"), 49),
                new ScreenItem(getMsg("Special report"), 35)
          });
        screenChoice.setBounds(119, 5, 221, 25);
        screenChoice.setFont(G2Prefs.CHOICE_FONT);
        // Group 0, the first screen in the combo, is the initial selection, so setRemoteServer
        // first loads that group's rows.
        selectedGroup = 0;
        selectedScreen = screenChoice.getItemAt(selectedGroup);
        addButton.setFont(G2Prefs.BUTTON_FONT);
        translateButton.setFont(G2Prefs.BUTTON_FONT);
        copyButton.setFont(G2Prefs.BUTTON_FONT);
        phraseList.setFont(G2Prefs.LIST_FONT);
        getContentPane().add(wordSizedTextField);
        getContentPane().add(addButton);
        getContentPane().add(copyButton);
        getContentPane().add(translateButton);
        getContentPane().add(masterLabel);
        getContentPane().add(translateChoice);
        getContentPane().add(masterChoice);
        getContentPane().add(translatedLabel);
        getContentPane().add(screenLabel);
        getContentPane().add(wordSelectedLabel);
        getContentPane().add(screenChoice);
        getContentPane().add(listPane);
        // Add mode hides every translation control and leaves only the screen combo, list, text
        // fields and Add. Translate mode hides Add instead.
        if (this.master == 2)
        {
            copyButton.setVisible(false);
            translateButton.setVisible(false);
            masterLabel.setVisible(false);
            translateChoice.setVisible(false);
            masterChoice.setVisible(false);
            translatedLabel.setVisible(false);
        }
        else
        {
            addButton.setVisible(false);
        }
        // Stays disabled until listItemSelected finds a master word for the selected row and the
        // user can edit.
        translateButton.setEnabled(false);
        // Shared scratch key and record. writePhrase, listItemSelected, searchAdd and
        // searchTranslate all overwrite them, and the remote paths may replace them with returned
        // objects.
        langKey = new LanguageKey();
        langData = new LanguageData();
        addButton.setActionCommand(ADD);
        addButton.addActionListener(this);
        translateButton.setActionCommand(XLATE);
        translateButton.addActionListener(this);
        copyButton.setActionCommand(COPY);
        copyButton.addActionListener(this);
        translateChoice.setActionCommand(SEL_DST_LANG);
        translateChoice.addActionListener(this);
        screenChoice.setActionCommand(SEL_SCREEN);
        screenChoice.addActionListener(this);
        masterChoice.setActionCommand(SEL_SRC_LANG);
        masterChoice.addActionListener(this);
        // Ignoring adjusting events means a drag or click sequence triggers one database lookup,
        // on the final selection. Programmatic selection in translateButton_Clicked also lands
        // here.
        phraseList.addListSelectionListener(new ListSelectionListener()
        {
            @Override
            public void valueChanged(final ListSelectionEvent event)
            {
                if (!event.getValueIsAdjusting()) { listItemSelected(); }
            }
        });
        // Registers this window for the database notifications handled in databaseActionPerformed.
        G2Client.get().addDatabaseListener(this);
    }

    @Override
    public final void databaseActionPerformed(final DatabaseAction action)
    {
        // Only update methods on database 10001 are handled. Key and data are cast to the setup
        // types on that basis.
        if (action.getDatabaseCode() == 10001 && action.getMethod().isUpdate())
        {
            final SetupKey key = (SetupKey)action.getKey();
            final SetupData data = (SetupData)action.getData();
            // These are the same two setup ids the constructor reads. The stored int becomes an
            // RGB colour.
            if (key.getId() == 2000045)
            {
                getContentPane().setBackground(new Color(data.getInt()));
            }
            else if (key.getId() == 2000052)
            {
                getContentPane().setForeground(new Color(data.getInt()));
            }
        }
    }

    @Override
    public final void setRemoteServer(final ServerConnection conn)
    {
        // The client id is kept even if the connection carries no server; remote requests pass it,
        // with or without a session.
        clientId = conn.clientId;
        try {
            remoteServer = conn.server;
            // With a null server, canEdit keeps its previous value, which is false until a server
            // has been seen.
            if (remoteServer != null) { canEdit = G2Client.get().canUserEdit(); }
            copyButton.setEnabled(canEdit);
            // This first fill of the list happens here, not in the constructor, because remote
            // groups need the server.
            if (master == 2)
            {
                searchAdd();
            }
            else
            {
                searchTranslate();
            }
        } catch (final Exception e) {
            // Any failure during the first load is only logged, so the list may be empty or partly
            // filled.
            System.err.println("(LanguageEdit:setRemoteServer)");
            e.printStackTrace();
        }
    }

    /** Groups whose phrases are kept on the remote server. */
    static boolean isRemoteGroup(final int group)
    {
        // These numbers are exactly the screenChoice indices built with the true flag (MlanDac 7,
        // G2 Server 22 and 23, AIMS Server 29, and the form and ack screens 30-33). Writes route
        // by this test, but reads route by ScreenItem.isRemote, so the two lists must change
        // together.
        return (group == 7 ||
                group == 22 ||
                group == 23 ||
                group == 29 ||
                group == 30 ||
                group == 31 ||
                group == 32 ||
                group == 33);
    }

    /**
     * Sets the shared langKey and langData to (language, group, item) and word, then routes the
     * write by group number. isRemoteGroup groups go to the remote server, and all others go to
     * the local database 10002. It returns true only for a zero result; a RemoteException counts
     * as failure. Callers that use langKey or langData afterwards see these values.
     */
    private boolean writePhrase(final int language, final int group,
            final int item, final String word)
    {
        boolean success = true;
        langKey.setLanguage((short)language);
        langKey.setGroup((short)group);
        langKey.setItem((short)item);
        langData.setWord(word);
        if (isRemoteGroup(group))
        {
            try {
                // The remote write uses the client id directly rather than an open session.
                final RemoteRecord rec = remoteServer.remoteRequest(
                        clientId, 9, DatabaseMethod.WRITE, langKey, langData);
                success = rec.result == 0;
            } catch (final RemoteException e) {
                success = false;
            }
        }
        else
        {
            final G2Client client = G2Client.get();
            success = client.localRequest(10002, DatabaseMethod.WRITE,
                    langKey, langData) == 0;
        }
        return success;
    }

    /**
     * Writes the typed text under the master language at the selected row's item number, and
     * refreshes that row. With no row selected nothing is written. Returns false when nothing was
     * written (no row, or a failed write) so a pending switch in actionPerformed can stop.
     */
    private boolean addButton_Clicked()
    {
        // In add mode the master combo is hidden, so fromLanguage stays at its first entry,
        // English code 0. That matches the language searchAdd lists.
        final int languageCode = fromLanguage.languageCode;
        final int selectedIndex = phraseList.getSelectedIndex();
        if (selectedIndex == -1) { return false; }
        String word = wordSizedTextField.getText().trim();
        if (selectedIndex > 0 && word.length() == 0) { word = ""; }
        // The group and item come from the current screen and row. For example, row 3 of group 18
        // is written as item 3 of group 18.
        if (writePhrase(languageCode, selectedGroup, selectedIndex, word))
        {
            changesMade = false;
            wordSizedTextField.setText("");
            ((DefaultListModel<String>)phraseList.getModel()).set(selectedIndex,
                    Util.pad(String.valueOf(selectedIndex), 4) +
                    Util.pad(word, 58));
            return true;
        }
        else
        {
            G2Client.showMessage(getMsg("Attention"), getMsg(
                    "Error adding/updating item."), getMsg("Okay"));
            return false;
        }
    }

    /**
     * Reads one group, starting at item 0 (or the next item if it is missing) and stepping with
     * NEXT until the result is nonzero or the returned key leaves the language or the group. Items
     * outside the array are skipped, and slots with no stored record keep their prior value.
     */
    private void loadRemotePhrases(final short language, final short group, final String[] phrases)
            throws RemoteException
    {
        final LanguageKey key = new LanguageKey();
        key.setLanguage(language);
        key.setGroup(group);
        key.setItem((short)0);
        final LanguageData data = new LanguageData();
        // Reading happens inside one remote session so NEXT can walk the records. The finally
        // block closes the session even when a request throws.
        final SessionId session = remoteServer.openSession(
                clientId, 9);
        try {
        RemoteRecord rec = remoteServer.remoteRequest(session,
                9, DatabaseMethod.GET, key, data);
        if (rec.result != 0) { rec = remoteServer.remoteRequest(session,
                9, DatabaseMethod.GET_NEXT, key, data); }    // no item 0: start at the next
        // The remote call returns the found record in rec rather than filling the passed objects,
        // so the bounds test and the next step use rec.key and rec.data.
        while (rec.result == 0 &&
                ((LanguageKey)rec.key).getLanguage() == language &&
                ((LanguageKey)rec.key).getGroup() == group)
        {
            final LanguageKey recKey = (LanguageKey)rec.key;
            final LanguageData recData = (LanguageData)rec.data;
            final short item = recKey.getItem();
            // Items outside 0..length-1 are skipped rather than stopping the walk.
            if (item >= 0 && item < phrases.length)
            {
                phrases[item] = recData.getWord().trim();
            }
            rec = remoteServer.remoteRequest(session,
                    9, DatabaseMethod.NEXT, recKey, recData);
        }
        } finally {
        remoteServer.closeSession(session);
        }
    }

    /**
     * The local counterpart of loadRemotePhrases. It opens a session on database 10002, reads item
     * 0 or the next record, and steps with NEXT while records stay in the same language and group.
     * It copies each in-range item's trimmed word into its slot and leaves other slots unchanged.
     * A negative language returns at once and touches nothing.
     */
    private void loadPhrases(final short language, final short group, final String[] phrases)
    {
        if (language < 0) { return; }
        final G2Client client = G2Client.get();
        final LanguageKey key = new LanguageKey();
        key.setLanguage(language);
        key.setGroup(group);
        key.setItem((short)0);
        final LanguageData data = new LanguageData();
        final SessionId session = client.openLocalSession(10002);
        int result = client.localSessionRequest(session, 10002,
                DatabaseMethod.GET, key, data);
        if (result != 0) { result = client.localSessionRequest(session, 10002,
                DatabaseMethod.GET_NEXT, key, data); }    // no item 0: start at the next
        // Local requests fill key and data in place, so the loop tests the passed key itself after
        // each call.
        while (result == 0 && key.getLanguage() == language && key.getGroup() == group)
        {
            final short item = key.getItem();
            if (item >= 0 && item < phrases.length)
            {
                phrases[item] = data.getWord().trim();
            }
            result = client.localSessionRequest(session, 10002,
                    DatabaseMethod.NEXT, key, data);
        }
        client.closeLocalSession(session);
    }

    /**
     * Copies every master-language phrase of the current group into the target language, one write
     * per list row. It is reached only in translate mode, where the Copy button is visible. It
     * stops at the first failed write; rows already written stay written.
     */
    private void copyButton_Clicked()
    {
        // The list's row count, which equals the screen's phraseCount after a load, sets the array
        // size. An empty list means nothing to copy.
        final int size = phraseList.getModel().getSize();
        if (size < 1) { return; }
        final short language = (short)fromLanguage.languageCode;
        String phrases[] = null;
        // The read source follows the screen flag, matching how the list was loaded.
        if (selectedScreen.isRemote)
        {
            try {
                phrases = new String[size];
                loadRemotePhrases(language, selectedGroup, phrases);
            } catch (final RemoteException e) { phrases = null; }
        }
        else
        {
            phrases = new String[size];
            loadPhrases(language, selectedGroup, phrases);
        }
        // phrases is null only when the remote read threw. The local path always leaves an array.
        if (phrases == null)
        {
            G2Client.showMessage(getMsg("Attention"), getMsg(
                    "No Languages defined for this screen"), getMsg("Okay"));
            return;
        }
        final int languageCode = toLanguage.languageCode;
        for (int i = 0; i < phrases.length; i++)
        {
            // Missing master items become empty strings, so every row gets a target entry. For
            // example, with 5 rows and stored items 0, 1 and 3, items 2 and 4 are written as "".
            if (phrases[i] == null) { phrases[i] = ""; }
            if (!writePhrase(languageCode, selectedGroup, i, phrases[i].trim()))
            {
                G2Client.showMessage(getMsg("Attention"), getMsg(
                        "Error adding/updating item."), getMsg("Okay"));
                break;
            }
            final DefaultListModel<String> model = (DefaultListModel<String>)phraseList.getModel();
            // The first 42 characters are the 4-wide index and the 38-wide master column of the
            // translate layout. Only the target column is replaced.
            final String text = model.get(i).substring(0, 42);
            model.set(i, text + "  " + Util.pad(phrases[i], 38));
            phraseList.setVisibleRowCount(i);
        }
    }

    /**
     * Looks up the master-language word for the selected row (fromLanguage, selectedGroup, row
     * index) and shows it. It enables Translate only when the word exists and the user can edit. A
     * missing selection clears the label and disables Translate.
     */
    private void listItemSelected()
    {
        // The row index is used directly as the item number, because list rows are built in item
        // order starting at 0.
        final short index = (short)phraseList.getSelectedIndex();
        if (index < 0)
        {
            translateButton.setEnabled(false);
            wordSelectedLabel.setText(null);
            return;
        }
        langKey.setLanguage((short)fromLanguage.languageCode);
        langKey.setGroup(selectedGroup);
        langKey.setItem(index);
        if (selectedScreen.isRemote)
        {
            try {
                final RemoteRecord rec = remoteServer.remoteRequest(clientId,
                        9, DatabaseMethod.GET, langKey, langData);
                // A result of -4 is handled as "not found"; any other nonzero result leaves the
                // label and button as they were.
                if (rec.result == -4)
                {
                    wordSelectedLabel.setText(getMsg("Word was not found in database."));
                    translateButton.setEnabled(false);
                }
                else if (rec.result == 0)
                {
                    // The returned objects replace the shared scratch key and record, so later
                    // writes reuse them.
                    langKey = (LanguageKey)rec.key;
                    langData = (LanguageData)rec.data;
                    wordSelectedLabel.setText(langData.getWord().trim());
                    translateButton.setEnabled(canEdit);
                }
            } catch (final RemoteException e) {}
        }
        else
        {
            final G2Client client = G2Client.get();
            final int rec = client.localRequest(10002,
                    DatabaseMethod.GET, langKey, langData);
            if (rec == -4)
            {
                wordSelectedLabel.setText(getMsg("Word was not found in database."));
                translateButton.setEnabled(false);
            }
            else if (rec == 0)
            {
                wordSelectedLabel.setText(langData.getWord().trim());
                translateButton.setEnabled(canEdit);
            }
        }
        // Moves focus to the entry field so the user can type right after choosing a row.
        wordSizedTextField.requestFocus();
    }

    /**
     * Fills the add-mode list with the English (code 0) texts of the selected group. It shows one
     * row per phraseCount slot, and slots with no stored text stay blank. Reading stops at the
     * first record whose item is at or beyond phraseCount, or that leaves language 0 or the group.
     */
    private void searchAdd()
    {
        final String phrases[] = new String[selectedScreen.phraseCount];
        String s;
        ((DefaultListModel<String>)phraseList.getModel()).clear();
        // The language is fixed at 0 here, unlike loadPhrases, which takes fromLanguage.
        final int languageCode = 0;
        langKey.setLanguage((short)0);
        langKey.setGroup(selectedGroup);
        langKey.setItem((short)0);
        // Reads route by the screen flag, while writePhrase routes the same group by
        // isRemoteGroup.
        if (!selectedScreen.isRemote)
        {
            final G2Client client = G2Client.get();
            final SessionId session = client.openLocalSession(10002);
            int result = client.localSessionRequest(session, 10002,
                  DatabaseMethod.GET, langKey, langData);
            if (result != 0) { result = client.localSessionRequest(session, 10002,
                  DatabaseMethod.GET_NEXT, langKey, langData); }    // no item 0: start at the next
            while (result == 0 &&
                    langKey.getLanguage() == languageCode &&
                    langKey.getGroup() == selectedGroup)
            {
                final short item = langKey.getItem();
                if (item >= phrases.length) { break; }
                phrases[item] = langData.getWord().trim();
                result = client.localSessionRequest(session, 10002,
                        DatabaseMethod.NEXT, langKey, langData);
            }
            client.closeLocalSession(session);
        }
        else
        {
            SessionId session;
            try {
                // If no remote session can be opened, the method returns with the list already
                // cleared, so the window shows no rows.
                session = remoteServer.openSession(clientId, 9);
            } catch (final RemoteException e) {
                return;
            }
            try {
            RemoteRecord rec = remoteServer.remoteRequest(session,
                    9, DatabaseMethod.GET, langKey, langData);
            if (rec.result != 0) { rec = remoteServer.remoteRequest(session,
                    9, DatabaseMethod.GET_NEXT, langKey, langData); }    // no item 0: start at the next
            while (rec.result == 0)
            {
                langKey = (LanguageKey)rec.key;
                langData = (LanguageData)rec.data;
                // Remote records arrive in rec, so the bounds test uses the returned key after
                // copying it into langKey.
                if (langKey.getLanguage() != languageCode ||
                        langKey.getGroup() != selectedGroup)
                {
                    break;
                }
                final short item = langKey.getItem();
                if (item >= phrases.length) { break; }
                phrases[item] = langData.getWord().trim();
                rec = remoteServer.remoteRequest(session,
                        9, DatabaseMethod.NEXT, langKey, langData);
            }
            }
            catch (final RemoteException e) {}
            try {
                remoteServer.closeSession(session);
            } catch (final RemoteException e) {}
        }
        final DefaultListModel<String> model = (DefaultListModel<String>)phraseList.getModel();
        // Rows are appended in item order to the cleared model, so row i is item i.
        // addButton_Clicked relies on this when it uses the row index as the item number.
        for (int i = 0; i < phrases.length; i++)
        {
            if (phrases[i] == null) { phrases[i] = ""; }
            s = Util.pad(String.valueOf(i), 4) + Util.pad(phrases[i],58);
            model.add(i, s);
        }
    }

    /**
     * Builds the translate-mode list. It first loads the master-language phrases, then reads the
     * target language's phrases for the same group, and shows each row as index, master text and
     * target text. For remote groups it also writes empty target entries for any items that are
     * missing. RemoteExceptions go to the caller.
     */
    private void searchTranslate() throws RemoteException
    {
        ((DefaultListModel<String>)phraseList.getModel()).clear();
        final int phraseCount = selectedScreen.phraseCount;
        final short language = (short)fromLanguage.languageCode;
        final String phrases[] = new String[phraseCount];
        final String xphrases[] = new String[phrases.length];
        // Pre-filling with "" makes a missing master or target item show as blank instead of null.
        Arrays.fill(phrases, "");
        Arrays.fill(xphrases, "");
        if (selectedScreen.isRemote)
        {
            loadRemotePhrases(language, selectedGroup, phrases);
        }
        else
        {
            loadPhrases(language, selectedGroup, phrases);
        }
        if (phrases == null)
        {
            G2Client.showMessage(getMsg("Attention"), getMsg("No Languages defined for this screen"), getMsg("Okay"));
            return;
        }
        final short toCode = (short)toLanguage.languageCode;
        // The target side is read from the same source as the master side, chosen by the screen
        // flag.
        if (selectedScreen.isRemote)
        {
            SessionId session = remoteServer.openSession(clientId, 9);
            short lastItem = 0;
            langKey.setLanguage(toCode);
            langKey.setGroup(selectedGroup);
            langKey.setItem((short)0);
            RemoteRecord rec = remoteServer.remoteRequest(session,
                    9, DatabaseMethod.GET, langKey, langData);
            // When target item 0 is missing, all phraseCount empty items are written outside the
            // read session. Reading then resumes with GET_NEXT from the key left at the last item
            // written.
            if (rec.result != 0)
            {
                // No translation yet: create empty entries for the whole group
                for (short i = 0; i < phraseCount; i++)
                {
                    langKey.setItem(i);
                    langData.setWord("");
                    remoteServer.remoteRequest(clientId, 9,
                            DatabaseMethod.WRITE, langKey, langData);
                }
                rec = remoteServer.remoteRequest(session, 9,
                        DatabaseMethod.GET_NEXT, langKey, langData);
            }
            while (rec.result == 0)
            {
                langKey = (LanguageKey)rec.key;
                langData = (LanguageData)rec.data;
                if (langKey.getLanguage() != toCode ||
                        langKey.getGroup() != selectedGroup)
                {
                    // On leaving the language or group, the items after the last one read are
                    // written empty. For example, with phraseCount 5 and a final item of 2, items
                    // 3 and 4 are written as "".
                    if (lastItem != phraseCount - 1)
                    {
                        langKey.setGroup(selectedGroup);
                        for (int i = lastItem + 1; i < phraseCount; i++)
                        {
                            langKey.setItem((short)i);
                            langData.setWord("");
                            remoteServer.remoteRequest(clientId,
                                    9, DatabaseMethod.WRITE,
                                    langKey, langData);
                        }
                    }
                    break;
                }
                lastItem = langKey.getItem();
                // An item beyond phraseCount ends the walk, so extra stored items are not shown.
                if (lastItem >= phraseCount) { break; }
                xphrases[lastItem] = langData.getWord();
                rec = remoteServer.remoteRequest(session,
                        9, DatabaseMethod.NEXT, langKey, langData);
                if (rec.result == 1 && lastItem != phraseCount - 1)
                {
                    for (int i = lastItem + 1; i < phraseCount; i++)
                    {
                        langKey.setItem((short)i);
                        langData.setWord("");
                        rec = remoteServer.remoteRequest(clientId,
                                9, DatabaseMethod.WRITE,
                                langKey, langData);
                    }
                }
            }
            remoteServer.closeSession(session);
        }
        else
        {
            // The local branch only reads; missing target items are not created here and show
            // blank until translated or copied.
            langKey.setLanguage(toCode);
            langKey.setGroup(selectedGroup);
            langKey.setItem((short)0);
            final G2Client client = G2Client.get();
            final SessionId session = client.openLocalSession(10002);
            int result = client.localSessionRequest(session, 10002,
                    DatabaseMethod.GET, langKey, langData);
            if (result != 0) { result = client.localSessionRequest(session, 10002,
                    DatabaseMethod.GET_NEXT, langKey, langData); }    // no item 0: start at the next
            while (result == 0 &&
                    langKey.getLanguage() == toCode &&
                    langKey.getGroup() == selectedGroup)
            {
                final short item = langKey.getItem();
                if (item >= phraseCount) { break; }
                xphrases[item] = langData.getWord();
                // Unlike the other local walks, this one advances with GET_NEXT, using the key
                // that the previous request filled in.
                result = client.localSessionRequest(session, 10002,
                        DatabaseMethod.GET_NEXT, langKey, langData);
            }
            client.closeLocalSession(session);
        }
        String s;
        final DefaultListModel<String> model = (DefaultListModel<String>)phraseList.getModel();
        for (int i = 0; i < phraseCount; i++)
        {
            if (xphrases[i] == null) { xphrases[i] = ""; }
            if (phrases[i] == null) { phrases[i] = ""; }
            // The row layout is a 4-wide index, a 38-wide master column, two spaces and a 38-wide
            // target column. copyButton_Clicked and translateButton_Clicked keep the first 42
            // characters, which is the index plus the master column.
            s = Util.pad(String.valueOf(i), 4) +
                Util.pad(phrases[i], 38) + "  " + Util.pad(xphrases[i], 38);
            model.add(i, s);
        }
    }

    /**
     * Writes the typed text as the target-language text of the selected row's item. An empty field
     * writes "". It then rewrites that row's target column and moves the selection down one row.
     */
    private void translateButton_Clicked()
    {
        int selectedIndex = phraseList.getSelectedIndex();
        if (selectedIndex == -1) { return; }
        final String word = wordSizedTextField.getText().trim();
        final String text = phraseList.getSelectedValue();
        if (text == null) { return; }
        if (writePhrase(toLanguage.languageCode, selectedGroup, selectedIndex, word))
        {
            changesMade = false;
            wordSizedTextField.setText("");
            // Keeps the index and master column and replaces only the target column, so the list
            // matches the write without a reload.
            final String str = text.substring(0, 42);
            ((DefaultListModel<String>)phraseList.getModel()).set(
                    selectedIndex, str + "  " + Util.pad(word, 38)
            );
            // Selecting the next row fires listItemSelected, which shows that row's master word
            // and refocuses the entry field. On the last row the selection stays put.
            if (++selectedIndex < phraseList.getModel().getSize())
            {
                phraseList.setSelectedIndex(selectedIndex);
                phraseList.ensureIndexIsVisible(selectedIndex);
            }
        }
        else
        {
            G2Client.showMessage(getMsg("Attention"),
                   getMsg("Error adding/updating item."),
                   getMsg("Okay"));
        }
    }

    /**
     * Button commands run their handler and return at once. Combo commands reload the list for the
     * new screen or language and then clear the selected-word display. A RemoteException from the
     * reload is only logged.
     */
    @Override
    public void actionPerformed(final ActionEvent e)
    {
        final String cmd = e.getActionCommand();
        if (ADD.equals(cmd))
        {
            addButton_Clicked();
            return;
        }
        else if (XLATE.equals(cmd))
        {
            translateButton_Clicked();
            return;
        }
        else if (COPY.equals(cmd))
        {
            copyButton_Clicked();
            return;
        }
        try {
            // A screen change and a master-language change are handled together: both reread the
            // screen, group and source language from the combos before reloading.
            if (SEL_SCREEN.equals(cmd) || SEL_SRC_LANG.equals(cmd))
            {
                // The combo index is the group number, as set up by the screen list in the
                // constructor.
                selectedGroup = (short)screenChoice.getSelectedIndex();
                selectedScreen = screenChoice.getItemAt(selectedGroup);
                fromLanguage = masterChoice.getItemAt(masterChoice.getSelectedIndex());
                if (master == 2)
                {
                    searchAdd();
                }
                else
                {
                    searchTranslate();
                }
            }
            else if (SEL_DST_LANG.equals(cmd))
            {
                // Only translate mode shows this combo, so only searchTranslate is needed here.
                toLanguage = translateChoice.getItemAt(translateChoice.getSelectedIndex());
                searchTranslate();
            }
            // Clears the previous row's word, since the list has just been rebuilt.
            wordSelectedLabel.setText("");
            if (changesMade && G2Client.showMessage(getMsg("Attention"),
                    getMsg("Save current changes before continuing?"), getMsg("Yes"), getMsg("No")) == 1)
            {
                // If the save requested at the prompt fails or no row is selected, changesMade
                // stays set and the method returns.
                if (!addButton_Clicked()) { return; }
            }
            changesMade = false;
        } catch (final RemoteException e2) {
            System.err.println("(LanguageEdit:actionPerformed): ");
            e2.printStackTrace();
        }
    }

    /**
     * Messages for this window come from group 35, which is also the index of the "Language" entry
     * in the screen list.
     */
    private static String getMsg(final String key) { return G2Client.getText((short) 35, key); }

    /**
     * A combo entry pairing a display name with the language code written into LanguageKey.
     * toString supplies the text the combo shows.
     */
    private final class LanguageItem
    {
        final String languageName;
        final int languageCode;

        LanguageItem(final String name, final int code)
        {
            languageName = name;
            languageCode = code;
        }

        @Override
        public String toString() { return languageName; }
    }

    /**
     * A screen combo entry. Its position in the combo gives the group number, and its fields size
     * the list and choose where reads go.
     */
    private final class ScreenItem
    {
        final String screenName;
        /**
         * The number of rows listed for the group. Stored items at or beyond this number are not
         * shown, and searchAdd and searchTranslate stop reading when they reach one.
         */
        final int phraseCount;
        /**
         * Chooses the remote server over the local database for reads of this group. It must agree
         * with isRemoteGroup, which routes writes.
         */
        final boolean isRemote;

        ScreenItem(final String name, final int phraseCount)
        {
            this(name, phraseCount, false);
        }

        ScreenItem(final String name, final int phraseCount, final boolean isRemote)
        {
            screenName = name;
            this.phraseCount = phraseCount;
            this.isRemote = isRemote;
        }

        @Override
        public String toString() { return screenName; }
    }
}
