/*
 * Class loader that refuses one class name and passes every other lookup to its parent, so asking
 * it for android.os.Build$VERSION always fails with ClassNotFoundException.
 */
package com.calrotro.airpanopanorama;

/**
 * The tests' system class loader. RxJava asks the system class loader for android.os.Build$VERSION
 * to learn whether it runs on Android; from the uninstrumented android-all on the class path that
 * class can't be initialised, so this loader answers that it has none (the sandbox has its own).
 */
public class HostClassLoader extends ClassLoader {

    public HostClassLoader(ClassLoader parent) {
        super(parent);
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (name.equals("android.os.Build$VERSION")) {
            throw new ClassNotFoundException(name);
        }
        return super.loadClass(name, resolve);
    }
}
