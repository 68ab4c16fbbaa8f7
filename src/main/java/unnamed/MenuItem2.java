/*
 * Menu entry contract: action, payload, index and an enabled switch.
 */
package unnamed;

public interface MenuItem2 {
   
    String getAction();
    
    Object getPayload();
    
    int getIndex();
    
    void setEnabled(boolean enabled);
}
