/*
 * Copies the .pdb and .updb files of the folder named by the books system property, or of the
 * working directory, into the app's book folder, starts the app as a launcher does, and waits
 * until the fragment tagged progress is gone. It then prints the action bar title and, tab by tab,
 * the titles of the listed rows.
 */
package com.raldavik.bookreader.pdb2;

import android.app.ActionBar;
import android.app.Activity;
import android.widget.ListView;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Starts the app under Robolectric as a launcher does and prints what the screen shows. Not part
 * of the test run: mvn test -Dtest=LaunchApp -Dbooks=FOLDER (see README).
 */
public class LaunchApp extends AppTestCase {

	@Test
	public void start() throws Exception {
		copyBooks(new File(System.getProperty("books", ".")), mRepository);

		final Activity activity = startLauncher();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return activity.getFragmentManager().findFragmentByTag("progress") == null;
			}
		});
		settle();

		ActionBar actionBar = activity.getActionBar();
		System.out.println("== " + actionBar.getTitle());
		for (int i = 0; i < actionBar.getTabCount(); i++) {
			actionBar.selectTab(actionBar.getTabAt(i));
			settle();
			System.out.println("[" + actionBar.getTabAt(i).getText() + "]");
			ListView list = (ListView) activity.findViewById(android.R.id.list);
			for (String row : rows(list, R.id.title)) {
				System.out.println("  " + row);
			}
		}
	}

	/** Copies the books of a folder and of its sub folders, which keep their names. */
	private void copyBooks(File from, File to) throws Exception {
		File[] files = from.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			String name = files[i].getName();
			if (files[i].isDirectory()) {
				copyBooks(files[i], new File(to, name));
			} else if (name.toLowerCase().endsWith(".pdb") || name.toLowerCase().endsWith(".updb")) {
				to.mkdirs();
				Files.copy(files[i].toPath(), new File(to, name).toPath());
			}
		}
	}
}
