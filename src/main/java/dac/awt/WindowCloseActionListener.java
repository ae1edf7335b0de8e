/*
 * A callback interface for receiving a WindowCloseActionEvent.
 */
package dac.awt;

public interface WindowCloseActionListener {

    public void closeWindow(WindowCloseActionEvent event);
}
