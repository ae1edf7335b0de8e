/*
 * A list entry that displays a padded id followed by a description. It keeps the id and the
 * description so callers can read them separately from the displayed text.
 */
package dac.awt;

import dac.util.Util;

public class ListItem {
    private final short id;
    private final String desc;
    private final String item;

    public ListItem(short id, int pad, String desc) {
        this.id = id;
        this.desc = desc;
        // Ids less than zero are shown without the padded id prefix.
        if (id<0) item = desc;
        else item = Util.pad(id, pad) + desc;
    }

    /**
     * Uses a pad width of 5, which is passed to Util.pad.
     */
    public ListItem(short id, String desc) {
        this(id, 5, desc);
    }

    /**
     * Only the ids are compared, so two items with different descriptions count as equal when
     * their ids match.
     */
    public boolean equals(ListItem other) {
        return (this.id == other.id);
    }

    public short getId() {
        return id;
    }

    public String getDesc() {
        return desc;
    }

    @Override
    public String toString() {
        return item;
    }
}
