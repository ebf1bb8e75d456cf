/*
 * Raw ConcurrentHashMap subclass.
 */
package app.boot;

import java.util.concurrent.ConcurrentHashMap;

public final class ConcurrentRegistry extends ConcurrentHashMap {
    
    public ConcurrentRegistry(){
        super();
    }
    
    public  ConcurrentRegistry(ConcurrentRegistry registry){
        // The copy is presized from the source's size and then filled with putAll.
        super(registry.size());
        this.putAll(registry);
    }
    
}
