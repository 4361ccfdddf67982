/*
 * Runs SignOffScreen, MyService and the alarms they schedule against an AlertServer started once
 * for the class. The server reads a temporary plan file, and the JVM http proxy properties send
 * the app's plain-http requests to it. The tests cover today's plan pages, swiping, the practice
 * and make-plan buttons, the offline fallback, and starting, updating and removing alerts, ending
 * with the notifications that alarms raise. Every test shares the one server and the proxy
 * properties. User names reach the screens through the same preferences that
 * ScreensTest.saveUsername writes.
 */
package com.dorrilor.studyplanalerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

import stubs.AlertServer;

/** Today's plan, its pages and the alert service, against the alert server stand-in in stubs/ reached through the JVM's http proxy setting. */
@RunWith(RobolectricTestRunner.class)
public class StudyPlanTest {

	/**
	 * This URL appears both in the plan file and in the assertions, which use it to tell the
	 * practice alert apart from the others.
	 */
	private static final String PRACTICE_URL = "http://www.studyplanner.example/practice/algebra";
	private static HttpServer server;

	@BeforeClass
	public static void startAlertServer() throws Exception {
		// one alert ended today, two running all day; a user with an exam but no alerts yet
		File plans = File.createTempFile("plans", ".txt");
		plans.deleteOnExit();
		Files.write(plans.toPath(), String.join("\n",
				"user|student@example.com|JEE Main|2",
				"alert|student@example.com|revision|00:00|00:00|Revise Optics|Physics|http://www.studyplanner.example/revision/optics",
				"alert|student@example.com|practice|00:00|23:59|Practice Algebra|daily_task|" + PRACTICE_URL,
				"alert|student@example.com|routine|00:00|23:59|Lunch Time|Eat well|",
				"user|ready@example.com|NEET|3").getBytes());
		// Port 0 lets the system pick a free port, which is read back from the server address on
		// the next lines.
		server = AlertServer.start(plans.getPath(), 0);
		// The app keeps its own hostnames, and the proxy properties route its http connections to
		// this local server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stopAlertServer() {
		// The properties are cleared so that later test classes in the same JVM connect directly.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Returns null when the key is absent, and the tests use that to check that nothing was
	 * stored.
	 */
	private static String pref(String key) {
		return app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).getString(key, null);
	}

	/**
	 * The user name is saved before the activity is built, so the screen fetches that user's plan.
	 */
	private static SignOffScreen planFor(String username) {
		ScreensTest.saveUsername(username);
		return Robolectric.setupActivity(SignOffScreen.class);
	}

	/**
	 * Checks the image drawable first and falls back to the background, so the resource id is
	 * found whichever of the two a button sets.
	 */
	private static int drawableOf(View view) {
		ImageView image = (ImageView) view;
		return shadowOf(image.getDrawable() != null ? image.getDrawable() : image.getBackground()).getCreatedFromResId();
	}

	private static String text(ViewGroup page, int index) {
		return ((TextView) page.getChildAt(index)).getText().toString();
	}

