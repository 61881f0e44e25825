/*
 * Gives every app test mounted external storage with the book folder, book files in the Palm
 * database layout, and helpers that drive activities and wait on background work. setUpStorage
 * runs before each test and clears the static controller map, so no activity of one test reaches
 * the next. launch, recreate and close keep that map keyed by activity instance. waitFor and
 * settle alternate idling the main looper with watching the AsyncTask pool, so results that
 * background tasks post are delivered before assertions run.
 */
package com.raldavik.bookreader.pdb2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.utils.FileUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Shared set-up for the app's tests: mounted storage with the book folder, books written in the
 * Palm database layout the parser reads, and helpers that run the main looper as the app does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected File mRepository;

	@Before
	public void setUpStorage() {
		sControllers.clear();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		mRepository = new File(FileUtils.getRepositoryPath(RuntimeEnvironment.getApplication()));
		mRepository.mkdirs();
	}

	/** Text of a chapter: numbered lines of Chinese text, long enough to fill several pages. */
	public static String chapterText(int chapter, int lines) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines; i++) {
			// Each line starts with the chapter number counted from one and the line index, so
			// lines of different chapters differ, and each ends in CRLF.
			sb.append("第").append(chapter + 1).append("章").append(i).append("行");
			sb.append("天地玄黃宇宙洪荒日月盈昃辰宿列張寒來暑往秋收冬藏閏餘成歲律呂調陽").append("\r\n");
		}
		return sb.toString();
	}

	/**
	 * Writes a book as the parser reads it: record 0 holds the title and chapter names, chapter i
	 * lies between record offsets i + 1 and i + 2. A ".pdb" file, in any case, is Big5, anything
	 * else UTF-16LE.
	 */
	public static File writeBook(File file, String title, String[] chapters, String[] texts)
			throws IOException {
		boolean big5 = file.getName().toLowerCase().endsWith(".pdb");
		String encoding = big5 ? "BIG5" : "UTF-16LE";
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		// Big5 header: the title, three separator bytes, the chapter count as text, then each
		// chapter name after one separator, and a closing separator.
		if (big5) {
			header.write(title.getBytes(encoding));
			header.write(new byte[] { 0x1b, 0x1b, 0x1b });
			header.write(String.valueOf(chapters.length).getBytes(encoding));
			for (String chapter : chapters) {
				header.write(0x1b);
				header.write(chapter.getBytes(encoding));
			}
			header.write(0x1b);
		} else {
			// UTF-16LE header: the same lead-in, but one separator after the count, chapter names
			// joined by CRLF, and no closing separator.
			StringBuilder sb = new StringBuilder(title).append("\u001b\u001b\u001b")
					.append(chapters.length).append('\u001b');
			for (int i = 0; i < chapters.length; i++) {
				sb.append(i > 0 ? "\r\n" : "").append(chapters[i]);
			}
			header.write(sb.toString().getBytes(encoding));
		}
		ArrayList<byte[]> records = new ArrayList<byte[]>();
		records.add(header.toByteArray());
		for (String text : texts) {
			records.add(text.getBytes(encoding));
		}
		// The trailing empty record gives the last chapter an end offset: three chapters make five
		// records, and chapter 2 ends where record 4 starts, at the end of the file.
		records.add(new byte[0]);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] name = new byte[32];
		byte[] fileName = file.getName().getBytes(encoding);
		// The 32-byte name field takes at most 30 bytes of the file name in the book's encoding,
		// so at least two zero bytes end it.
		System.arraycopy(fileName, 0, name, 0, Math.min(30, fileName.length));
		out.write(name);
		// 44 zero bytes fill the header up to byte 76, where the record count sits big-endian in
		// two bytes; write keeps only the low eight bits of each value, so a count above 65535
		// would wrap.
		out.write(new byte[44]);
		out.write(records.size() >> 8);
		out.write(records.size());
		// Data begins after the 78-byte header and one 8-byte entry per record: with five records
		// the first offset is 78 + 40 = 118.
		int offset = 78 + 8 * records.size();
		for (byte[] record : records) {
			// Each entry is the record's start as a four-byte big-endian offset followed by four
			// zero bytes.
			out.write(new byte[] { (byte) (offset >> 24), (byte) (offset >> 16), (byte) (offset >> 8),
					(byte) offset, 0, 0, 0, 0 });
			offset += record.length;
		}
		for (byte[] record : records) {
			out.write(record);
		}
		file.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(file);
		fos.write(out.toByteArray());
		fos.close();
		return file;
	}

	/** A book in the book folder with the given chapters, each of the given number of lines. */
	protected File addBook(String fileName, String title, int lines, String... chapters)
			throws IOException {
		String[] texts = new String[chapters.length];
		for (int i = 0; i < chapters.length; i++) {
			texts[i] = chapterText(i, lines);
		}
		return writeBook(new File(mRepository, fileName), title, chapters, texts);
	}

	/** Runs the main looper until the condition holds, letting background tasks finish. */
	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// Up to 3000 rounds of 10 ms, about 30 seconds, before the test fails; the looper is idled
		// before each check so that posted results count.
		for (int i = 0; i < 3000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(10);
		}
		throw new AssertionError("condition not met");
	}

	/** Lets pending background tasks and their results run, until all is quiet for a while. */
	public static void settle() throws Exception {
		ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		// The loop ends once five checks in a row, about 50 ms, find no active or queued task in
		// the AsyncTask pool, or after 3000 rounds.
		for (int i = 0, quiet = 0; i < 3000 && quiet < 5; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			boolean busy = pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
			Thread.sleep(10);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static final HashMap<Activity, ActivityController<?>> sControllers =
			new HashMap<Activity, ActivityController<?>>();

	/** Starts an activity as the system does, through create, start, resume and window focus. */
	protected static <T extends Activity> T launch(Class<T> clazz, Intent intent) throws Exception {
		// setup takes the activity through create, start, post-create and resume and makes it
		// visible; window focus is then given by hand.
		ActivityController<T> controller = Robolectric.buildActivity(clazz, intent).setup();
		sControllers.put(controller.get(), controller);
		controller.get().onWindowFocusChanged(true);
		settle();
		return controller.get();
	}

	/** Starts the launcher activity the manifest names, as a launcher does. */
	protected static Activity startLauncher() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Recreates the activity with its saved state, as a rotation does. */
	protected static Activity recreate(Activity activity) throws Exception {
		// recreate yields a controller for a new activity object, so the map entry moves to the
		// new instance.
		ActivityController<?> controller = sControllers.remove(activity).recreate();
		sControllers.put(controller.get(), controller);
		settle();
		return controller.get();
	}

	/** Leaves the activity as Back does: pause, stop and destroy. */
	protected static void close(Activity activity) throws Exception {
		activity.onBackPressed();
		// The activity must have come from launch or recreate, or the map has no controller to
		// pause.
		ActivityController<?> controller = sControllers.remove(activity).pause();
		// As on a device, what onPause started in the background ends before the stop.
		settle();
		controller.stop().destroy();
		settle();
	}

	/** Starts the activity the caller asked for a result from, as the system would. */
	protected static Activity startForResult(Activity caller) throws Exception {
		// Only peeks, so returnResult can still take the same request later with
		// getNextStartedActivityForResult.
		Intent intent = shadowOf(caller).peekNextStartedActivityForResult().intent;
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Hands the finished callee's result back to the activity that asked for it. */
	protected static void returnResult(Activity caller, Activity callee) throws Exception {
		Intent request = shadowOf(caller).getNextStartedActivityForResult().intent;
		shadowOf(caller).receiveResult(request, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
		settle();
	}

	/** The activity the app asked to start last, started as the system would. */
	protected static Activity startNext() throws Exception {
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	/** Picks an options menu item as the user does. */
	protected static void clickMenu(Activity activity, int id) throws Exception {
		shadowOf(activity).clickMenuItem(id);
		settle();
	}

	/** The text views with the given id in each row the list's adapter binds. */
	public static ArrayList<String> rows(ListView list, int textId) {
		ArrayList<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			// A null convertView makes the adapter bind a fresh row for every position, so rows
			// off screen are read too; a list without an adapter gives an empty list.
			View row = adapter.getView(i, null, list);
			rows.add(((TextView) row.findViewById(textId)).getText().toString());
		}
		return rows;
	}
}
