package dac.servers;

import dac.data.DatabaseAction;

import java.util.EventObject;

/**
 * <p>Creates an object that can be used to interact with the set of all
 * DatabaseActionListeners.</p>
 *
 */
public class DatabaseActionEvent extends EventObject {

  /**
   * Kept fixed so serialized events stay compatible with this class.
   */
  private static final long serialVersionUID = 1177584981960117016L;

  /**
   * Listeners read the action from here. EventObject keeps the source.
   */
  private final DatabaseAction action;

  /**
   * <p>Creates a new DatabaseActionEvent object using the specified source and
   * action.</p>
   *
   * @param source is used to send the event
   * @param action sends the specified action
   */
  public DatabaseActionEvent(Object source, DatabaseAction action) {
    super(source);
    this.action = action;
  }

  /**
   * <p>Obtains the specified action.</p>
   *
   * @return the specified action.
   */
  public DatabaseAction getDatabaseAction() {
    return action;
  }
}
