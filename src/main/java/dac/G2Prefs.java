/*
 * Holds shared Swing colors, fonts, window size and a language setting as static fields; the
 * private constructor keeps the class from being instantiated.
 */
package dac;

import java.awt.Color;
import java.awt.Font;

public class G2Prefs {
	// Colors
	public final static Color BUTTON_BG = Color.LIGHT_GRAY;
	public final static Color BUTTON_FG = Color.BLACK;
	public final static Color CHECKBOX_BG = Color.LIGHT_GRAY;
	public final static Color CHECKBOX_FG = Color.BLACK;
	public final static Color CHOICE_BG = Color.LIGHT_GRAY;
	public final static Color CHOICE_FG = Color.BLACK;
	public final static Color FIELD_BG = Color.WHITE;
	public final static Color FIELD_FG = Color.BLACK;
	public final static Color LIST_BG = Color.WHITE;
	public final static Color LIST_FG = Color.BLACK;
	// Fonts
	public static Font BUTTON_FONT = new Font("SansSerif", Font.BOLD, 12);
	public static Font FIELD_FONT = new Font("SansSerif", Font.PLAIN, 12);
	/**
	 * These four fonts hold the same Font object as BUTTON_FONT at class load, so a later
	 * reassignment of BUTTON_FONT does not change them.
	 */
	public static Font CHECKBOX_FONT = BUTTON_FONT;
	public static Font CHOICE_FONT = BUTTON_FONT;
	public static Font LABEL_FONT = BUTTON_FONT;
	public static Font MESSAGEBOX_FONT = BUTTON_FONT;
	public static Font TABLE_FONT = new Font("SansSerif", Font.PLAIN, 12);
	public static Font LIST_FONT = new Font("Monospaced", Font.PLAIN, 12);
	// Screen
	public final static int SCREENWIDTH = 625;
	public final static int SCREENHEIGHT = 600;
	// Language Preferences
	public final static boolean LANGUAGE_WRITE = false;
	/**
	 * Unlike most fields here, language is not final, so it can be changed at runtime.
	 */
	public static short language = 0;

	/**
	 * Prevents this class from being instantiated
	 */
	private G2Prefs() {
		// Empty
	}
}
