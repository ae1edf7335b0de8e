/*
 * Holds one settings reply: system type and mode, the twelve colour slots' material types and
 * settings, and the recipe, operator and work order numbers.
 */
package dac.servers;

import com.peldalin.gg.common.MaterialType;

import java.util.Arrays;

class GetSettings {

    boolean result;
    int systemType;
    int systemMode;
    final MaterialType[] types = new MaterialType[12];
    final short[] settings = new short[12];
    int recipe;
    int operator;
    int workOrder;

    GetSettings() {
        Arrays.fill(this.types, MaterialType.OFF);
    }

    /**
     * Only the low 4 bits count; types 3 and 10 mark new totals and are reported one lower, so 3
     * becomes 2 and 10 becomes 9.
     */
    int getSystemType() {
        int type = this.systemType & 15;
        if (this.hasNewTotals()) {
            return type - 1;
        }
        return type;
    }

    boolean hasNewTotals() {
        int type = this.systemType & 15;
        return type == 3 || type == 10;
    }

    /**
     * Resets every slot before applying the mode; mode 4 presets the first four slots to regrind,
     * natural, color and additive.
     */
    void setSystemMode(int sysMode) {
        Arrays.fill(this.types, MaterialType.OFF);
        Arrays.fill(this.settings, (short)0);
        this.systemMode = sysMode & 15;
        if (this.systemMode == 4) {
            this.types[0] = MaterialType.REGRIND;
            this.types[1] = MaterialType.NATURAL;
            this.types[2] = MaterialType.COLOR;
            this.types[3] = MaterialType.ADDITIVE;
        }
    }
}
