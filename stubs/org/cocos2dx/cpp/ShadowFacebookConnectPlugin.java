/*
 * Native methods here only log each call and append it as text to one static list.
 */
package org.cocos2dx.cpp;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the game's native side (its C++ library, not held here): receives the plugin's
 * native calls and records them in order, as the game would.
 */
@Implements(FacebookConnectPlugin.class)
public class ShadowFacebookConnectPlugin {

	public static final List<String> calls = new ArrayList<String>();

	@Implementation
	protected static void nativeFBShare(int result) {
		receive("nativeFBShare(" + result + ")");
	}

	@Implementation
	protected static void nativeFBInvite(int result) {
		receive("nativeFBInvite(" + result + ")");
	}

	@Implementation
	protected static void nativeCallback(int callIndex, String result) {
		receive("nativeCallback(" + callIndex + ", \"" + result + "\")");
	}

	private static void receive(String call) {
		Log.i("native", call);
		calls.add(call);
	}

	@Resetter
	public static void reset() {
		calls.clear();
	}
}
