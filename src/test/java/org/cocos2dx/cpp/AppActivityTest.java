/*
 * Robolectric tests that take AppActivity through its real lifecycle and call
 * FacebookConnectPlugin's static entry points as the game's native code would. FacebookServerStub
 * answers the login activity and web dialogs the plugin opens, while ShadowFacebookConnectPlugin
 * records each native call in order so tests can compare the exact sequence. Graph requests are
 * captured in the sent list instead of run, and each plugin step is followed by idling the main
 * looper before asserting.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.facebook.FacebookServerStub;
import com.facebook.Request;
import com.facebook.Session;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Starts AppActivity as Android does; the game's calls are made as its native code makes them. */
@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	private ActivityController<AppActivity> controller;
	private final List<Runnable> sent = new ArrayList<>();

	@Before
	public void start() {
		Settings.setExecutor(sent::add); // kept, not run: Facebook's Graph server can't be reached here
		// setup takes the activity through create, start and resume, so the plugin exists before
		// any test calls it.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
	}

	@After
	public void stop() {
		controller.pause().stop().destroy();
		// the SDK keeps its session and token cache in statics that outlive a test
		Session.getActiveSession().closeAndClearTokenInformation();
		Session.setActiveSession(null);
	}

	/**
	 * Runs every task queued on the main looper; results of plugin calls and server answers only
	 * show up after this.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String grantLogin() {
		String token = FacebookServerStub.grantLogin(controller.get());
		idle();
		return token;
	}

	/**
	 * Logs in fully: the scope before '&' is granted first as read permissions and the part after
	 * as publish permissions in a second round, as loginGrantsReadThenPublish shows; recorded
	 * native calls are then cleared so each test sees only its own.
	 */
	private String login(int cbIndex) {
		FacebookConnectPlugin.login(cbIndex, "email,user_friends&publish_actions");
		idle();
		grantLogin();
		String token = grantLogin();
		ShadowFacebookConnectPlugin.calls.clear();
		return token;
	}

	@Test
	public void startsWithCreatedSession() {
		assertEquals("CREATED", FacebookConnectPlugin.getStatus(0));
	}

	@Test
	public void loginGrantsReadThenPublish() {
		FacebookConnectPlugin.login(1, "email,user_friends&publish_actions");
		idle();
		grantLogin();
		assertEquals("OPENED", FacebookConnectPlugin.getStatus(1));
		assertEquals(Arrays.asList("email", "user_friends"), Session.getActiveSession().getPermissions());
		String token = grantLogin();
		assertEquals("OPENED_TOKEN_UPDATED", FacebookConnectPlugin.getStatus(1));
		assertTrue(Session.getActiveSession().getPermissions().contains("publish_actions"));
		assertEquals(token, FacebookConnectPlugin.getAccessToken(1));
		// No further login is pending once both grants are in.
		assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
		assertEquals(Collections.nCopies(3, "nativeCallback(1, \"\")"), ShadowFacebookConnectPlugin.calls);
	}

	@Test
	public void cancelledLoginFails() {
		FacebookConnectPlugin.login(2, "email&publish_actions");
		idle();
		FacebookServerStub.cancelLogin(controller.get());
		idle();
		assertEquals("CLOSED_LOGIN_FAILED", FacebookConnectPlugin.getStatus(2));
	}

	@Test
	public void logoutClosesSession() {
		login(1);
		// Index 5 differs from the login's, showing that the callback reports the index given to
		// logout.
		FacebookConnectPlugin.logout(5);
		idle();
		assertEquals("CLOSED", FacebookConnectPlugin.getStatus(5));
		assertEquals(Arrays.asList("nativeCallback(5, \"\")"), ShadowFacebookConnectPlugin.calls);
	}

	@Test
	public void sharePostsFeed() throws Exception {
		login(1);
		// Alternating key;value pairs: name becomes the feed's name parameter, and skillName with
		// skillDesc become a properties entry keyed by the skill name with the description as its
		// text.
		FacebookConnectPlugin.share("name;Saga;skillName;Roar;skillDesc;Loud");
		idle();
		Uri loaded = FacebookServerStub.answerDialog(true);
		assertEquals("Saga", loaded.getQueryParameter("name"));
		JSONObject skill = new JSONObject(loaded.getQueryParameter("properties")).getJSONObject("Roar");
		assertEquals("Loud", skill.getString("text"));
		assertEquals(Arrays.asList("nativeFBShare(1)"), ShadowFacebookConnectPlugin.calls);
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareKeepsEmptyValueAndCancelReachesNoNative() throws Exception {
		login(1);
		// The trailing separator leaves skillDesc as an empty value rather than dropping it.
		FacebookConnectPlugin.share("skillName;Roar;skillDesc;");
		idle();
		Uri loaded = FacebookServerStub.answerDialog(false);
		JSONObject skill = new JSONObject(loaded.getQueryParameter("properties")).getJSONObject("Roar");
		assertEquals("", skill.getString("text"));
		assertEquals("Request cancelled", ShadowToast.getTextOfLatestToast());
		// A cancelled dialog shows a toast but makes no native call.
		assertTrue(ShadowFacebookConnectPlugin.calls.isEmpty());
	}

	@Test
	public void shareWithoutSkillNameShowsNoDialog() {
		login(1);
		FacebookConnectPlugin.share("name;Saga;skillDesc;Loud");
		idle();
		// Without skillName the plugin opens no dialog at all.
		assertNull(ShadowDialog.getLatestDialog());
	}

	@Test
	public void inviteSendsRequest() {
		login(1);
		// After a sent invite the plugin queues a Graph notification to /{to}/notifications,
		// authorised by app_token.
		FacebookConnectPlugin.sendInvite("message;Play;to;42;app_token;apptoken");
		idle();
		Uri loaded = FacebookServerStub.answerDialog(true);
		assertEquals("http://www.studio.example/", loaded.getQueryParameter("link"));
		assertEquals("42", loaded.getQueryParameter("to"));
		assertEquals("Request sent", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("nativeFBInvite(1)"), ShadowFacebookConnectPlugin.calls);
		// the last task sent is the notification's RequestAsyncTask
		Object task = ReflectionHelpers.getField(sent.get(sent.size() - 1), "this$0");
		// Reaches the task's request list by reflection; its first request is the notification.
		Request noti = ReflectionHelpers.<List<Request>>getField(task, "requests").get(0);
		assertEquals("/42/notifications", noti.getGraphPath());
		assertEquals("apptoken", noti.getParameters().getString("access_token"));
		assertEquals("/testurl?param1=value1", noti.getParameters().getString("href"));
	}

	@Test
	public void recreatedActivityKeepsSession() {
		String token = login(1);
		// recreate saves state, destroys the activity and builds a new one; the session is static
		// SDK state, so status and token survive.
		controller.recreate();
		assertEquals("OPENED_TOKEN_UPDATED", FacebookConnectPlugin.getStatus(1));
		assertEquals(token, FacebookConnectPlugin.getAccessToken(1));
		// only the new activity's plugin reports
		FacebookConnectPlugin.logout(7);
		idle();
		assertEquals(Arrays.asList("nativeCallback(7, \"\")"), ShadowFacebookConnectPlugin.calls);
	}
}
