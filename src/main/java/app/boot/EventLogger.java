/*
 * Callback that receives a named event, a log flag and details.
 */
package app.boot;

public interface EventLogger {
    
    void logEvent(String eventName, boolean log, String details);

}
