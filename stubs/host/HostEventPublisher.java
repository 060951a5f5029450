// Stand-in for the Jira host: the event bus; publish(Object) calls, at once and in turn, every registered listener method that takes the event.
package host;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A listener is any object with public methods annotated {@link EventListener} that take one parameter; an event
 * goes to each such method whose parameter type accepts it. An exception in a listener is logged and the other
 * listeners still get the event.
 */
public final class HostEventPublisher implements EventPublisher {

    private static final Logger LOG = LoggerFactory.getLogger(HostEventPublisher.class);

    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(final Object listener) {
        for (Object registered : listeners) {
            if (registered == listener) {
                return;
            }
        }
        listeners.add(listener);
        LOG.debug("Registered listener {}", listener.getClass().getName());
    }

    @Override
    public void unregister(final Object listener) {
        for (Object registered : listeners) {
            if (registered == listener) {
                listeners.remove(registered);
                LOG.debug("Unregistered listener {}", listener.getClass().getName());
            }
        }
    }

    @Override
    public void publish(final Object event) {
        int deliveries = 0;
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (!method.isAnnotationPresent(EventListener.class) || method.getParameterCount() != 1
                        || !method.getParameterTypes()[0].isInstance(event)) {
                    continue;
                }
                deliveries++;
                LOG.info("Event {} delivered to {}.{}", event.getClass().getSimpleName(),
                        listener.getClass().getName(), method.getName());
                try {
                    method.invoke(listener, event);
                } catch (InvocationTargetException e) {
                    LOG.error("Listener " + listener.getClass().getName() + "." + method.getName() + " failed on "
                            + event.getClass().getSimpleName(), e.getCause());
                } catch (IllegalAccessException e) {
                    LOG.error("Listener method " + method + " cannot be called", e);
                }
            }
        }
        if (deliveries == 0) {
            LOG.info("Event {} had no listener", event.getClass().getSimpleName());
        }
    }
}
