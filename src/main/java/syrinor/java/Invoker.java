/*
 * Reflection wrapper that binds a receiver to one Method and calls it later with loose arguments.
 * The constructors find the method by name, by name and parameter types on the receiver's class or
 * on a given interface, or take it directly. A null receiver makes the Invoker itself the
 * receiver, which lets a subclass carry the target method. invoke then calls the method, dropping
 * the arguments when it takes none.
 */
package syrinor.java;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Invoker {

    private Object fReceiver;
    private Method fMethod;

    public <T>T invoke(Object... values) {
        // Exceptions thrown by the target and access failures are rethrown wrapped in
        // IllegalStateException.
        try {
            // Public methods of anonymous or private classes need this on the JVM.
            fMethod.setAccessible(true);
            // A method with no parameters is called without the values, so callers may pass extra
            // arguments freely; otherwise the values must match the parameters in count and type.
            if (fMethod.getParameterTypes().length == 0) {
                return (T) fMethod.invoke(fReceiver);
            } else {
                return (T) fMethod.invoke(fReceiver, values);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
    }

    public Invoker() {
        fReceiver = this;
        // The method is the one the subclass declares.
        fMethod = fReceiver.getClass().getDeclaredMethods()[0];
    }

    /**
     * Only public methods, inherited ones included, are found, and the parameter types must match
     * exactly.
     */
    public Invoker(Object receiver, String name, Class... args) {
        setReceiver(receiver);
        try {
            fMethod = fReceiver.getClass().getMethod(name, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public Invoker(Object receiver, Class iface, String name, Class... args) {
        setReceiver(receiver);
        try {
            // The method comes from the interface, so it can be invoked on any receiver that
            // implements it.
            fMethod = iface.getMethod(name, args);
        } catch (NoSuchMethodException e) {
            throw new IllegalArgumentException(name, e);
        }
    }

    public Invoker(Object receiver, String name) {
        setReceiver(receiver);
        try {
            // First tries a public method with no parameters; if none exists, it takes the first
            // public method with that name that the lookup returns, whatever its parameters.
            // Example: new Invoker(task, "onException") finds onException(Throwable) through this
            // fallback.
            fMethod = fReceiver.getClass().getMethod(name);
        } catch (SecurityException e) {
            throw new IllegalArgumentException(e);
        } catch (NoSuchMethodException e) {
            try {
                for (Method m : fReceiver.getClass().getMethods()) {
                    if (m.getName().equals(name)) {
                        fMethod = m;
                        return;
                    }
                }
            } catch (SecurityException se) {
            }
            // Reached only when no public method has the name.
            throw new IllegalArgumentException(e);
        }
    }

    public Invoker(Object receiver, Method m) {
        setReceiver(receiver);
        fMethod = m;
    }

    public String getName() {
        return fMethod.getName();
    }

    public Object getReceiver() {
        return fReceiver;
    }

    private void setReceiver(Object receiver) {
        // A null receiver falls back to this Invoker.
        fReceiver = (receiver != null) ? receiver : this;
    }
}
