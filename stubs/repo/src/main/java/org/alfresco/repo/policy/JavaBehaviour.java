// Stand-in for the repository host: a behaviour that calls a named method of an object.
package org.alfresco.repo.policy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class JavaBehaviour implements Behaviour {

    private final Object instance;
    private final String method;
    private final NotificationFrequency frequency;
    private final ThreadLocal<Integer> disabled = ThreadLocal.withInitial(() -> 0);

    public JavaBehaviour(Object instance, String method, NotificationFrequency frequency) {
        this.instance = instance;
        this.method = method;
        this.frequency = frequency;
    }

    public JavaBehaviour(Object instance, String method) {
        this(instance, method, NotificationFrequency.EVERY_EVENT);
    }

    @Override
    public NotificationFrequency getNotificationFrequency() {
        return frequency;
    }

    @Override
    public void disable() {
        disabled.set(disabled.get() + 1);
    }

    @Override
    public void enable() {
        disabled.set(Math.max(0, disabled.get() - 1));
    }

    @Override
    public boolean isEnabled() {
        return disabled.get() == 0;
    }

    /** Calls the method (found by name and argument count) with the policy's arguments; answers what it returns. */
    public Object invoke(Object... args) {
        // The method is picked only by name and argument count, public or not, searching from the
        // instance's class upward through its superclasses; Alfresco's JavaBehaviour instead looks
        // up a public method by the policy method's parameter types.
        Method target = findMethod(args.length);
        try {
            target.setAccessible(true);
            return target.invoke(instance, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private Method findMethod(int argCount) {
        for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == argCount && !m.isBridge()) {
                    return m;
                }
            }
        }
        throw new IllegalStateException("No method " + method + " with " + argCount + " arguments on "
                + instance.getClass().getName());
    }

    @Override
    public String toString() {
        return "JavaBehaviour[" + instance.getClass().getName() + "." + method + ", " + frequency + "]";
    }
}
