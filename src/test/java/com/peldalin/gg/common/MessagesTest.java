/*
 * Each test fills a fresh language Pds through word(), builds a MessagesLoader for one language
 * and checks getText. The lookup finds the English item in the given group whose text matches,
 * then returns the chosen language's item with the same number. It falls back to the English text
 * when that item has no translation, and to the string as given when no English item matches.
 */
package com.peldalin.gg.common;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dac.data.LanguageData;
import dac.data.LanguageKey;
import dac.data.Pds;

/**
 * Translations as G2Server and G2Client load them: a MessagesLoader reading a language Pds through
 * a MessagesReader, language 0 holding the master texts.
 */
class MessagesTest
{
  /**
   * JUnit gives each test a new temporary directory, so the words of the two tests never share a
   * Pds.
   */
  @TempDir
  Path dir;

  /**
   * Stores one text under the key (language, group, item); a negative insert result fails the
   * test.
   */
  private static void word( Pds db, int language, int group, int item, String text )
  {
    LanguageKey k = new LanguageKey((short) language);
    k.setGroup((short) group);
    k.setItem((short) item);
    LanguageData d = new LanguageData();
    d.setWord(text);
    assertTrue(db.insert(k, d) >= 0);
  }

  @Test
  void translationOrMasterText()
  {
    Pds db = new Pds(dir.toString(), "Language", LanguageKey.class, LanguageData.class);
    short client = LanguageKey.LG_MLAN_CLIENT, setup = LanguageKey.LG_SETUP;
    word(db, LanguageKey.ENGLISH, client, 0, "Open");
    word(db, LanguageKey.ENGLISH, client, 1, "Close");
    word(db, LanguageKey.ENGLISH, client, 2, "Save");
    word(db, LanguageKey.ENGLISH, setup, 0, "Units");
    word(db, LanguageKey.GERMAN, client, 0, "Oeffnen");
    word(db, LanguageKey.GERMAN, client, 2, "Speichern");
    word(db, LanguageKey.GERMAN, setup, 0, "Einheiten");
    word(db, LanguageKey.FRENCH, client, 1, "Fermer");

    MessagesLoader german = new MessagesLoader(LanguageKey.GERMAN, new MessagesReader(db));
    assertEquals("Oeffnen", german.getText(client, "Open"));
    assertEquals("Speichern", german.getText(client, "Save"));
    // English item 1 has no German item 1, so the English text comes back.
    assertEquals("Close", german.getText(client, "Close"), "no German text: master text");
    // No English item in the group has this text, so getText returns its argument unchanged.
    assertEquals("Unknown", german.getText(client, "Unknown"), "no master text: as given");
    assertEquals("Einheiten", german.getText(setup, "Units"));
    // "Units" is English text only in the setup group, so asked under client it stays untranslated
    // even though setup holds "Einheiten".
    assertEquals("Units", german.getText(client, "Units"), "texts belong to their group");

    MessagesLoader french = new MessagesLoader(LanguageKey.FRENCH, new MessagesReader(db));
    assertEquals("Fermer", french.getText(client, "Close"));
    assertEquals("Open", french.getText(client, "Open"));
    // French has only client item 1, so setup item 0 falls back to English.
    assertEquals("Units", french.getText(setup, "Units"));
  }

  @Test
  void groupWithoutMasterItemZeroIsTranslated()
  {
    Pds db = new Pds(dir.toString(), "Language", LanguageKey.class, LanguageData.class);
    // The English items here are numbered 1 and 2 only, with no item 0, and translations must
    // still be found by item number.
    short setup = LanguageKey.LG_SETUP;
    word(db, LanguageKey.ENGLISH, setup, 1, "Units");
    word(db, LanguageKey.ENGLISH, setup, 2, "Save");
    word(db, LanguageKey.GERMAN, setup, 1, "Einheiten");
    word(db, LanguageKey.GERMAN, setup, 2, "Speichern");
    // A translation that no master item numbers is ignored.
    word(db, LanguageKey.GERMAN, setup, 3, "Drucken");

    MessagesLoader german = new MessagesLoader(LanguageKey.GERMAN, new MessagesReader(db));
    assertEquals("Einheiten", german.getText(setup, "Units"));
    assertEquals("Speichern", german.getText(setup, "Save"));
  }
}
