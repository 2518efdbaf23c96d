package com.dj.remix.note;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Plays the system's part in the tests: runs the services the app starts, and records its broadcasts. */
final class Host {
	private Host() {
	}

	/** Drops the receivers of earlier tests: LocalBroadcastManager is one instance for the whole run. */
	static void forgetReceivers() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs each started service in turn, as the system would, until none is left. */
	static void runStartedServices() throws ClassNotFoundException {
		idle();
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; idle()) {
			Class<? extends IntentService> service = Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
			Robolectric.buildIntentService(service, intent).create().handleIntent().destroy();
		}
	}

	/** Starts the screen as the launcher does: it must be a MAIN/LAUNCHER activity of the manifest. */
	static <T extends Activity> ActivityController<T> launch(Class<T> screen) {
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		Application app = RuntimeEnvironment.getApplication();
		for (ResolveInfo info : app.getPackageManager().queryIntentActivities(launcher.setPackage(app.getPackageName()), 0)) {
			if (info.activityInfo.name.equals(screen.getName())) {
				launcher.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
				return Robolectric.buildActivity(screen, launcher).setup().visible();
			}
		}
		throw new AssertionError(screen.getName() + " is no launcher activity");
	}

	/** Polls the main looper until the condition holds, for work on other threads. */
	static void await(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(condition.getAsBoolean());
	}

	/** Records the local broadcasts of these actions, in order. */
	static List<Intent> record(String prefix, String... actions) {
		final List<Intent> received = new ArrayList<>();
		IntentFilter filter = new IntentFilter();
		for (String action : actions) filter.addAction(prefix + action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		return received;
	}

	static List<String> actions(List<Intent> broadcasts) {
		List<String> actions = new ArrayList<>();
		for (Intent intent : broadcasts) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		return actions;
	}
}
