package com.tormerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Records the calls on listeners as {method name, arguments...} and hands them out by name. */
public class ListenerRecorder {
	/**
	 * The proxy may be called from any thread and fills events; pending is used only by the test
	 * thread.
	 */
	private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<Object[]>();
	private final List<Object[]> pending = new ArrayList<Object[]>();

	/** A listener of the given interface whose calls are recorded. */
	@SuppressWarnings("unchecked")
	public <T> T listener(Class<T> type) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, new InvocationHandler() {
			@Override
			public Object invoke(Object proxy, Method method, Object[] args) {
				List<Object> event = new ArrayList<Object>();
				event.add(method.getName());
				// Proxy passes null, not an empty array, for methods without arguments.
				event.addAll(Arrays.asList(args == null ? new Object[0] : args));
				events.add(event.toArray());
				// Only void methods are served: a null returned for a primitive return type makes
				// the proxy throw NullPointerException.
				return null;
			}
		});
	}

	/** Runs the main looper until the named callback arrives (others are kept for later). */
	public Object[] next(String name) throws Exception {
		// At most 1000 rounds of 10 ms looper time plus a 10 ms poll, which is about 10 s
		// simulated, before the test fails.
		for (int i = 0; i < 1000; i++) {
			for (Object[] event : pending) {
				if (event[0].equals(name)) {
					// Returning right after the remove keeps the loop from iterating over a
					// changed list.
					pending.remove(event);
					return event;
				}
			}
			// Callbacks posted to the main looper run only when Robolectric advances it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Object[] event = events.poll(10, TimeUnit.MILLISECONDS);
			if (event != null) {
				pending.add(event);
			}
		}
		fail("no " + name + " but " + pending.size() + " others");
		return null;
	}

	/** Forgets the callbacks kept for later. */
	public void clear() {
		pending.clear();
	}

	/** Runs the main looper a while and checks that no call arrives. */
	public void assertQuiet() throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Only the queue is checked; calls already moved to pending are not counted.
		assertEquals(null, events.poll(500, TimeUnit.MILLISECONDS));
	}
}
