/*
 * Callback interface taking an event id, a Flag, a data object and a reference object.
 */
package unnamed;

public interface PlayerListener2 {

  public void onEvent( int event_id, Flag action, Object data, Object ref );
}
