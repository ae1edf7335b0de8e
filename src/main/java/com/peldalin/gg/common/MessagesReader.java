package com.peldalin.gg.common;

import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads master messages and translations from a language database.
 */
public class MessagesReader implements MessagesLoader.Reader {

    private final Pds languageDb;

    public MessagesReader(Pds languageDb) {
        this.languageDb = languageDb;
    }

    /**
     * Synchronized so one read's find/getNext sequence on languageDb is not interleaved with
     * another read.
     */
    @Override
    public synchronized List<MessagesLoader.MessageItem> readMasterMessages(Short group) {

        ArrayList<MessagesLoader.MessageItem> list = new ArrayList<>();

        // Master texts are stored under language 0.
        LanguageKey k = new LanguageKey((short) 0);
        k.setGroup(group);
        k.setItem((short) 0);

        LanguageData d = new LanguageData();

        long res = languageDb.find(k, d, false);
        if (res == -1) res = languageDb.getNext(k, d);    // item 0 missing: start at the next item
        // The scan stops at the end of the database or at the first key of another group or language.
        while (res != -1 && k.getGroup() == group.shortValue() && k.getLanguage() == 0) {
            // Negative item numbers are skipped.
            if (k.getItem() >= 0) {
                // Gaps are filled with blank entries so position equals item number; items 0 and 3
                // give four entries with 1 and 2 blank.
                while (list.size() < k.getItem()) {
                    list.add(new MessagesLoader.MessageItem("", list.size()));
                }
                list.add(new MessagesLoader.MessageItem(d.getWord().trim(), k.getItem()));
            }
            res = languageDb.getNext(k, d);
        }

        return list;
    }

    @Override
    public synchronized List<String> readTranslation(short language, Short group) {

        final ArrayList<String> list = new ArrayList<>();

        LanguageKey k = new LanguageKey(language);
        k.setGroup(group);
        k.setItem((short) 0);

        LanguageData d = new LanguageData();

        long res = languageDb.find(k, d, false);
        if (res == -1) res = languageDb.getNext(k, d);    // item 0 missing: start at the next item
        // Stops on a change of group or language, so records of another language never enter the
        // list.
        while (res != -1 && k.getGroup() == group.shortValue() && k.getLanguage() == language) {
            if (k.getItem() >= 0) {
                // Same gap padding, so an index equal to msgNumber reaches the right translation.
                while (list.size() < k.getItem()) {
                    list.add("");
                }
                list.add(d.getWord().trim());
            }
            res = languageDb.getNext(k, d);
        }

        return list;
    }
}
