/*
 * Stands in for Android in Robolectric tests, running each test's services and recording the
 * broadcasts they send. The constructor registers a receiver that appends every matching broadcast
 * to broadcasts. send starts a service and then drains Robolectric's queue of started services,
 * which keeps one controller per service class and runs startCommand on it for each intent. run
 * repeats that delivery, idles the main looper and sleeps 10 ms per pass. await polls broadcasts
 * through run(0) until enough matches arrive or 10 seconds pass.
 */
package com.velberio.thatma.wakhtafaa;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part in the tests: hands each intent the app starts to its service, one
 * instance a class, and keeps the broadcasts that reach the app.
 */
class Host
{
	/**
	 * The receiver's filter holds only these actions, so broadcasts with any other action never
	 * enter broadcasts.
	 */
	static final String[] ACTIONS = {"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADING",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DOWNLOADED",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ALREADY_IN_CACHE",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.ERROR",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.DELETED",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.SAVED",
		"com.velberio.thatma.wakhtafaa.AudioCache.broadcast.LOADED",
		"com.velberio.thatma.wakhtafaa.AudioCacheSaver.broadcast.SAVED",
		"com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.PROGRESS",
		"com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.DOWNLOADED",
		"com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.CANCELLED",
		"com.velberio.thatma.wakhtafaa.FileDownloader.broadcast.ERROR"};

	final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Received intents in arrival order; tests clear it so that older broadcasts cannot satisfy a
	 * later await.
	 */
	final List<Intent> broadcasts = new ArrayList<Intent>();

	/**
	 * Keyed by service class name; an entry exists from the first intent for that class until stop
	 * removes it.
	 */
	private final Map<String, ServiceController<? extends Service>> controllers = new HashMap<String, ServiceController<? extends Service>>();

	/**
	 * Shared by every service, so start ids run 1, 2, 3 across all startCommand calls.
	 */
	private int startId;

	Host()
	{
		// Android hands the process its cache directory as java.io.tmpdir.
		System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
		IntentFilter filter = new IntentFilter();
		for(String action : ACTIONS)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// A new Host registers a new receiver with its own empty list.
		app.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(final Context context, final Intent intent)
			{
				broadcasts.add(intent);
			}
		}, filter, Context.RECEIVER_NOT_EXPORTED);
	}

	/**
	 * Starts AudioCacheService with the START action, as an app does.
	 */
	AudioCacheService start()
	{
		send(new Intent(app, AudioCacheService.class).setAction("com.velberio.thatma.wakhtafaa.AudioCache.action.START"));
		// send has already delivered the intent by the time this runs, so the controller for the
		// class exists and get returns its live instance.
		return (AudioCacheService) controllers.get(AudioCacheService.class.getName()).get();
	}

	void send(final Intent intent)
	{
		app.startService(intent);
		deliver();
	}

	/**
	 * Destroys the instance of a service; the next intent for it makes a new one.
	 */
	void stop(final Class<? extends Service> service)
	{
		// Needs a prior start or send for this class; otherwise remove returns null and this
		// throws NullPointerException.
		controllers.remove(service.getName()).destroy();
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	void deliver()
	{
		Intent intent;
		// The queue is read again on each pass, so intents that services start while handling a
		// command are delivered by the same loop.
		while((intent = shadowOf(app).getNextStartedService()) != null)
		{
			String name = intent.getComponent().getClassName();
			ServiceController controller = controllers.get(name);
			try
			{
				// The first intent for a class builds and creates the service; later intents reuse
				// that instance, so create runs once per instance and each intent, including the
				// first, gets its own startCommand.
				if(controller == null)
					controllers.put(name, controller = Robolectric.buildService((Class) Class.forName(name), intent).create());
			}
			catch(ClassNotFoundException e)
			{
				// A component class that cannot be loaded fails the test.
				throw new AssertionError(e);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
		}
	}

	/**
	 * Runs the app for a while: started intents go to their services, broadcasts to receivers.
	 */
	void run(final long millis) throws InterruptedException
	{
		// Because the loop is a do-while, a millis of 0 still makes one full pass.
		long end = System.currentTimeMillis() + millis;
		do
		{
			deliver();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		while(System.currentTimeMillis() < end);
	}

	/**
	 * Runs the app until count broadcasts of action have come whose extra key (any, when null)
	 * is value; returns them.
	 */
	List<Intent> await(final int count, final String action, final String key, final String value) throws InterruptedException
	{
		// Each scan that falls short runs one pass of the app with run(0) and then rescans the
		// whole list, so broadcasts received before the call also count.
		for(long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; run(0))
		{
			List<Intent> found = new ArrayList<Intent>();
			for(Intent intent : broadcasts)
				if(action.equals(intent.getAction()) && (key == null || value.equals(String.valueOf(intent.getExtras().get(key)))))
					found.add(intent);
			// Returns at least count matches, and more if more have arrived.
			if(found.size() >= count)
				return found;
		}
		// fail throws, so the null return is never reached; the message lists every broadcast that
		// was recorded.
		fail("No " + action + " with " + key + " " + value + " in " + broadcasts);
		return null;
	}

	Intent await(final String action, final String key, final String value) throws InterruptedException
	{
		// Returns the earliest match.
		return await(1, action, key, value).get(0);
	}

	/**
	 * The statuses that STATUS_CHANGE broadcast for uri, in order.
	 */
	List<String> statuses(final String uri)
	{
		List<String> statuses = new ArrayList<String>();
		for(Intent intent : broadcasts)
			if("com.velberio.thatma.wakhtafaa.AudioCache.broadcast.STATUS_CHANGE".equals(intent.getAction()) && uri.equals(intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.FILE")))
				statuses.add(intent.getStringExtra("com.velberio.thatma.wakhtafaa.extra.STATUS"));
		return statuses;
	}
}
