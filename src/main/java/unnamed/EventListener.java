/*
 * Listener contract adding one title update taking a string and an int.
 */
package unnamed;

public interface EventListener extends MenuItem2 {

    public void setTitleAt(String eventType, int eventArg);

}
