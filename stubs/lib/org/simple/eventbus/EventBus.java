/*
 * Stand-in for AndroidEventBus (org.simple.eventbus), which the package registry does not serve.
 * A small working replacement: register() collects the @Subscriber methods (private ones too) of an
 * object's class and superclasses; post(event, tag) calls each method with that tag whose parameter
 * accepts the event (a boolean parameter accepts a Boolean), synchronously on the caller's thread.
 */
package org.simple.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class EventBus {

    private static final EventBus sDefault = new EventBus();

    private final List<Subscription> mSubscriptions = new ArrayList<>();

    public static EventBus getDefault() {
        return sDefault;
    }

    public void register(Object subscriber) {
        List<Subscription> found = new ArrayList<>();
        for (Class<?> c = subscriber.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                Subscriber annotation = method.getAnnotation(Subscriber.class);
                if (annotation != null && method.getParameterTypes().length == 1) {
                    method.setAccessible(true);
                    found.add(new Subscription(subscriber, method, annotation.tag()));
                }
            }
        }
        synchronized (mSubscriptions) {
            mSubscriptions.addAll(found);
        }
    }

    public void unregister(Object subscriber) {
        synchronized (mSubscriptions) {
            for (Iterator<Subscription> it = mSubscriptions.iterator(); it.hasNext(); ) {
                if (it.next().target == subscriber) {
                    it.remove();
                }
            }
        }
    }

    public void post(Object event, String tag) {
        List<Subscription> copy;
        synchronized (mSubscriptions) {
            copy = new ArrayList<>(mSubscriptions);
        }
        for (Subscription s : copy) {
            if (s.tag.equals(tag) && s.accepts(event)) {
                try {
                    s.method.invoke(s.target, event);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                } catch (InvocationTargetException e) {
                    throw new RuntimeException(e.getCause());
                }
            }
        }
    }

    private static class Subscription {
        final Object target;
        final Method method;
        final String tag;

        Subscription(Object target, Method method, String tag) {
            this.target = target;
            this.method = method;
            this.tag = tag;
        }

        boolean accepts(Object event) {
            Class<?> type = method.getParameterTypes()[0];
            if (type == boolean.class) {
                type = Boolean.class;
            }
            return type.isInstance(event);
        }
    }
}
