/*
 * An event carrying only its source, delivered through WindowCloseActionListener.closeWindow.
 */
package dac.awt;

import java.util.EventObject;

public class WindowCloseActionEvent extends EventObject {

    private static final long serialVersionUID = -8973826913801355423L;

    public WindowCloseActionEvent(Object source) {
        super(source);
    }
}
