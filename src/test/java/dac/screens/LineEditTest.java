package dac.screens;

import static dac.screens.ClientTestHome.get;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import javax.swing.JLabel;
import org.junit.jupiter.api.Test;

/**
 * Edit > Line: Delete Machines on a line whose twelve cells are filled takes the clicked blender
 * out, moves the later ones up and leaves the last cell empty.
 */
class LineEditTest {

    @Test
    void removedBlenderLeavesLastCellEmpty() throws Exception {
        ClientTestHome.start("client-line");

        LineEdit screen = new LineEdit("Line Edit");
        JLabel[] cells = (JLabel[]) get(screen, "wsbNumValue");
        for (int i = 0; i < 12; i++) {
            cells[i].setText(String.valueOf(101 + i));
        }
        // The user clicked cell 5 (blender 105).
        Field selected = LineEdit.class.getDeclaredField("selectedCell");
        selected.setAccessible(true);
        selected.setShort(screen, (short) 4);
        Method remove = LineEdit.class.getDeclaredMethod("removeBlenderFromLine", short.class);
        remove.setAccessible(true);
        remove.invoke(screen, (short) 105);

        StringBuilder ids = new StringBuilder();
        for (JLabel cell : cells) {
            ids.append(cell.getText()).append(',');
        }
        assertEquals("101,102,103,104,106,107,108,109,110,111,112,,", ids.toString());
    }
}
