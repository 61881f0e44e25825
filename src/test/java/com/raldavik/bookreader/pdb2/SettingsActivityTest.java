/*
 * Walks the settings screen started from the book list and checks each preference's stored value,
 * summary and effect on the list. click() finds a preference's row in the PreferenceFragment's
 * list by identity and taps it, so the preference's own click handling runs as it would for a
 * user. answer() fills in the shared input dialog. Later checks read values set by earlier ones,
 * so the order is fixed: the folder first, then the per-mode values, then the check boxes, and
 * finally closing settings so the list rescans the new folder.
 */
package com.raldavik.bookreader.pdb2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.raldavik.bookreader.pdb2.provider.Constants;
import com.raldavik.bookreader.pdb2.utils.SettingUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

public class SettingsActivityTest extends AppTestCase {

	/**
	 * Assumes the settings activity holds one fragment, the PreferenceFragment, at index 0.
	 */
	private static Preference preference(Activity settings, String key) {
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
		return fragment.findPreference(key);
	}

	/** Taps the preference's row in the settings list, as the user does. */
	private static Preference click(Activity settings, String key) throws Exception {
		Preference preference = preference(settings, key);
		ListView list = (ListView) settings.findViewById(android.R.id.list);
		ListAdapter adapter = list.getAdapter();
		// Rows are compared by identity; a preference that is not in the list is never tapped,
		// though settle still runs.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) == preference) {
				list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
			}
		}
		settle();
		return preference;
	}

	private static String summary(Activity settings, String key) {
		return String.valueOf(preference(settings, key).getSummary());
	}

	private static String dialogMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** Types into the input dialog the activity shows and answers with the given button. */
	private static void answer(String text, int button) throws Exception {
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) alert.findViewById(R.id.input_name)).setText(text);
		alert.getButton(button).performClick();
		settle();
	}

	@Test
	public void settingsChangeWhatTheyNameAndTheBookList() throws Exception {
		addBook("a.pdb", "甲書", 5, "一");
		// Novels sits at the same level as MyBooks and holds one book in its subfolder Old.
		File novels = new File(mRepository.getParentFile().getParentFile(), "Novels");
		writeBook(new File(novels, "Old/b.updb"), "乙書", new String[] { "一" }, new String[] { "天地\r\n" });
		// The list rescans a folder whose time differs from the last scan's.
		novels.setLastModified(novels.lastModified() - 60000);
		final ListBooksActivity list = launch(ListBooksActivity.class, null);
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getActionBar().getTabAt(0).getText().toString().equals("Book list (1)");
			}
		});
		clickMenu(list, R.id.menu_settings);
		Activity settings = startForResult(list);
		SettingUtils values = new SettingUtils(settings);

		// Folder name: an unchanged name changes nothing; Select walks the folders.
		click(settings, "pref_directory_name");
		Activity input = startForResult(settings);
		assertEquals("MyBooks/eBook", ((EditText) ShadowAlertDialog.getLatestAlertDialog()
				.findViewById(R.id.input_name)).getText().toString());
		// Answering with the current name ends the input activity with RESULT_CANCELED, so the
		// setting is unchanged.
		answer("MyBooks/eBook", AlertDialog.BUTTON_POSITIVE);
		assertEquals(Activity.RESULT_CANCELED, shadowOf(input).getResultCode());
		returnResult(settings, input);

		click(settings, "pref_directory_name");
		input = startForResult(settings);
		// The neutral button starts a folder browser for a result.
		answer("", AlertDialog.BUTTON_NEUTRAL);
		Activity folders = startForResult(input);
		ListView folderList = (ListView) folders.findViewById(android.R.id.list);
		int position = rows(folderList, R.id.text).indexOf("Novels");
		folderList.performItemClick(folderList.getChildAt(position), position, position);
		// Inside Novels the list shows an up row and Novels/Old; entering Old and then going up
		// returns to Novels, which OK then picks.
		assertEquals(Arrays.asList(".. (up one folder)", "Novels/Old"), rows(folderList, R.id.text));
		folderList.performItemClick(folderList.getChildAt(1), 1, 1);
		folderList.performItemClick(folderList.getChildAt(0), 0, 0);
		clickMenu(folders, R.id.menu_ok);
		returnResult(input, folders);
		// The typed Novels/ is stored as Novels, without the slash.
		answer("Novels/", AlertDialog.BUTTON_POSITIVE);
		returnResult(settings, input);
		assertEquals("Novels", values.getDirectoryName());

		// View mode, colour mode and the reading values of each mode.
		click(settings, "pref_view_mode");
		assertEquals("File name", summary(settings, "pref_view_mode"));
		// Switching to night mode swaps in a separate text level and separate colours.
		click(settings, "pref_color_mode");
		assertTrue(values.isNightMode());
		assertEquals("Night mode", preference(settings, "pref_color_mode").getTitle().toString());
		click(settings, "pref_text_level");
		input = startForResult(settings);
		answer("9", AlertDialog.BUTTON_POSITIVE);
		returnResult(settings, input);
		assertEquals("9", summary(settings, "pref_text_level"));
		click(settings, "pref_text_color");
		// Item 6 is Orange in the text colour list but Light green in the background list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		settle();
		assertEquals("Orange", summary(settings, "pref_text_color"));
		click(settings, "pref_background_color");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(6);
		settle();
		assertEquals("Light green", summary(settings, "pref_background_color"));
		click(settings, "pref_color_mode");
		// Back in day mode the summaries show the day values again: 7, Black and Light yellow.
		assertEquals("7", summary(settings, "pref_text_level"));
		assertEquals("Black", summary(settings, "pref_text_color"));
		assertEquals("Light yellow", summary(settings, "pref_background_color"));

		// Check boxes, orientation and the dialogs.
		click(settings, "pref_volume_control");
		assertFalse(values.isVolumeControlEnabled());
		click(settings, "pref_wake_lock");
		assertTrue(values.isWakeLockEnabled());
		click(settings, "pref_orientation");
		assertEquals("Horizontal", summary(settings, "pref_orientation"));
		assertEquals(Constants.ORIENTATION_HORIZONTAL, values.getOrientation());
		// Horizontal orientation disables the volume-control preference.
		assertFalse(preference(settings, "pref_volume_control").isEnabled());
		click(settings, "pref_update_history");
		assertEquals(settings.getString(R.string.update_history), dialogMessage());
		clickMenu(settings, R.id.menu_help);
		assertEquals(settings.getString(R.string.user_manual_list), dialogMessage());

		// Back on the list: the new folder is scanned and file names are shown.
		close(settings);
		returnResult(list, settings);
		// The list has to show the one book from Novels, named by file, because view mode was set
		// to file names.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return list.getActionBar().getTabAt(0).getText().toString().equals("Book list (1)")
						&& rows((ListView) list.findViewById(android.R.id.list), R.id.title)
								.equals(Arrays.asList("Old/b.updb"));
			}
		});
	}
}
