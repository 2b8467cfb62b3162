/*
 * Runs the app under Robolectric as a chain of activities. Each activity is built and set up with
 * the intent that started it. The main looper is then advanced in 100 ms steps until the activity
 * starts another one or 50 steps pass. The last activity reached is the screen that gets reported.
 * The qualifiers fix a 360 by 640 dp hdpi screen, so the layout and screenshot size are the same
 * on every run.
 */
package it.telsanor.androidbase;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its host does, against the stand-in server already running at basesiteurl:
 * the launcher MainActivity, then each activity that the app starts in turn. For the screen it
 * ends on it prints the texts shown and writes target/screenshot.png. Run it with
 * mvn test -Dtest=AppLauncher; a plain mvn test skips it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class AppLauncher {

	@Test
	public void start() throws Exception {
		Class<? extends Activity> next = MainActivity.class;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		Activity activity = null;
		while (next != null) {
			System.out.println("Starting " + next.getSimpleName());
			activity = Robolectric.buildActivity(next, intent).setup().get();
			next = null;
			// Lets the activity's work finish: its background tasks, then up to 5 s of its timers.
			for (int i = 0; i < 50 && next == null; i++) {
				// The real sleep lets background threads, such as the AsyncTasks and image loads,
				// do their work. idleFor advances the main looper's clock so posted work and
				// timers fire.
				Thread.sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				if (started != null) {
					intent = started;
					// The started intent becomes the next activity's intent, so extras such as
					// page reach it.
					next = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
				}
			}
		}
		View root = activity.getWindow().getDecorView();
		for (TextView text : SiteServer.views(root, TextView.class))
			if (text.isShown() && text.getText().length() > 0)
				System.out.println("Text: " + text.getText());
		Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(screenshot));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file.getAbsolutePath());
	}
}
