// Stand-in for Apple's Cocoa-Java bridge: a method named as an Objective-C selector. Invoking it
// finds the target's method of that name whose parameter count fits the arguments, in any class
// up the chain and of any visibility, as the bridge matched selectors by name and argument count.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector extends NSObject {
    private final String name;
    private final Class[] parameterTypes;

    public NSSelector(String name, Class[] parameterTypes) {
        this.name = name;
        this.parameterTypes = parameterTypes;
    }

    public String name() { return name; }

    public boolean implementedByObject(Object target) {
        return target != null && method(target.getClass(), parameterTypes.length) != null;
    }

    public Object invoke(Object target, Object[] arguments) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Method method = method(target.getClass(), arguments.length);
        if (method == null) {
            throw new NoSuchMethodException(target.getClass().getName() + "." + name + " with " + arguments.length + " arguments");
        }
        method.setAccessible(true);
        return method.invoke(target, arguments);
    }

    public Object invoke(Object target, Object argument) throws IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        return invoke(target, new Object[] { argument });
    }

    /** Invokes with as many arguments as the selector has parameters, taken in order. */
    public static Object invokeFitting(NSSelector selector, Object target, Object[] arguments) {
        Object[] args = new Object[selector.parameterTypes.length];
        System.arraycopy(arguments, 0, args, 0, Math.min(args.length, arguments.length));
        try {
            return selector.invoke(target, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Method method(Class c, int count) {
        for (; c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                if (methods[i].getName().equals(name) && methods[i].getParameterCount() == count) {
                    return methods[i];
                }
            }
        }
        return null;
    }
}
