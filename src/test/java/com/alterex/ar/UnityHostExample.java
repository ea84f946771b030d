package com.alterex.ar;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Plays the game's part for the plug-in, as Unity's scripts would, and prints what the game sees:
 * mvn -q -B test -Dtest=UnityHostExample -Dalbum=NAME -Dphotos=FILE1,FILE2,...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

	@Test
	public void run() throws Exception {
		String album = System.getProperty("album", "Photos");
		String photos = System.getProperty("photos", "");
		UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

		int saved = 0;
		for (String path : photos.split(",")) {
			if (path.isEmpty())
				continue;
			Photo.Save(album, Photo.toByteArray(new File(path)));
			// Each save sends one scan broadcast when it is done; Photo names and orders files by
			// the millisecond, so the next save comes a little later.
			PhotoTest.awaitBroadcasts(++saved);
			Thread.sleep(20);
			System.out.println("saved " + path);
		}

		int count = Photo.Count(album);
		System.out.println("count " + count);
		for (int idx = 0; idx <= count; idx++)
			get(album, idx);

		Photo.Delete(album, 0);
		PhotoTest.awaitBroadcasts(saved + 1);
		System.out.println("deleted idx 0, count " + Photo.Count(album));
		get(album, 0);
	}

	private static void get(String album, int idx) throws InterruptedException {
		Photo.Get(album, idx);
		String[] message = PhotoTest.awaitMessage();
		byte[] data = Photo.GetData();
		// Base64's line breaks are left out so that each answer stays on one line.
		System.out.println("get " + idx + ": " + message[0] + "." + message[1] + " \"" + message[2].replace("\n", "")
				+ "\", GetData " + (data == null ? "gave none" : data.length + " bytes"));
	}
}
