/*
 * Sets up the host side of the tests. start copies every file under stubs/site into
 * target/test-site and serves that folder with TelsaNorServer on the port of R.string.basesiteurl.
 * It keeps the server in one static field, so repeated calls reuse it until stop. The other
 * helpers share that folder and Robolectric's application: write and read touch served files, json
 * and page build the JSON that pages carry, and waitFor advances the main looper while also
 * letting real time pass, so work on other threads can finish. launch calls start before building
 * MainActivity, so the site is up before the app starts.
 */
package it.telsanor.androidbase;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.sun.net.httpserver.HttpServer;

import it.telsanor.server.TelsaNorServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The tests' side of the host: the stand-in server at basesiteurl, serving a copy of stubs/site,
 * and the app started from its launcher as the host starts it.
 */
final class SiteServer {
	/**
	 * A path relative to the working directory; it is the served root, and write and read resolve
	 * their paths under it.
	 */
	static final File FOLDER = new File("target/test-site");
	/**
	 * start returns early while this is set, so the copy and the bind happen once for each running
	 * server.
	 */
	private static HttpServer server;

	static void start() throws IOException {
		if (server != null)
			return;
		Path site = Paths.get("stubs/site");
		// Files.walk gives a directory before its contents, so each folder exists before files are
		// copied into it. REPLACE_EXISTING puts the original contents back over files changed by
		// an earlier test. Files that write added, and that stubs/site lacks, stay in place.
		try (Stream<Path> files = Files.walk(site)) {
			for (Path from : (Iterable<Path>) files::iterator) {
				// For example, stubs/site/pages/news.html relativizes to pages/news.html and lands
				// at target/test-site/pages/news.html. The root itself relativizes to an empty
				// path, which resolves to FOLDER, so createDirectories makes the root too.
				Path to = FOLDER.toPath().resolve(site.relativize(from).toString());
				if (Files.isDirectory(from))
					Files.createDirectories(to);
				else
					Files.copy(from, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		try {
			// A BindException means something already listens on that port, and the tests go on
			// against it. server then stays null, so the next start copies the site and tries to
			// bind again.
			server = TelsaNorServer.start(Uri.parse(app().getString(R.string.basesiteurl)).getPort(), FOLDER);
		} catch (BindException alreadyServing) {
		}
	}

	static void stop() {
		// A delay of 0 stops the server at once, without waiting for exchanges in progress.
		// Clearing the field lets the next start bind afresh.
		server.stop(0);
		server = null;
	}

	static void write(String path, String content) throws IOException {
		File file = new File(FOLDER, path);
		// Creates any missing folders, so a nested path such as pages/x.json works on a fresh
		// tree.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		return new String(Files.readAllBytes(new File(FOLDER, path).toPath()), StandardCharsets.UTF_8);
	}

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** JSON written with single quotes, to keep the tests' pages short. */
	static JSONObject json(String text) throws Exception {
		// Every single quote becomes a double quote, so a value written this way cannot hold an
		// apostrophe. For example, {'a':'b'} becomes {"a":"b"}.
		return new JSONObject(text.replace('\'', '"'));
	}

	/** Runs the main looper and the clock, while background work goes on, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		// Up to 1000 rounds, each advancing the looper by 10 ms and sleeping 10 ms of real time,
		// so about 10 s pass before the test fails. The looper runs first in each round, so the
		// condition sees the effects of tasks that were just posted.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (condition.getAsBoolean())
				return;
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	/** The next activity that the app starts, once it has started one. */
	static Intent nextStarted() {
		Intent[] next = new Intent[1];
		// The one-element array lets the lambda keep the intent. getNextStartedActivity consumes
		// what it returns, so the value must be kept from the call that gave it.
		waitFor(() -> (next[0] = shadowOf(app()).getNextStartedActivity()) != null);
		return next[0];
	}

	/** Starts the app from its launcher and returns the intent of the page that it opens. */
	static Intent launch() throws IOException {
		start();
		// setup takes MainActivity through create, start and resume; the intent it starts is what
		// nextStarted then waits for.
		Robolectric.buildActivity(MainActivity.class).setup();
		return nextStarted();
	}

	/** A page whose boxes fill the grid from the left, each box "row,sizey,more" and its children. */
	static JSONObject page(String valori, String... boxes) throws Exception {
		StringBuilder layout = new StringBuilder();
		// boxes comes in pairs: a spec, then the JSON of that box's children. An odd count fails
		// on boxes[i + 1].
		for (int i = 0; i < boxes.length; i += 2) {
			// The limit of 3 keeps the commas of the third part. b[2] is appended raw after
			// 'link':'', so it must be empty or begin with a comma. For example, "1,4,,'x':'y'"
			// gives row 1, sizey 4 and the extra field 'x':'y'. A spec with fewer than two commas
			// fails on b[2].
			String[] b = boxes[i].split(",", 3);
			layout.append(i > 0 ? "," : "").append("{'col':'1','row':'" + b[0] + "','sizex':'8','sizey':'" + b[1]
					+ "','top':'0','right':'0','bottom':'0','left':'0','bgcolor':'','link':''" + b[2] + ",'child':[" + boxes[i + 1] + "]}");
		}
		// valori goes inside the braces of data.valori as written, and idpage is always 50.
		return json("{'idpage':'50','data':{'valori':{" + valori + "}},'layout':[" + layout + "]}");
	}

	/** The views of a class below root, in order. */
	static <T extends View> List<T> views(View root, Class<T> type) {
		List<T> found = new ArrayList<T>();
		// Pre-order, depth first: a view comes before its children, and children come in index
		// order.
		if (type.isInstance(root))
			found.add(type.cast(root));
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
				found.addAll(views(((ViewGroup) root).getChildAt(i), type));
		return found;
	}

	static <T extends Activity> T open(Class<T> activity, Intent intent) {
		return Robolectric.buildActivity(activity, intent).setup().get();
	}

	/** Opens a page as a page link opens it. */
	static PageActivity openPage(JSONObject page) {
		// The page goes as its JSON text in the "page" string extra.
		return open(PageActivity.class, new Intent(app(), PageActivity.class).putExtra("page", page.toString()));
	}
}
