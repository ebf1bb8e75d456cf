/*
 * Contract for an object that processes bytes read from a SocketChannel registered with a
 * Selector, with start, stop and an attached extra value.
 */
package app.boot;

import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

public interface SocketHandler {

   public void handleData(Selector selector, byte[] dataIn);

   public void setStopText(String text);

   public Object getExtraData();

   public void setExtraData(Object value);

   public SocketChannel getSocketChannel();

   public void start();

   public void stop();
}
