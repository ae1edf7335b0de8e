/*
 * Reports which colour positions changed, each as a bit mask indexed by colour, together with the
 * validity of the reply.
 */
package dac.servers;

class G2Setting {

    private final short settings;
    private final short types;
    private final short xtFlags;
    private final boolean result;

    G2Setting(boolean result_, short types_, short settings_) {
        this(result_, types_, settings_, (short)0);
    }

    G2Setting(boolean result_, short types_, short settings_, short xtFlags) {
        this.result = result_;
        this.types = types_;
        this.settings = settings_;
        this.xtFlags = xtFlags;
    }

    final boolean isValid() {
        return this.result;
    }

    /**
     * Tests the bit numbered colour: types 0b101 reports colours 0 and 2 as changed.
     */
    final boolean hasTypeChanged(int colour) {
        return (this.types >>> colour & 1) != 0;
    }

    final boolean hasSettingChanged(int colour) {
        return (this.settings >>> colour & 1) != 0;
    }

    final boolean hasXtChanged(int colour) {
        return (this.xtFlags >>> colour & 1) != 0;
    }
}
