/*
 * Tests the Photo plug-in under Robolectric by saving, counting, fetching and deleting JPEG photos
 * in album folders under the public Pictures directory. Photo's results reach the test in two
 * ways: media-scan broadcasts, which are polled until they appear, and game messages taken from
 * the UnityPlayer queue. Each test starts with an empty message queue and a fresh activity.
 */
package com.alterex.ar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PhotoTest {

	/**
	 * Albums are subfolders of this directory, so the album "album" is pictures/album.
	 */
	private File pictures;

	@Before
	public void setUp() {
		// Clearing the queue keeps a message left over from an earlier test from satisfying
		// awaitMessage here.
		UnityPlayer.messages.clear();
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
		pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		pictures.mkdirs();
	}

	/**
	 * Polls every 10 ms, up to 500 times (about five seconds), until count broadcasts exist. The
	 * count is the total sent since the test began, not the number of new ones, and asserting
	 * equality makes any surplus broadcast fail the test too.
	 */
	static List<Intent> awaitBroadcasts(int count) throws InterruptedException {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		for (int i = 0; i < 500 && sent.size() < count; i++) {
			Thread.sleep(10);
			sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		}
		assertEquals(count, sent.size());
		return sent;
	}

	/**
	 * Waits up to five seconds for the next queued message; index 0 is the game object, 1 the
	 * method and 2 the payload.
	 */
	static String[] awaitMessage() throws InterruptedException {
		String[] message = UnityPlayer.messages.poll(5, TimeUnit.SECONDS);
		assertNotNull("no message reached the game", message);
		assertEquals("Platform", message[0]);
		return message;
	}

	/**
	 * The modification time is set explicitly because the tests order photos by it; the assertion
	 * catches a file system that refuses the change.
	 */
	private File photo(File album, String fileName, long modified, byte[] data) throws IOException {
		album.mkdirs();
		File file = new File(album, fileName);
		FileOutputStream out = new FileOutputStream(file);
		out.write(data);
		out.close();
		assertTrue(file.setLastModified(modified));
		return file;
	}

	@Test
	public void saveWritesTheBytesAsJpgAndScansIt() throws Exception {
		byte[] data = { 1, 2, 3 };
		Photo.Save("album", data);

		// The file is listed only after the scan broadcast arrives, so the save has finished by
		// then.
		Intent scan = awaitBroadcasts(1).get(0);
		File[] files = new File(pictures, "album").listFiles();
		assertEquals(1, files.length);
		assertTrue(files[0].getName().endsWith(".jpg"));
		assertArrayEquals(data, Photo.toByteArray(files[0]));
		assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
		assertEquals(files[0].getPath(), scan.getData().getPath());
		assertTrue(UnityPlayer.messages.isEmpty());
	}

	@Test
	public void saveIntoAnAlbumTakenByAPlainFileReportsOnLog() throws Exception {
		// A plain file holding the album's name stops the folder from being made, and the failure
		// comes back as an OnLog message.
		assertTrue(new File(pictures, "taken").createNewFile());
		Photo.Save("taken", new byte[] { 1 });

		String[] message = awaitMessage();
		assertEquals("OnLog", message[1]);
		assertNotNull(message[2]);
	}

	@Test
	public void countCountsJpgFilesOnly() throws Exception {
		File album = new File(pictures, "album");
		photo(album, "a.jpg", 1000L, new byte[] { 1 });
		photo(album, "b.jpg", 2000L, new byte[] { 2 });
		photo(album, "c.png", 3000L, new byte[] { 3 });
		// A directory whose name ends in .jpg is not counted, and neither is c.png, which leaves
		// 2.
		assertTrue(new File(album, "folder.jpg").mkdir());
		assertEquals(2, Photo.Count("album"));

		// Counting an album that does not exist answers 0 and leaves the folder created.
		assertEquals(0, Photo.Count("new"));
		assertTrue(new File(pictures, "new").isDirectory());

		// listFiles gives null where the album can't be listed, as when a plain file holds its name.
		assertTrue(new File(pictures, "taken").createNewFile());
		assertEquals(0, Photo.Count("taken"));
	}

	@Test
	public void getHandsOverTheIdxthOldestOnce() throws Exception {
		File album = new File(pictures, "album");
		// Oldest first, the JPEGs run b (1000), c (2000), a (3000); d.png is skipped despite its
		// 1500, so idx 1 is c with {2, 2}.
		photo(album, "a.jpg", 3000L, new byte[] { 3 });
		photo(album, "b.jpg", 1000L, new byte[] { 1 });
		photo(album, "c.jpg", 2000L, new byte[] { 2, 2 });
		photo(album, "d.png", 1500L, new byte[] { 9 });

		Photo.Get("album", 1);
		String[] message = awaitMessage();
		assertEquals("OnPhotoGet", message[1]);
		assertArrayEquals(new byte[] { 2, 2 }, Base64.decode(message[2], Base64.DEFAULT));
		// GetData hands over the same bytes once and then answers null.
		assertArrayEquals(new byte[] { 2, 2 }, Photo.GetData());
		assertNull(Photo.GetData());
	}

	@Test
	public void getPastTheEndOrOfAMissingAlbumAnswersEmpty() throws Exception {
		photo(new File(pictures, "album"), "a.jpg", 1000L, new byte[] { 1 });

		// The album holds one JPEG, so idx 1 is past the end and the payload is empty.
		Photo.Get("album", 1);
		assertEquals("", awaitMessage()[2]);
		Photo.Get("missing", 0);
		String[] message = awaitMessage();
		assertEquals("OnPhotoGet", message[1]);
		assertEquals("", message[2]);
		assertNull(Photo.GetData());
	}

	@Test
	public void deleteRemovesJustTheIdxthOldest() throws Exception {
		File album = new File(pictures, "album");
		File newest = photo(album, "a.jpg", 3000L, new byte[] { 3 });
		File oldest = photo(album, "b.jpg", 1000L, new byte[] { 1 });
		File middle = photo(album, "c.jpg", 2000L, new byte[] { 2 });

		// Ordered oldest first, idx 1 is the middle file (2000), and its path is the one scanned.
		Photo.Delete("album", 1);
		Intent scan = awaitBroadcasts(1).get(0);
		assertFalse(middle.exists());
		assertTrue(oldest.exists());
		assertTrue(newest.exists());
		assertEquals(middle.getPath(), scan.getData().getPath());
	}

	@Test(expected = FileNotFoundException.class)
	public void toByteArrayOfAMissingFileThrows() throws Exception {
		Photo.toByteArray(new File(pictures, "none.jpg"));
	}
}
