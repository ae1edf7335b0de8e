/*
 * Translates text identified by its master-language wording, within groups named by a Short phrase
 * id. The first getText for an id loads that group's master messages and translations through the
 * Loader and caches them in phrasesMap. Later calls for the same id reuse the cache. Any text with
 * no usable translation comes back unchanged as the default.
 */
package com.peldalin.gg.client;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class Messages {
	private final short language;
	private final Loader messageLoader;

	public static class MessageItem {
		private final String msgText; // master language
		private final int msgNumber; // translation index

		public MessageItem(String msg, int index) {
			this.msgText = msg;
			this.msgNumber = index;
		}

		/**
		 * Serves both for sorting the master list and for the binary search in getText; both must
		 * use the same ordering or the lookups miss.
		 */
		static int compare(MessageItem o1, MessageItem o2) {
			return o1.msgText.compareTo(o2.msgText);
		}
	}

	public interface Loader {
		List<MessageItem> readMasterMessages(Short semanticNumber);
		List<String> readTranslation(short language, Short semanticNumber);
	}

	private final HashMap<Short, MapPair> phrasesMap = new HashMap<Short, MapPair>();

	private static class MapPair {
		// sorted in alphabetical order of the msgs
		final List<MessageItem> masterList;
		// all messages in the appropriate translation language
		final List<String> translationList;

		MapPair(List<MessageItem> masterList,
				List<String> translationList) {
			this.masterList = masterList;
			this.translationList = translationList;
		}
	}

	public Messages(short language, Loader messageLoader) {
		this.language = language;
		this.messageLoader = messageLoader;
	}

	private void loadPhrases(Short phraseId) {
		List<MessageItem> masters = messageLoader.readMasterMessages(phraseId);
		List<String> translations = messageLoader.readTranslation(language,
				phraseId);

		// Add empty translations for messages with missing translations
		while (translations.size() < masters.size()) {
			translations.add("");			
		}

		// Only possible when the Loader returns more translations than master messages.
		if (masters.size() != translations.size()) {
			throw new IllegalStateException("Messages lists of unequal size!");
		}
		// Sort in order of the message, not idx
		masters.sort(MessageItem::compare);
		// Sorting the master list does not misalign the translations, because lookups reach them
		// through msgNumber, not list position.
		phrasesMap.put(phraseId, new MapPair(masters, translations));
	}

	public final String getText(Short phrIdx, String defaultText) {
		MapPair mp = phrasesMap.get(phrIdx);
		if (mp == null) {
			loadPhrases(phrIdx);
			mp = phrasesMap.get(phrIdx);
		}
		if (mp != null) {
			final MessageItem mi = new MessageItem(defaultText, -1);
			// Example: if "May" is found with msgNumber 7 and translation 7 is "Mai", then "Mai"
			// is returned; an empty or out-of-range translation falls back to defaultText.
			final int index = Collections.binarySearch(mp.masterList, mi, MessageItem::compare);
			if (index >= 0 && index < mp.masterList.size()) {
				int num = mp.masterList.get(index).msgNumber;
				if (num >= 0 && num < mp.translationList.size()) {
					String translation = mp.translationList.get(num);
					if (translation != null && translation.length() != 0) {
						return translation;
					}
				}
			}
		}
		return defaultText;
	}
}
