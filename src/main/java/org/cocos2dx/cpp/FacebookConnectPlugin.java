/*
 * Bridges native game code to the Facebook Android SDK through static entry points that store the
 * caller's callback index in a static field and delegate to the single instance kept by the
 * constructor. Login opens a session for read permissions, and readPermissionCallback then asks
 * for the publish list. SessionStatusCallback reports session state changes back through
 * nativeCallback. Share and invite calls turn a "key;value" string into a Bundle and post it to
 * the handler, which builds the matching web dialog. The activity must forward its lifecycle calls
 * here so UiLifecycleHelper can track the session.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookConnectPlugin {

	private static final String TAG = "FacebookPlugin";
	/**
	 * Set by the most recent constructor call; every static entry point dereferences it, so
	 * calling them before construction throws NullPointerException.
	 */
	private static FacebookConnectPlugin instance;
	private UiLifecycleHelper uiHelper;
	private Session.StatusCallback statusCallback;
	private Session.StatusCallback readPermissionCallback;
	private List<String> publishPermissions; // publish permissions requested
											// after the read login
	private Activity activity;

	/**
	 * A single shared slot that login, logout and getStatus overwrite; SessionStatusCallback
	 * reports to whatever index was stored last.
	 */
	private static int callIndex;

	// handler for the share and invite dialogs
	private Handler handler;

	public FacebookConnectPlugin(Activity activity) {
		statusCallback = new SessionStatusCallback();
		readPermissionCallback = new readPermissionCallback();
		this.activity = activity;
		instance = this;
		uiHelper = new UiLifecycleHelper(activity, statusCallback);
		// dialogs must be shown on the UI thread
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// The codes match those set by share (1) and sendInvite (2); any other code is
				// ignored.
				switch (msg.what) {
				case 1:
					try {
						share_(msg.getData());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 2:
					sendRequests_(msg.getData());
					break;
				default:
					break;
				}
			}
		};
	}

	public void onCreate(Bundle savedInstanceState) {
		// Must be called from the activity's onCreate so the helper can restore session state from
		// savedInstanceState.
		uiHelper.onCreate(savedInstanceState);
	}

	public static void login(int cbIndex, String scope) {
		Log.i(TAG, "adadadadaaad");
		// Stored before delegating so the status callback reports back to this caller.
		callIndex = cbIndex;
		instance.login_(scope);
	}

	// scope: "read,permissions&publish,permissions"
	public void login_(String scope) {
		Log.i(TAG, "loglgogogog0000");
		// The scope needs an '&'. "email,user_friends&publish_actions" gives read [email,
		// user_friends] and publish [publish_actions]. "email&" splits to one element because
		// trailing empty strings are dropped, so lists[1] throws.
		String[] lists = scope.split("&");
		List<String> wordListOpenForRead = Arrays.asList(lists[0].split(","));
		publishPermissions = Arrays.asList(lists[1].split(","));
		// A missing or closed active session is replaced by a new one built for this activity and
		// made active.
		Session session = Session.getActiveSession();
		if (session == null || session.getState().isClosed()) {
			session = new Session.Builder(activity).build();
			Session.setActiveSession(session);
		}
		// An unopened session opens for read with readPermissionCallback, which does not call
		// nativeCallback itself; an already open session goes through statusCallback, which does.
		if (!session.isOpened()) {
			Log.i(TAG, "session is not open");
			session.openForRead(new Session.OpenRequest(activity).setPermissions(
					wordListOpenForRead).setCallback(readPermissionCallback));
		} else if (session.isOpened()) {
			Log.i(TAG, "Session.openActiveSession");
			Session.openActiveSession(activity, true, statusCallback);
		}
		Log.i(TAG, "loglgogogog");
	}

	public static void logout(int cbIndex) {
		Log.i(TAG, "FB logout");
		instance.logout_();
		callIndex = cbIndex;
	}

	public void logout_() {
		Log.i(TAG, "FB logout_");
		Session session = Session.getActiveSession();
		if (!session.isClosed()) {
			Log.i(TAG, "session close");
			session.closeAndClearTokenInformation();
		}
	}

	public static String getStatus(int cbIndex) {
		callIndex = cbIndex;
		return instance.getStatus_();
	}

	/**
	 * cbIndex is unused here; the token string comes straight from the active session.
	 */
	public static String getAccessToken(int cbIndex) {
		Session session = Session.getActiveSession();
		return session.getAccessToken();
	}

	public String getStatus_() {
		String status = "";
		Session session = Session.getActiveSession();
		// Each branch maps a SessionState to its name; a state matched by none of them yields the
		// empty string.
		if (session.getState().equals(SessionState.CREATED)) {
			Log.i(TAG, "CREATED");
			status = "CREATED";
		} else if (session.getState().equals(SessionState.CREATED_TOKEN_LOADED)) {
			Log.i(TAG, "CREATED_TOKEN_LOADED");
			status = "CREATED_TOKEN_LOADED";
		} else if (session.getState().equals(SessionState.OPENING)) {
			Log.i(TAG, "OPENING");
			status = "OPENING";
		} else if (session.getState().equals(SessionState.OPENED)) {
			Log.i(TAG, "OPENED");
			status = "OPENED";
		} else if (session.getState().equals(SessionState.OPENED_TOKEN_UPDATED)) {
			Log.i(TAG, "OPENED_TOKEN_UPDATED");
			status = "OPENED_TOKEN_UPDATED";
		} else if (session.getState().equals(SessionState.CLOSED_LOGIN_FAILED)) {
			Log.i(TAG, "CLOSED_LOGIN_FAILED");
			status = "CLOSED_LOGIN_FAILED";
		} else if (session.getState().equals(SessionState.CLOSED)) {
			Log.i(TAG, "CLOSED");
			status = "CLOSED";
		}
		return status;
	}

	@SuppressWarnings("deprecation")
	public void onResume() {
		Session session = Session.getActiveSession();
		if (session != null) {
			// Replays the current opened or closed state on resume; onSessionStateChange only
			// logs, so this has no effect beyond the log.
			if (session.isOpened() || session.isClosed()) {
				onSessionStateChange(session, session.getState(), null);
			}
		}
		uiHelper.onResume();
	}

	public void onPause() {
		uiHelper.onPause();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		uiHelper.onActivityResult(requestCode, resultCode, data);
		Session session = Session.getActiveSession();
		// Keeps the low 16 bits of a non-negative request code, e.g. 65536 + 64206 = 129742
		// becomes 64206 before the session sees it.
		session.onActivityResult(activity, requestCode % 65536, resultCode, data);
	}

	public void onSaveInstanceState(Bundle outState) {
		uiHelper.onSaveInstanceState(outState);
	}

	public void onDestory() {
		// Must be called from the activity's onDestroy so the helper releases its resources.
		uiHelper.onDestroy();
	}

	@SuppressWarnings("deprecation")
	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isOpened()) {
			Log.i(TAG, "Logged in...");
		} else if (state.isClosed()) {
			Log.i(TAG, "Logged out...");
		}
	}

	// /////////////////////////////////////////// Share dialog
	// ///////////////////////////////////////////

	// values: "key;value;key;value..."
	public static void share(String values) {
		// A limit of -1 keeps trailing empty strings, so "a;" splits into ["a", ""] and still
		// forms one pair.
		List<String> wordList = Arrays.asList(values.split(";", -1));
		for (String string : wordList) {
			Log.i(TAG, string);
		}
		// create message for handler.
		Bundle params = new Bundle();
		// Tokens must come in pairs: an odd count throws on get(i + 1). An empty last value is
		// kept. A repeated key keeps its last value.
		for (int i = 0; i < wordList.size(); i = i + 2) {
			params.putString(wordList.get(i), wordList.get(i + 1));
		}
		// handler.
		Message message = Message.obtain();
		// Code 1 makes the handler call share_ with this Bundle.
		message.what = 1;
		message.setData(params);
		instance.handler.sendMessage(message);
	}

	// for handler.
	public void share_(Bundle params) throws JSONException {
		// Constructing the Properties object using skillName and skillDesc
		JSONObject properties = new JSONObject();
		// Replaces skillName and skillDesc with one "properties" JSON entry keyed by the skill
		// name, e.g. skillName "Fire" and skillDesc "Burns" give
		// {"Fire":{"text":"Burns","href":...}}.
		JSONObject prop1_text = new JSONObject();
		prop1_text.put("text", params.getString("skillDesc"));
		prop1_text.put("href", "http://www.studio.example/");
		properties.put(params.getString("skillName"), prop1_text);

		// modify the bundle from skillName,skillDesc to
		// properties of JSONObject
		params.remove("skillName");
		params.remove("skillDesc");
		// All other keys from the input string pass through unchanged as feed dialog parameters.
		params.putString("properties", properties.toString());

		WebDialog feedDialog = (new WebDialog.FeedDialogBuilder(activity,
				Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						// Errors and cancellations only show a toast; native code is not told.
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										activity.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										activity.getApplicationContext(),
										"Network Error", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							final String requestId = values
									.getString("post_id");
							// A post_id in the result marks a published post and is the only case
							// that calls nativeFBShare; a result without one is treated as a
							// cancel.
							if (requestId != null) {
								nativeFBShare(1);
								Toast.makeText(activity.getApplicationContext(),
										"Request sent", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(activity.getApplicationContext(),
										"Request cancelled",
										Toast.LENGTH_SHORT).show();
							}
						}

					}

				}).build();
		feedDialog.show();

	}

	// values: "key;value;key;value..."
	public static void sendInvite(String values) {
		List<String> wordList = Arrays.asList(values.split(";", -1));
		// log keys only; values may hold the app token
		for (int i = 0; i < wordList.size(); i = i + 2) {
			Log.i(TAG, wordList.get(i));
		}
		// create message for handler.
		Bundle params = new Bundle();
		// Uses the same pairing as share: an odd token count throws on get(i + 1).
		for (int i = 0; i < wordList.size(); i = i + 2) {
			params.putString(wordList.get(i), wordList.get(i + 1));
		}
		// handler.
		Message message = Message.obtain();
		// Code 2 makes the handler call sendRequests_ with this Bundle.
		message.what = 2;
		message.setData(params);
		instance.handler.sendMessage(message);
	}

	public void sendRequests_(Bundle params) {
		params.putString("link", "http://www.studio.example/");
		// The "to" value names the recipient for both the request dialog and the notification path
		// below.
		final String userID = params.getString("to");
		WebDialog requestsDialog = (new WebDialog.RequestsDialogBuilder(activity,
				Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {

					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							if (error instanceof FacebookOperationCanceledException) {
								Toast.makeText(
										activity.getApplicationContext(),
										"Request cancelled", Toast.LENGTH_SHORT)
										.show();
							} else {
								Toast.makeText(
										activity.getApplicationContext(),
										"Network Error", Toast.LENGTH_SHORT)
										.show();
							}
						} else {
							final String requestId = values
									.getString("request");
							// The "request" key marks a sent request; only then is nativeFBInvite
							// called.
							if (requestId != null) {
								Toast.makeText(activity.getApplicationContext(),
										"Request sent", Toast.LENGTH_SHORT)
										.show();
								nativeFBInvite(1);
							} else {
								Toast.makeText(activity.getApplicationContext(),
										"Request cancelled",
										Toast.LENGTH_SHORT).show();
							}
						}

					}

				}).build();
		requestsDialog.show();

		// Notification
		Bundle NotiParams = new Bundle();
		// The notification is built and sent right after show(), regardless of how the dialog
		// ends.
		NotiParams.putString("href", "/testurl?param1=value1");
		NotiParams.putString("template", "This is a test message");
		// The notification's access token comes from the caller's "app_token" key, not from the
		// session.
		NotiParams.putString("access_token", params.getString("app_token"));

		Log.i("params", params.keySet().toString());
		Log.i("NotiParams", NotiParams.keySet().toString());

		Request noti = new Request(Session.getActiveSession(), "/" + userID
				+ "/notifications", NotiParams, HttpMethod.POST,
				new Request.Callback() {
					@Override
					public void onCompleted(Response response) {
					}
				});
		noti.executeAsync();
	}

	/**
	 * Implemented in native code; this class only ever passes 1, on a successful share or invite.
	 */
	private static native void nativeFBShare(int result);

	private static native void nativeFBInvite(int result);

	/**
	 * Receives the stored callIndex and, from this class, always an empty result string.
	 */
	public static native void nativeCallback(int callIndex, String result);

	private class SessionStatusCallback implements Session.StatusCallback {
		/**
		 * Every session state change reported by the SDK reaches native code, whether the session
		 * opened, closed or failed.
		 */
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
			nativeCallback(callIndex, "");
		}
	}

	/**
	 * After a read login opens, asks for the publish list unless all of it is already granted.
	 */
	private class readPermissionCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// States other than opened, including failed logins, are ignored here.
			if (session.isOpened()) {
				List<String> permissions = session.getPermissions();
				// Compares against the publish list from the latest login_ call, so permissions
				// already granted trigger no second prompt.
				if (!permissions.containsAll(publishPermissions)) {
					Log.i("new publish permission open",
							publishPermissions.toString());
					session.requestNewPublishPermissions(new Session.NewPermissionsRequest(
							activity, publishPermissions));
				}
			}
		}
	}
}
