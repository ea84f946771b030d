// A plain stand-in for Unity's UnityPlayer, not Unity itself: the game brings the real class at
// run time. It holds only what Photo uses, and hands each message on to whatever plays the game's
// part (the example and the tests) through a queue.
package com.unity3d.player;

import android.app.Activity;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class UnityPlayer {

	public static Activity currentActivity;

	// Each message as {gameObject, methodName, message}, in the order sent.
	public static final BlockingQueue<String[]> messages = new LinkedBlockingQueue<String[]>();

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		messages.add(new String[] { gameObject, methodName, message });
	}
}
