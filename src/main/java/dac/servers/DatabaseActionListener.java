package dac.servers;

/**
 * <p>Listens for anything resulting from a database action.</p>
 *
 */
public interface DatabaseActionListener {

  /**
   * <p>Called when a database action occurs.</p>
   *
   * @param event the event describing the action
   */
  public void dbAction(DatabaseActionEvent event);
}
