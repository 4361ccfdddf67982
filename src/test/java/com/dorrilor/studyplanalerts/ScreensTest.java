/*
 * Drives the launcher, the login screen and the web page under Robolectric, and reads the results
 * from shadows: the URL last loaded in the WebView, the next started activity, the latest toast
 * and the cookies. Preferences are written straight into the file and key that sign-in uses, so
 * each test can begin signed in or not.
 */
package com.dorrilor.studyplanalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The launcher, reaching the plan, signing in and the web page. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * Writes the user name under the same file and key that LoginView writes, as
	 * signInSavesTrimmedEmailAndOpensPlan confirms. It commits so the value is in place before any
	 * activity is built.
	 */
	static void saveUsername(String username) {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
				.edit().putString("usernameKey", username).commit();
	}

	/**
	 * The My Study Plan button is the first child of the buttons layout, and the cast fails if
	 * that child is not a Button.
	 */
	private static Button myStudyPlanButton(WebViewActivity activity) {
		return (Button) ((android.view.ViewGroup) activity.findViewById(R.id.buttons)).getChildAt(0);
	}

	@Test
	public void launcherShowsHomePageAndLeadsToLoginWithoutUsername() {
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		WebView web = (WebView) main.findViewById(R.id.webview);
		assertEquals("http://www.studyplanner.example", shadowOf(web).getLastLoadedUrl());
		Button button = myStudyPlanButton(main);
		assertEquals("My Study Plan", button.getText().toString());
		assertEquals(View.VISIBLE, main.findViewById(R.id.buttons).getVisibility());

		// With no saved user name, the click opens LoginView and not the plan.
		button.performClick();
		assertEquals(LoginView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void myStudyPlanWithUsernameOpensSignOffScreen() {
		saveUsername("student@example.com");
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		myStudyPlanButton(main).performClick();
		// A saved user name skips login: the toast shows it and SignOffScreen starts.
		assertEquals("Logging with email: student@example.com", ShadowToast.getTextOfLatestToast());
		assertEquals(SignOffScreen.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signInSavesTrimmedEmailAndOpensPlan() {
		LoginView login = Robolectric.setupActivity(LoginView.class);
		((EditText) login.findViewById(R.id.email)).setText("  student@example.com ");
		// onClickSignIn never reads its View argument, so null is enough here.
		login.onClickSignIn(null);
		assertEquals("student@example.com", login.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE)
				.getString("usernameKey", null));
		assertEquals(SignOffScreen.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void signInRefusesEmptyEmail() {
		LoginView login = Robolectric.setupActivity(LoginView.class);
		((EditText) login.findViewById(R.id.email)).setText("   ");
		login.onClickSignIn(null);
		assertEquals("Enter your e-mail to sign in", ShadowToast.getTextOfLatestToast());
		assertFalse(login.getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).contains("usernameKey"));
		assertEquals(null, shadowOf(login).getNextStartedActivity());
		assertFalse(login.isFinishing());
	}

	@Test
	public void webPageLoadsUrlWithCookiesAndProgressAndHidesButtonsOnPractice() {
		saveUsername("student@example.com");
		String url = "http://www.studyplanner.example/practice/algebra";
		// The url extra picks the page, and a practice path is expected to hide the button bar.
		WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), WebViewActivity.class).putExtra("url", url)).setup().get();
		WebView web = (WebView) page.findViewById(R.id.webview);
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The cookies for the host carry the stored user name as slname, plus an android_app flag.
		String cookie = CookieManager.getInstance().getCookie("http://www.studyplanner.example");
		assertTrue(cookie, cookie.contains("slname=student@example.com"));
		assertTrue(cookie, cookie.contains("android_app=true"));
		assertEquals(View.GONE, page.findViewById(R.id.buttons).getVisibility());

		ProgressBar bar = (ProgressBar) page.findViewById(R.id.web_view_progress_bar);
		// Progress below 100 shows the bar with that value, and 100 hides it.
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		assertEquals(40, bar.getProgress());
		assertEquals(View.VISIBLE, bar.getVisibility());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		assertEquals(View.GONE, bar.getVisibility());
	}
}
