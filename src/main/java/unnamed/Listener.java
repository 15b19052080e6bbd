/*
 * Callback interface whose single method receives an InputEvent.
 */
package unnamed;

public interface Listener {
    
    void onEvent(InputEvent event);
    
}
