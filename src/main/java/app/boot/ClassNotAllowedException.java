/*
 * Unchecked exception whose message wraps the given class name in a fixed deserialization notice.
 */
package app.boot;

public final class ClassNotAllowedException extends RuntimeException {
   
    public ClassNotAllowedException(String msg){
        super("Deserializing non whitelisted class [" + msg + "] - Contact Ref: 1043788");
    }
}
