package com.bririfen.google.garfieldsAdventures;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import java.lang.reflect.Method;

import galnofen.android.pushnotification.google.Service;
import galnofen.server.GalnofenServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the game here: the Galnofen server stand-in listening, the Garfield activity
 * launched in Robolectric, then the calls the game makes over JNI, taken from the system property
 * <code>garfield.calls</code> (e.g. <code>galnofen.GarfieldGalnofenWrapper.buyCookiesCallback1,
 * gameservices.GarfieldLeaderboard.submitScoreEndless(1200)</code>, classes relative to this
 * package). Everything the game and Galnofen log, the native side's calls among it, is printed.
 * The device has Google's push service, whose intents {@link #push(String)} delivers, and
 * Amazon's store app.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLoadingWebView.class)
public class GarfieldStart {

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		GalnofenServer server = GalnofenServer.start();
		try {
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
					Manifest.permission.ACCESS_NETWORK_STATE);
			for (String packageName : new String[] { "com.google.android.gsf", "com.amazon.venezia" }) {
				PackageInfo installed = new PackageInfo();
				installed.packageName = packageName;
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(installed);
			}
			Robolectric.buildActivity(Garfield.class).setup();
			idle(2);
			for (String call : System.getProperty("garfield.calls", "").split(",")) {
				if (call.trim().length() > 0) {
					System.out.println("> " + call.trim());
					call(call.trim());
					idle(Integer.getInteger("garfield.seconds", 3));
					startActivities();
				}
			}
			System.out.println("engine's user defaults: " + RuntimeEnvironment.getApplication().getSharedPreferences("cocos2dx.userdefaults", Context.MODE_PRIVATE).getAll());
		} finally {
			server.stop();
		}
	}

	/**
	 * Delivers an intent of Google's push service to Galnofen's push service, as the device does:
	 * <code>GarfieldStart.push(REGISTRATION?registration_id=token)</code>,
	 * <code>GarfieldStart.push(RECEIVE?source=console&amp;product=pointsCookies&amp;qty=50)</code>.
	 */
	public static void push(String intent) {
		Intent push = new Intent("com.google.android.c2dm.intent." + intent.split("\\?")[0]);
		for (String extra : intent.substring(intent.indexOf('?') + 1).split("&")) {
			push.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
		}
		Robolectric.buildIntentService(Service.class, push).create().handleIntent().destroy();
	}

	private static void call(String call) throws Exception {
		String name = call.contains("(") ? call.substring(0, call.indexOf('(')) : call;
		String argument = call.contains("(") ? call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim() : "";
		Class<?> type = Class.forName(GarfieldStart.class.getPackage().getName() + "." + name.substring(0, name.lastIndexOf('.')));
		String methodName = name.substring(name.lastIndexOf('.') + 1);
		for (Method method : type.getMethods()) {
			if (method.getName().equals(methodName) && method.getParameterCount() == (argument.isEmpty() ? 0 : 1)) {
				Object result = argument.isEmpty() ? method.invoke(null)
						: method.invoke(null, method.getParameterTypes()[0] == int.class ? (Object) Integer.valueOf(argument) : argument);
				if (method.getReturnType() != void.class) {
					System.out.println("< " + result);
				}
				return;
			}
		}
		throw new NoSuchMethodException(call);
	}

	/**
	 * Starts the activities of the app the calls asked for, as Android would; other intents (the
	 * browser's) are only printed.
	 */
	private static void startActivities() throws ClassNotFoundException {
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			System.out.println("started " + intent);
			if (intent.getComponent() != null) {
				Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
			}
		}
	}

	private static void idle(int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
