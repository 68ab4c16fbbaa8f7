/*
 * Callback interface that receives a new width and height.
 */
package unnamed;

public interface ImportListener {

    void onSizeChanged(int width, int height);
}
