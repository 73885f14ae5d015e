package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts AppActivity as Android does; the game's calls are made as its native code makes them. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private ActivityController<AppActivity> controller;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
	}

	@Test
	public void startsWithCreatedSession() {
		assertEquals("CREATED", FacebookConnectPlugin.getStatus(0));
	}
}
