package com.peldalin.gg.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Loads Translated Text for given
 * groups and items.
 */
public class MessagesLoader {

  /**
   * For a group, masterList entries carry msgNumber, which is their index into the translation
   * list. Both lists must be mutable because loadPhrases pads and sorts them.
   */
  public interface Reader {

    List<MessageItem> readMasterMessages(Short group);

    List<String> readTranslation(short language, Short group);

  }

  static class MessageItem {

    private final String msgText;
    private final int msgNumber;

    MessageItem(String masterText, int msgNumber) {
      this.msgText = masterText;
      this.msgNumber = msgNumber;
    }

    /**
     * Orders by master text only. The binary search in getText depends on this same order.
     */
    static int compare(MessageItem m1, MessageItem m2) {
      return m1.msgText.compareTo(m2.msgText);
    }
  }

  private final short language;

  private final Reader messageReader;

  private static class MapPair {
    final List<MessageItem> masterList;
    final List<String> translationList;

    MapPair(List<MessageItem> masterList, List<String> translationList) {
      this.masterList = masterList;
      this.translationList = translationList;
    }
  }

  private final HashMap<Short, MapPair> phrasesMap = new HashMap<>();

  public MessagesLoader(short language, Reader reader) {
    this.language = language;
    this.messageReader = reader;
  }

  private void loadPhrases(Short group) {

    final List<MessageItem> masterList = messageReader.readMasterMessages(group);
    final List<String> translationList = messageReader.readTranslation(language, group);

    // Missing trailing translations are padded with empty strings, which getText treats as
    // untranslated.
    while (translationList.size() < masterList.size()) {
      translationList.add("");
    }

    // Surplus trailing translations have no master item to number them, so they are dropped.
    if (translationList.size() > masterList.size()) {
      translationList.subList(masterList.size(), translationList.size()).clear();
    }

    // After the padding and trimming above the sizes always agree; this only guards the pairing.
    if (masterList.size() != translationList.size()) {
      throw new IllegalStateException("Messages lists of unequal size!");
    }

    // Sorting is safe after pairing because msgNumber, not list position, links a master text to
    // its translation.
    masterList.sort(MessageItem::compare);
    phrasesMap.put(group, new MapPair(masterList, translationList));
  }

  /**
   * Get the translated text.
   * @param group the group of the phrase associated with the given text.
   * @param masterText the master text for the message phrase.
   * @return the translated string if it exists or masterText if not.
   */
  public final String getText(Short group, String masterText) {

    MapPair mapPair = phrasesMap.get(group);
    if (mapPair == null) {
      // Each group is loaded once and cached. If loading throws, nothing is cached and the next
      // call retries.
      loadPhrases(group);
      mapPair = phrasesMap.get(group);
    }

    if (mapPair != null) {

      // With duplicate master texts, any one of them may be found.
      int idx = Collections.binarySearch(mapPair.masterList, new MessageItem(masterText, -1), MessageItem::compare);

      if (idx >= 0 && idx < mapPair.masterList.size()) {
        
        int translateIndex = mapPair.masterList.get(idx).msgNumber;

        if (translateIndex >= 0 && translateIndex < mapPair.translationList.size()) {
          String translatedText = mapPair.translationList.get(translateIndex);
          // Null or empty translations fall back to the master text.
          if (translatedText != null && translatedText.length() != 0) {
            return translatedText;
          }
        }

      }

    }

    return masterText;
  }

}
