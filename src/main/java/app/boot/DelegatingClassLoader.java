package app.boot;

/**
 * The application's class loader. Every lookup goes through Boot.loadClassInternal, which defines
 * the application's own classes from the jaz archives and fast patches and hands every other name
 * back to the parent, the loader that loaded Boot.
 */
public final class DelegatingClassLoader extends ClassLoader {

    public DelegatingClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return Boot.getInstance().loadClassInternal(name, resolve);
    }

    Class defineClassBytes(String name, byte[] bytes) {
        return defineClass(name, bytes, 0, bytes.length);
    }

    void resolveClassNow(Class c) {
        resolveClass(c);
    }

    Class loadFromParent(String name) throws ClassNotFoundException {
        return getParent().loadClass(name);
    }
}
