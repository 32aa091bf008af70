/*
 * Robolectric test of what the WatchDog application builds when it starts: its database and its
 * ring list. The ring list holds four built-in rings from raw resources, indexed 0 to 3, followed
 * by the device's music, indexed from 4. addSong is shared with SettingTest to put a song in the
 * media library.
 */
package com.garvarel.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.MediaStore;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchDogTest {
	/** One song in the device's media library, then the ring list built again. */
	static void addSong(WatchDog app) {
		ContentValues music = new ContentValues();
		music.put(MediaStore.Audio.Media.TITLE, "song");
		music.put(MediaStore.Audio.Media.DISPLAY_NAME, "song.mp3");
		music.put(MediaStore.Audio.Media.RELATIVE_PATH, "Music/");
		// The flag marks the row as music in the media store.
		music.put("is_music", 1);
		app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, music);
		// The ring list was built when the app started, so it must be rebuilt before the new song
		// appears.
		app.refreshRingList();
	}

	@Test
	public void appStartOpensDatabaseAndBuildsRingList() {
		WatchDog app = (WatchDog) RuntimeEnvironment.getApplication();
		// The database is named "DB.db", and its TimeBucket table has six columns.
		assertEquals("DB.db", app.getHelper().getDatabaseName());
		Cursor table = app.getHelper().getReadableDatabase().query("TimeBucket", null, null, null, null, null, null);
		assertEquals(6, table.getColumnCount());
		table.close();

		String[] titles = app.getResources().getStringArray(R.array.ring);
		List<RingInfo> rings = app.getRingList();
		assertEquals(4, rings.size());
		int[] raw = { R.raw.dog_0, R.raw.dog_1, R.raw.dog_2, R.raw.dog_3 };
		for (int i = 0; i < 4; i++) {
			assertTrue(rings.get(i).isInraw());
			assertEquals(raw[i], rings.get(i).getId());
			assertEquals(titles[i], rings.get(i).getTitle());
			assertEquals(i, rings.get(i).getIndex());
		}

		// the device's music follows the built-in rings, numbered from 4
		addSong(app);
		assertEquals(5, app.getRingList().size());
		RingInfo song = app.getRingList().get(4);
		assertEquals(false, song.isInraw());
		assertEquals("song", song.getTitle());
		// The pattern accepts any storage root before "/Music/" and any text between the name and
		// ".mp3".
		assertTrue(song.getPath().matches(".*/Music/song.*\\.mp3"));
		assertEquals(4, song.getIndex());
	}
}
