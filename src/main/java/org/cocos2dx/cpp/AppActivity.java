/*
 * Ties a FacebookConnectPlugin to the activity's lifecycle: each instance makes its own plugin in
 * onCreate and forwards every later callback to it after the superclass has handled it, except
 * destruction, where the plugin is torn down first.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The game's activity: creates the Facebook plugin and forwards its lifecycle to it.
 */
public class AppActivity extends Activity {

	private FacebookConnectPlugin facebook;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The plugin is built before any other callback can arrive, so later forwards always find
		// the field set; a recreated activity gets a fresh plugin.
		facebook = new FacebookConnectPlugin(this);
		facebook.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		facebook.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		facebook.onPause();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebook.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		facebook.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		facebook.onDestory();
		super.onDestroy();
	}
}
