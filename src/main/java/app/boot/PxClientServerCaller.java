package app.boot;

/**
 * Receives the answer of PxTcpClientServer.callServerFunction: the result object, and the error
 * text the server sent back (null when there was none).
 */
public abstract class PxClientServerCaller {
    public abstract void execute(Object result, String error);

    public abstract String getAnyRemoteEror();
}
