/*
 * Answers what Facebook's servers would: a login activity started by a session gets back either a
 * token granting exactly the requested permissions or a cancel, through the app's
 * onActivityResult, and the latest web dialog is sent a success or cancel redirect. One counter
 * numbers tokens, posts and requests.
 */
package com.facebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.util.Date;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for Facebook's sign-in and dialog servers, which can't be reached here. It answers the
 * login activity that a session started and the web dialog that the app shows, as those would.
 * It lies in com.facebook because the SDK keeps its login result package-private.
 */
public final class FacebookServerStub {

	private static int lastId;

	/** Grants exactly the permissions that the pending login asks for; returns the new token. */
	public static String grantLogin(Activity app) {
		ShadowActivity.IntentForResult started = pendingLogin(app);
		AuthorizationClient.AuthorizationRequest request = request(started);
		AccessToken token = AccessToken.createFromExistingAccessToken("token" + (++lastId),
				new Date(System.currentTimeMillis() + 3600000L), new Date(),
				AccessTokenSource.WEB_VIEW, request.getPermissions());
		deliver(app, started, Activity.RESULT_OK,
				AuthorizationClient.Result.createTokenResult(request, token));
		return token.getToken();
	}

	public static void cancelLogin(Activity app) {
		ShadowActivity.IntentForResult started = pendingLogin(app);
		deliver(app, started, Activity.RESULT_CANCELED,
				AuthorizationClient.Result.createCancelResult(request(started), "User canceled log in."));
	}

	/**
	 * Answers the latest dialog by its redirect: a new post_id to a feed dialog, a new request id
	 * to an apprequests dialog, or a cancel. Returns the URL that the dialog loaded.
	 */
	public static Uri answerDialog(boolean success) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		WebView view = ReflectionHelpers.callInstanceMethod(dialog, "getWebView");
		Uri loaded = Uri.parse(shadowOf(view).getLastLoadedUrl());
		String answer = "fbconnect://cancel";
		if (success && loaded.getPath().endsWith("/feed")) {
			answer = "fbconnect://success?post_id=" + (++lastId);
		} else if (success && loaded.getPath().endsWith("/apprequests")) {
			answer = "fbconnect://success?request=" + (++lastId) + "&to=" + Uri.encode(loaded.getQueryParameter("to"));
		}
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, answer);
		return loaded;
	}

	private static ShadowActivity.IntentForResult pendingLogin(Activity app) {
		ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
		if (started == null || !LoginActivity.class.getName().equals(started.intent.getComponent().getClassName())) {
			throw new IllegalStateException("no login was started");
		}
		return started;
	}

	private static AuthorizationClient.AuthorizationRequest request(ShadowActivity.IntentForResult started) {
		return (AuthorizationClient.AuthorizationRequest) started.intent.getSerializableExtra("request");
	}

	// as LoginActivity hands its result back
	private static void deliver(Activity app, ShadowActivity.IntentForResult started, int resultCode,
			AuthorizationClient.Result result) {
		Intent data = new Intent().putExtra(LoginActivity.RESULT_KEY, result);
		shadowOf(app).callOnActivityResult(started.requestCode, resultCode, data);
	}
}
