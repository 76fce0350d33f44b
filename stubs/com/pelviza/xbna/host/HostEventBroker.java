/* Stand-in host (the e4 workbench with its JavaFX renderer cannot run here): the event broker, behaving as
 * e4's UI event broker. */
package com.pelviza.xbna.host;

import com.pelviza.logger.AppLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.stream.Collectors;

import javafx.application.Platform;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventConstants;
import org.osgi.service.event.EventHandler;

/**
 * Event broker of the application. A topic of a subscription may end with {@code *} to match every
 * topic starting with what comes before it. Handlers always run on the JavaFX thread, in the order
 * they subscribed: {@link #send(String, Object)} returns once all of them have run, {@link #post(String,
 * Object)} returns at once. Map data become the properties of the event; other data become the
 * property {@link IEventBroker#DATA}.
 */
public class HostEventBroker implements IEventBroker {

	/**
	 * One subscription of a handler to a topic.
	 */
	private static final class Subscription {
		private final String topic;
		private final Filter filter;
		private final EventHandler handler;

		private Subscription(String topic, Filter filter, EventHandler handler) {
			this.topic = topic;
			this.filter = filter;
			this.handler = handler;
		}

		private boolean matches(Event event) {
			boolean topicMatches = topic.endsWith("*")
					? event.getTopic().startsWith(topic.substring(0, topic.length() - 1))
					: event.getTopic().equals(topic);
			return topicMatches && (filter == null || event.matches(filter));
		}
	}

	private final List<Subscription> subscriptions = new CopyOnWriteArrayList<>();

	@Override
	public boolean send(String topic, Object data) {
		Event event = constructEvent(topic, data);
		List<Subscription> targets = subscriptions.stream().filter(s -> s.matches(event)).collect(Collectors.toList());
		if (Platform.isFxApplicationThread()) {
			deliver(event, targets);
			return true;
		}
		FutureTask<Void> delivery = new FutureTask<>(() -> deliver(event, targets), null);
		Platform.runLater(delivery);
		try {
			delivery.get();
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		} catch (ExecutionException e) {
			AppLogger.logError("Event " + topic + " could not be delivered.", e.getCause(), getClass());
			return false;
		}
	}

	@Override
	public boolean post(String topic, Object data) {
		Event event = constructEvent(topic, data);
		List<Subscription> targets = subscriptions.stream().filter(s -> s.matches(event)).collect(Collectors.toList());
		Platform.runLater(() -> deliver(event, targets));
		return true;
	}

	@Override
	public boolean subscribe(String topic, EventHandler eventHandler) {
		return subscribe(topic, null, eventHandler, false);
	}

	/**
	 * Subscribes a handler to a topic. Headless handlers run on the JavaFX thread too.
	 *
	 * @param topic The topic, possibly ending with {@code *}.
	 * @param filter An LDAP filter on the event properties, {@code null} for none.
	 * @param eventHandler The handler.
	 * @param headless Whether the handler needs no user interface thread.
	 *
	 * @return {@code false} if the filter is not valid, {@code true} otherwise.
	 */
	@Override
	public boolean subscribe(String topic, String filter, EventHandler eventHandler, boolean headless) {
		try {
			subscriptions.add(new Subscription(topic, filter == null ? null : FrameworkUtil.createFilter(filter), eventHandler));
			return true;
		} catch (InvalidSyntaxException e) {
			AppLogger.logError("Invalid event filter " + filter, e, getClass());
			return false;
		}
	}

	@Override
	public boolean unsubscribe(EventHandler eventHandler) {
		return subscriptions.removeIf(s -> s.handler == eventHandler);
	}

	/**
	 * Runs the handlers of the given subscriptions that are still subscribed. A failing handler is
	 * logged and does not stop the others.
	 */
	private void deliver(Event event, List<Subscription> targets) {
		for (Subscription subscription : targets) {
			// A handler may unsubscribe others (or itself) while the event is delivered.
			if (!subscriptions.contains(subscription))
				continue;
			try {
				subscription.handler.handleEvent(event);
			} catch (Throwable t) {
				AppLogger.logError("Handler of event " + event.getTopic() + " failed.", t, subscription.handler.getClass());
			}
		}
	}

	/**
	 * Builds the event of a topic and its data.
	 */
	@SuppressWarnings("unchecked")
	private static Event constructEvent(String topic, Object data) {
		if (data instanceof Map)
			return new Event(topic, (Map<String, ?>) data);
		Map<String, Object> properties = new HashMap<>();
		properties.put(EventConstants.EVENT_TOPIC, topic);
		if (data != null)
			properties.put(DATA, data);
		return new Event(topic, properties);
	}
}
