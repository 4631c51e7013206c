/*
 * Static helpers that let Robolectric tests step the app the way the platform would. launch, next
 * and runUntil turn the intents the app records as started into live activities. settle advances
 * the paused main looper in steps and pauses in real time between them, so the app's background
 * threads can post their results. startServer and stopServer set the paopao.server system property
 * that the app's server address comes from. resetApp clears the statics the app keeps across
 * activities, and tests call it after each run so no state carries over.
 */
package com.cyroza.gentlemaps.paopao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyroza.gentlemaps.paopao.ui.BaseActivity;
import com.cyroza.gentlemaps.paopao.util.SNSTask;
import com.cyroza.gentlemaps.paopao.util.VoicePlayerManager;
import com.cyroza.gentlemaps.paopao.util.VoiceRecorder;

import guideserver.GuideServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Drives the app the way the platform would: builds each activity the app starts, and lets the
 * main looper's clock and the app's worker threads run between steps.
 */
public final class AppDriver {
	/** A closed port on this machine: the app finds no server there. */
	public static final String NO_SERVER = "http://127.0.0.1:9/audioguide";

	private AppDriver() {}

	/**
	 * Releases what the app keeps in statics across its activities (the voice player, the SNS
	 * task, the reply folders), so that the next start (a test's, or a restart within one) makes
	 * its own for its own application.
	 */
	public static void resetApp() throws ReflectiveOperationException {
		// The player is released before the reference is dropped, so its media resources are freed
		// and not just forgotten.
		if (VoicePlayerManager.mVoicePlayer != null) {
			VoicePlayerManager.mVoicePlayer.release();
		}
		VoicePlayerManager.mVoicePlayer = null;
		BaseActivity.mVoicePlayerManager = null;
		clearStatic(SNSTask.class, "mInstance");
		clearStatic(VoiceRecorder.class, "mReplyRoot");
		clearStatic(VoiceRecorder.class, "mReplyTempRoot");
	}

	private static void clearStatic(Class<?> owner, String name) throws ReflectiveOperationException {
		// getDeclaredField finds only fields declared on owner itself and throws
		// NoSuchFieldException if the field is renamed. setAccessible lets the write through
		// whatever the field's access modifier is.
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		// The first null is the receiver, which a static field ignores; the second null is the
		// value stored.
		field.set(null, null);
	}

	/** The media player that a voice player or recorder (owner, the class declaring it) keeps. */
	public static MediaPlayer player(Class<?> owner, Object instance) throws ReflectiveOperationException {
		// owner must be the class that declares mPlayer and not a subclass, since getDeclaredField
		// does not search superclasses.
		Field field = owner.getDeclaredField("mPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(instance);
	}

	/** Creates, starts and resumes an activity for the intent. */
	public static Activity launch(Intent intent) throws ClassNotFoundException {
		// The intent must name an explicit component, and asSubclass throws ClassCastException if
		// that class is not an activity. setup() runs create, start and resume, and makes the
		// activity visible.
		Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Lets the clock run on by step milliseconds, steps times, with worker threads running between. */
	public static void settle(int steps, long stepMillis) {
		for (int i = 0; i < steps; i++) {
			// idleFor advances the looper clock by one step and runs every message that falls due
			// in that time, including delayed ones.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis));
			try {
				// This sleep is real time, not looper time, and gives background threads a moment
				// to finish and post back before the next step. settle(11, 1000) therefore moves
				// 11 s of app time in roughly 220 ms of wall time.
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so a caller that checks it still sees the
				// interruption.
				Thread.currentThread().interrupt();
			}
		}
		// Runs whatever the worker threads posted during the last sleep, without moving the clock
		// any further.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The next activity the app asked to start, launched; null when it asked for none. */
	public static Activity next() throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		// getNextStartedActivity removes the intent it returns, so each started activity is handed
		// out only once.
		Intent intent = shadowOf(app).getNextStartedActivity();
		return intent == null ? null : launch(intent);
	}

	/** Runs until the app starts an activity of the given class (following the ones before it), or null. */
	public static <T extends Activity> T runUntil(Class<T> target, int maxSteps) throws ClassNotFoundException {
		ActivityController<T> controller = runUntilControlled(target, maxSteps);
		return controller == null ? null : controller.get();
	}

	/** Starts the app at IntroActivity and runs it until its main screen opens (null if it does not). */
	public static AlipayMainActivity openMain() throws ClassNotFoundException {
		launch(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
		return runUntil(AlipayMainActivity.class, 100);
	}

	/** Starts the server stand-in on a free local port and points the app at it. */
	public static GuideServer startServer() throws IOException {
		GuideServer server = new GuideServer(new File("stubs/guideserver/data"));
		server.start(0);
		System.setProperty("paopao.server", server.getBaseUrl());
		return server;
	}

	/** Stops the server stand-in; the app then finds no server. */
	public static void stopServer(GuideServer server) {
		server.stop();
		System.setProperty("paopao.server", NO_SERVER);
	}

	/** Like runUntil, but gives the target's controller, so a test can pause and resume it. */
	public static <T extends Activity> ActivityController<T> runUntilControlled(Class<T> target, int maxSteps)
			throws ClassNotFoundException {
		Application app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < maxSteps; i++) {
			// Each step is 100 ms of looper time, so maxSteps of 100 waits up to about 10 s of app
			// time. Only one started intent is taken per step.
			settle(1, 100);
			Intent intent = shadowOf(app).getNextStartedActivity();
			// The class name must match exactly; a subclass of target is launched as a screen on
			// the way instead.
			if (intent != null && target.getName().equals(intent.getComponent().getClassName())) {
				return Robolectric.buildActivity(target, intent).setup();
			} else if (intent != null) {
				// Screens on the way are launched, so their own start-up work runs and the
				// activities they start get recorded.
				launch(intent);
			}
		}
		return null;
	}

	/** Hands a finished activity's result to the activity that started it for a result. */
	public static void returnResult(Activity finished, Activity caller) {
		// receiveResult looks up the request code by the intent the activity was started with, so
		// finished must have been launched from that same intent.
		shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(),
				shadowOf(finished).getResultIntent());
		// Lets the caller's follow-up work on the result run before the test inspects it.
		settle(1, 100);
	}

	/** The texts of the visible text views under a view, in layout order. */
	public static List<String> texts(View view) {
		List<String> out = new ArrayList<String>();
		collect(view, out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		// INVISIBLE and GONE both skip the whole subtree, so the texts of children under a hidden
		// parent are left out too.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and edit fields are TextViews too, so their labels and contents are collected.
		// Empty texts are skipped.
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				out.add(text.toString());
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
