/*
 * Receives state changes with a connection count; idle is 0, active 1.
 */
package app.boot;

public interface StateListener {
    final short STATE_IDLE = 0;
    final short STATE_ACTIVE = 1;    
    
    public void onStateChange(int state, int connections);
}
