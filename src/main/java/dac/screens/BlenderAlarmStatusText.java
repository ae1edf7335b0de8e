/*
 * Turns a raw blender alarm byte into the alarm line for the blender status panel. format splits
 * the byte into a silenced flag and an alarm index. It maps the index to an attribute code through
 * ActivityData, then looks that code up in a static table of alarm names built once at class load.
 * Translated texts come from G2Client.getText under text group 36, so the table keeps whatever
 * those lookups returned when the class was first initialized.
 */
package dac.screens;

import dac.data.ActivityData;

import java.util.HashMap;
import java.util.Map;

/**
 * Alarm text for the blender status panel (alarm index → attribute → language text).
 */
final class BlenderAlarmStatusText {

    /**
     * Keyed by attribute code, not by alarm index. Attributes absent from the table fall back to
     * the generic "alarm" text in format.
     */
    private static final Map<Short, String> ALARM_ATTRS = buildAlarmAttrs();

    /**
     * Not instantiable, because every member is static.
     */
    private BlenderAlarmStatusText() {
    }

    /**
     * Builds the alarm / status line for a blender.
     *
     * @param blender    Alarming blender index (for BLENDER-N line prefix).
     * @param alarmCode  Raw alarm byte (0 = none).
     * @param defaultText Fallback text on the label (e.g. "No Alarm").
     * @return Formatted alarm description or {@code defaultText} when idle.
     */
    static String format(short blender, int alarmCode, String defaultText) {
        if (alarmCode == 0) {
            return defaultText;
        }

        // Bit 7 marks a silenced alarm and the low seven bits give the index. For example, 0x85
        // gives index 5 silenced, while 0x05 gives index 5 not silenced.
        boolean silenced = (alarmCode & 0x80) != 0;
        int alarmIndex = alarmCode & 0x7f;

        // A code of exactly 0x80 has the silenced bit but no alarm index, so it is shown as idle
        // text.
        if (alarmIndex == 0) {
            return defaultText;
        }

        // The index is first translated to an attribute code, and that code is the key of
        // ALARM_ATTRS.
        short attr = ActivityData.getAlarmAttr(alarmIndex);
        String alarmName = ALARM_ATTRS.get(attr);
        // An unknown attribute still produces a line, using the generic translated alarm text.
        if (alarmName == null) {
            alarmName = statusMsg("alarm");
        }

        String blenderLabel = statusMsg("blender");
        // For blender 3 this gives "<blender> 3 : <alarm name>".
        String description =
                blenderLabel + " " + blender + " : " + alarmName;
        // Example: blender 2 with code 0x85 whose attribute is 45 gives "<blender> 2 : <batch
        // alarm> <silenced>", each part in the current language.
        if (silenced) {
            description += " " + statusMsg("silenced");
        }
        return description;
    }

    /**
     * Every translated text of this class is looked up in group 36 using its English text as the
     * key.
     */
    private static String statusMsg(String languageText) {
        return G2Client.getText((short) 36, languageText);
    }

    private static Map<Short, String> buildAlarmAttrs() {
        // Capacity 64 keeps the 46 entries below the default load-factor threshold of 48, so the
        // map never rehashes. Attributes 54 to 65 join the translated "component N" and "out of
        // material" texts with a space.
        Map<Short, String> attrs = new HashMap<>(64);

        // Batch alarms
        attrs.put((short) 45, statusMsg("batch alarm"));
        attrs.put((short) 46, statusMsg("bail out alarm"));
        attrs.put((short) 47, statusMsg("dump alarm"));

        // Component out-of-material alarms
        attrs.put((short) 54, statusMsg("component 1") + " " + statusMsg("out of material"));
        attrs.put((short) 55, statusMsg("component 2") + " " + statusMsg("out of material"));
        attrs.put((short) 56, statusMsg("component 3") + " " + statusMsg("out of material"));
        attrs.put((short) 57, statusMsg("component 4") + " " + statusMsg("out of material"));
        attrs.put((short) 58, statusMsg("component 5") + " " + statusMsg("out of material"));
        attrs.put((short) 59, statusMsg("component 6") + " " + statusMsg("out of material"));
        attrs.put((short) 60, statusMsg("component 7") + " " + statusMsg("out of material"));
        attrs.put((short) 61, statusMsg("component 8") + " " + statusMsg("out of material"));
        attrs.put((short) 62, statusMsg("component 9") + " " + statusMsg("out of material"));
        attrs.put((short) 63, statusMsg("component 10") + " " + statusMsg("out of material"));
        attrs.put((short) 64, statusMsg("component 11") + " " + statusMsg("out of material"));
        attrs.put((short) 65, statusMsg("component 12") + " " + statusMsg("out of material"));

        // General alarms
        attrs.put((short) 15, statusMsg("alarm"));
        // From here on the names are fixed English strings that do not go through statusMsg,
        // unlike attribute 15 above.
        attrs.put((short) 66, "no pulse alarm");
        attrs.put((short) 67, "XUL limit alarm");
        attrs.put((short) 68, "max XCV alarm");
        attrs.put((short) 69, "max TCV alarm");
        attrs.put((short) 70, "over weight alarm");
        attrs.put((short) 71, "recipe wait alarm");
        attrs.put((short) 72, "weight drop alarm");
        attrs.put((short) 73, "MCT alarm");
        attrs.put((short) 74, "alt. color alarm");
        attrs.put((short) 75, "no mixer alarm");
        attrs.put((short) 76, "no G2 comms. alarm");
        attrs.put((short) 77, "no flowrate alarm");
        attrs.put((short) 78, "fill alarm");
        attrs.put((short) 79, "SCR=5 alarm");
        attrs.put((short) 80, "USB recipe alarm");

        // Metering and LIW alarms
        attrs.put((short) 900, "no metering alarm");
        attrs.put((short) 901, "loading too slowly alarm");
        attrs.put((short) 902, "prime timeout alarm");
        attrs.put((short) 903, "low weight alarm");
        attrs.put((short) 904, "overloaded alarm");
        attrs.put((short) 905, "exceeds capacity alarm");
        attrs.put((short) 906, "hopper removed alarm");
        attrs.put((short) 907, "max. adjust rate alarm");
        attrs.put((short) 908, "min. adjust rate alarm");
        attrs.put((short) 909, "LIW comm. timeout alarm");
        attrs.put((short) 910, "load-cell failure alarm");
        // Codes 911 to 915 have no entry, so they fall back to the generic alarm text in format.
        attrs.put((short) 916, "Flexbus alarm 64");
        attrs.put((short) 917, "Flexbus alarm 65");
        attrs.put((short) 918, "Flexbus alarm 66");
        attrs.put((short) 919, "Flexbus alarm 67");

        return attrs;
    }
}
