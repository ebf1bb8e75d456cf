/*
 * The constructor reflectively calls one no-argument static start method on px.pdk.screen.BootGo,
 * chosen first by the gateway flag and then by dummy mode. It then stores the object returned by
 * PxThreadPool.theTransient as the boot's transient thread pool. Any reflection failure is
 * rethrown wrapped in a RuntimeException.
 */
package app.boot;

import java.lang.reflect.Method;

public final class Strap {
    public Strap() {
        if (Boot.getInstance().getAsSystmOneGateway()) {
            Strap.invokeStatic("px.pdk.screen.BootGo", "goPractice");
        } else {
            if (!Boot.isDummyMode()) {
                Strap.invokeStatic("px.pdk.screen.BootGo", "goClient");
            } else {
                Strap.invokeStatic("px.pdk.screen.BootGo", "goServer");
            }
        }
        CompressionContext compressionContext = (CompressionContext)Strap.invokeStatic("px.pdk.util.PxThreadPool", "theTransient");
        Boot.getInstance().setThreadPoolTransient(compressionContext);
    }

    private static Object invokeStatic(String className, String methodName) {
        try {
            Method method = Class.forName(className).getDeclaredMethod(methodName, new Class[0]);
            return method.invoke(null, new Object[0]);
        } catch (Throwable throwable) {
            throw new RuntimeException(throwable);
        }
    }
}
