/*
 * A single Robolectric test used to run the app on a desktop host. It starts the local guide
 * server, launches IntroActivity and follows each activity the app starts, stopping once no new
 * one has appeared for about 3 s of looper time. It then prints the class of the screen it
 * reached, the DATABASE_NAME preference and the screen's visible texts, and writes a PNG of that
 * screen. Native graphics mode and the fixed screen qualifiers make the decor view draw real
 * pixels at a known size.
 */
package com.cyroza.gentlemaps.paopao;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import guideserver.GuideServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start on this host (not part of the test run: README, "Start the app"): launches
 * IntroActivity against the server stand-in, follows the screens the app opens until it
 * settles, prints the texts of the screen it reached and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
	@Test
	public void start() throws Exception {
		GuideServer server = AppDriver.startServer();
		try {
			Activity screen = AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), IntroActivity.class));
			for (int quiet = 0; quiet < 30; quiet++) {
				AppDriver.settle(1, 100);
				Activity started = AppDriver.next();
				if (started != null) {
					screen = started;
					// Resetting the counter restarts the wait. After the last new screen, 29 more
					// quiet 100 ms steps run before the loop ends.
					quiet = 0;
				}
			}
			View decor = screen.getWindow().getDecorView();
			System.out.println("[start] screen: " + screen.getClass().getSimpleName() + ", database: "
					+ com.cyroza.gentlemaps.paopao.util.Utils.getSharedPreference(screen).getString("DATABASE_NAME", null));
			for (String text : AppDriver.texts(decor)) {
				System.out.println("[start]   " + text);
			}
			Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
			decor.draw(new Canvas(bitmap));
			File out = new File("target/screenshots/start.png");
			out.getParentFile().mkdirs();
			FileOutputStream fos = new FileOutputStream(out);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.close();
			System.out.println("[start] screenshot: " + out.getAbsolutePath());
		} finally {
			// Runs even when a step throws, so the server is always stopped and the property set
			// back.
			AppDriver.stopServer(server);
		}
	}
}