	private static Intent nextStarted(android.app.Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void todaysPlanShowsAlertsNotYetEnded() {
		SignOffScreen plan = planFor("student@example.com");
		// The date in brackets is today's short month name, two-digit day and four-digit year.
		assertEquals("Milestone 2 Plan (" + String.format("%1$tb %1$td, %1$tY", Calendar.getInstance()) + ")",
				((TextView) plan.findViewById(R.id.study_plan_heading)).getText().toString());
		assertEquals("Exam: JEE Main", ((TextView) plan.findViewById(R.id.study_plan_exam)).getText().toString());
		// The exam name and milestone from the server reply are stored in preferences.
		assertEquals("JEE Main", pref("userexamKey"));
		assertEquals("2", pref("milestoneKey"));
		assertEquals(View.VISIBLE, plan.findViewById(R.id.swipe_left).getVisibility());

		ViewFlipper flipper = (ViewFlipper) plan.findViewById(R.id.view_flipper);
		// Only two pages appear, because the revision alert ended at 00:00, leaving the practice
		// and routine alerts.
		assertEquals(2, flipper.getChildCount());
		ViewGroup practice = (ViewGroup) flipper.getChildAt(0);
		// 00:00 to 23:59 is shown in 12-hour form.
		assertEquals("12:00 AM - 11:59 PM", text(practice, 0));
		assertEquals(R.drawable.practice, drawableOf(practice.getChildAt(1)));
		assertEquals("Practice Algebra", text(practice, 2));
		// The submsg daily_task is shown as Daily Task.
		assertEquals("Daily Task", text(practice, 3));
		assertEquals(R.drawable.practicenowbutton, drawableOf(practice.getChildAt(4)));

		ViewGroup routine = (ViewGroup) flipper.getChildAt(1);
		assertEquals(R.drawable.food, drawableOf(routine.getChildAt(1)));
		assertEquals("Lunch Time", text(routine, 2));
		assertEquals("Eat well", text(routine, 3));
		// The routine page has no fifth child, so no action button.
		assertEquals(4, routine.getChildCount());
	}

	/**
	 * Sends down, move and up 20 ms apart at a height of 100. Going from 400 to 50 is a swipe to
	 * the left.
	 */
	private static void fling(View view, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void swipeFlipsBetweenPages() {
		ViewFlipper flipper = (ViewFlipper) planFor("student@example.com").findViewById(R.id.view_flipper);
		// A left swipe shows the next page and sets an animation; a right swipe goes back.
		fling(flipper, 400, 50);
		assertEquals(1, flipper.getDisplayedChild());
		assertNotNull(flipper.getInAnimation());
		fling(flipper, 50, 400);
		assertEquals(0, flipper.getDisplayedChild());
	}

	@Test
	public void practiceNowOpensAlertUrl() {
		SignOffScreen plan = planFor("student@example.com");
		ViewGroup page = (ViewGroup) ((ViewFlipper) plan.findViewById(R.id.view_flipper)).getChildAt(0);
		// Child 4 of the practice page is its practice-now button.
		page.getChildAt(4).performClick();
		Intent started = nextStarted(plan);
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(PRACTICE_URL, started.getStringExtra("url"));
	}

	/**
	 * Checks the no-plan state: the heading, Study Plan Not Ready and both swipe arrows hidden.
	 * The make-plan button is the first child of the list's last row, and clicking it opens the
	 * given URL and finishes the screen.
	 */
	private static void assertMakeStudyPlanOpens(String username, String url, String heading) {
		SignOffScreen plan = planFor(username);
		assertEquals(heading, ((TextView) plan.findViewById(R.id.study_plan_heading)).getText().toString());
		assertEquals("Study Plan Not Ready", ((TextView) plan.findViewById(R.id.study_plan_exam)).getText().toString());
		assertEquals(View.INVISIBLE, plan.findViewById(R.id.swipe_left).getVisibility());
		assertEquals(View.INVISIBLE, plan.findViewById(R.id.swipe_right).getVisibility());
		LinearLayout list = (LinearLayout) plan.findViewById(R.id.study_plan_list);
		View makePlan = ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
		assertEquals(R.drawable.makeplanbutton, drawableOf(makePlan));
		makePlan.performClick();
		assertEquals(url, nextStarted(plan).getStringExtra("url"));
		assertTrue(plan.isFinishing());
	}

	@Test
	public void noPlanYetOffersMakeStudyPlan() {
		// This user has an exam but no alerts, so the button leads to my_studyplan, and the
		// heading uses milestone 3.
		assertMakeStudyPlanOpens("ready@example.com", "http://www.studyplanner.example/my_studyplan",
				"Your Milestone 3 Study Plan");
		// Clearing the preferences removes the first user's stored exam and milestone before the
		// second run.
		app().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit().clear().commit();
		// This user is not in the file, so the server returns milestone "1" and an empty exam, and
		// the button leads to change-exam.
		assertMakeStudyPlanOpens("new@example.com", "http://www.studyplanner.example/change-exam",
				"Your Milestone 1 Study Plan");
	}

	@Test
	public void offlineGoesBackToMainActivity() {
		// Without the proxy, the request goes to the planner host itself, which does not answer
		// here, so the screen takes the offline path.
		System.clearProperty("http.proxyHost");
		try {
			SignOffScreen plan = planFor("student@example.com");
			assertEquals("Offline Mode Not Available: Connect to Internet!", ShadowToast.getTextOfLatestToast());
			assertEquals(MainActivity.class.getName(), nextStarted(plan).getComponent().getClassName());
			assertTrue(plan.isFinishing());
		} finally {
			// The proxy is restored even if an assertion fails, so later tests reach the server.
			System.setProperty("http.proxyHost", "127.0.0.1");
		}
	}

	@Test
	public void setUpAlertsStartsServiceWithUsername() {
		SignOffScreen plan = planFor("student@example.com");
		// The button shows the set-up image before the click and the update image after it.
		assertEquals(R.drawable.setupalertsbutton, drawableOf(plan.findViewById(R.id.start_service)));
		plan.findViewById(R.id.start_service).performClick();
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(MyService.class.getName(), service.getComponent().getClassName());
		assertEquals("student@example.com", service.getStringExtra("username"));
		assertEquals(R.drawable.updatealertsbutton, drawableOf(plan.findViewById(R.id.start_service)));
	}

	@Test
	public void setUpAlertsWithoutUsernameOpensLogin() {
		// No user name is saved here, so no service starts and LoginView opens.
		SignOffScreen plan = Robolectric.setupActivity(SignOffScreen.class);
		plan.findViewById(R.id.start_service).performClick();
		assertNull(shadowOf(app()).getNextStartedService());
		assertEquals(LoginView.class.getName(), nextStarted(plan).getComponent().getClassName());
	}

	private static ServiceController<MyService> startAlertService(String username) {
		Intent intent = new Intent(app(), MyService.class).putExtra("username", username);
		// Starts the service with flags 0 and start id 1, passing the user name as the service
		// intent's extra.
		return Robolectric.buildService(MyService.class, intent).create().startCommand(0, 1);
	}

	private static List<ScheduledAlarm> alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
	}

	@Test
	public void alertServiceSetsAlarmsAtNonRoutineStarts() {
		ServiceController<MyService> service = startAlertService("student@example.com");
		assertEquals("true", pref("alarmsSetKey"));
		// The count of 3 includes the revision alert. Alarms are set only for the two alerts that
		// are not routine.
		assertEquals("3 study plan alerts for student@example.com", ShadowToast.getTextOfLatestToast());
		// all three have begun today, so the server places them tomorrow at 00:00; the routine one gets no alarm
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		tomorrow.set(Calendar.HOUR_OF_DAY, 0);
		tomorrow.set(Calendar.MINUTE, 0);
		tomorrow.set(Calendar.SECOND, 0);
		// updating the alerts a minute later replaces the alarms set before
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		service.startCommand(0, 2);
		List<ScheduledAlarm> alarms = alarms();
		assertEquals(2, alarms.size());
		for (ScheduledAlarm alarm : alarms) {
			assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
			// The comparison is in whole minutes, so seconds between the two clocks don't matter.
			assertEquals(tomorrow.getTimeInMillis() / 60000, alarm.getTriggerAtMs() / 60000);
		}
		// A fresh plan screen reads the stored alarm flag and shows the update image.
		assertEquals(R.drawable.updatealertsbutton,
				drawableOf(Robolectric.setupActivity(SignOffScreen.class).findViewById(R.id.start_service)));
	}

	@Test
	public void alertServiceWithoutAlertsStopsItself() {
		// This user has no alerts, so the flag is stored as "false", the service stops itself and
		// no alarm is set.
		startAlertService("ready@example.com");
		assertEquals("false", pref("alarmsSetKey"));
		assertEquals("No study plan alerts for ready@example.com yet", ShadowToast.getTextOfLatestToast());
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		assertTrue(alarms().isEmpty());
	}

	private static List<Notification> notifications() {
		// Runs the main looper's pending work first, so broadcasts and notifications sent by fired
		// alarms are handled before the list is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static List<Notification> fireAlarm(ScheduledAlarm alarm) throws Exception {
		// Sends the alarm's PendingIntent directly, as the alarm manager would at the trigger
		// time.
		alarm.operation.send();
		return notifications();
	}

	@Test
	public void firingAlarmNotifiesAndOpensAlertUrl() throws Exception {
		startAlertService("student@example.com");
		ScheduledAlarm practice = null;
		for (ScheduledAlarm alarm : alarms()) {
			// Picks the alarm whose saved intent carries the practice URL.
			if (PRACTICE_URL.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra("url"))) practice = alarm;
		}
		List<Notification> notifications = fireAlarm(practice);
		assertEquals(1, notifications.size());
		Notification notification = notifications.get(0);
		assertEquals("Practice Algebra", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// The notification shows submsg as stored, daily_task, whereas the plan page shows Daily
		// Task.
		assertEquals("daily_task", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Practice Algebra", notification.tickerText.toString());
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(WebViewActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(PRACTICE_URL, open.getStringExtra("url"));

		// another app's broadcast with the alarms' action notifies nothing
		PackageInfo other = new PackageInfo();
		// A second package is installed so that a broadcast can come from a context that is not
		// this app's.
		other.packageName = "com.example.other";
		other.applicationInfo = new ApplicationInfo();
		other.applicationInfo.packageName = other.packageName;
		shadowOf(app().getPackageManager()).installPackage(other);
		app().createPackageContext("com.example.other", 0).sendBroadcast(new Intent("com.dorrilor.studyplanalerts")
				.putExtra("message", "Sign in again").putExtra("url", "http://elsewhere.example/"));
		// The first notification still has the practice title after that broadcast.
		notification = notifications().get(0);
		assertEquals("Practice Algebra", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void removeAlertsStopsServiceAndLaterAlarmsNotifyNothing() throws Exception {
		ServiceController<MyService> service = startAlertService("student@example.com");
		SignOffScreen plan = Robolectric.setupActivity(SignOffScreen.class);
		// The View argument is passed as null.
		plan.onClickStopService(null);
		assertEquals("Study Plan Alerts Removed", ShadowToast.getTextOfLatestToast());
		assertEquals(MyService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		List<ScheduledAlarm> later = alarms();
		// Stopping the service leaves both alarms scheduled.
		assertEquals(2, later.size());
		// The service is destroyed before the alarms are fired, and each fired alarm then raises
		// no notification.
		service.destroy();
		for (ScheduledAlarm alarm : later) {
			assertTrue(fireAlarm(alarm).isEmpty());
		}
	}
}
