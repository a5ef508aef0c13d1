/*
 * Drives the intro pager and the login screen under Robolectric, with MockWebServer answering the
 * login call. Each login test queues its answer first, clicks login, then waits on the main looper
 * for the asynchronous result before checking the sent body, the stored user id and the next
 * activity.
 */
package co.calrotor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import co.calrotor.app.module.intro.IntroActivity;
import co.calrotor.app.module.login.LoginActivity;
import co.calrotor.app.module.scan.DeviceScanActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class IntroLoginTest extends ServerTest {

    private String nextActivity() {
        // Pops the next started intent, so each call consumes one launch.
        return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void introPagesLeadToLogin() {
        IntroActivity activity = Robolectric.setupActivity(IntroActivity.class);
        ViewPager pager = activity.findViewById(R.id.intro_vp);
        // The intro has four pages, indexes 0 to 3.
        assertEquals(4, pager.getAdapter().getCount());
        // Next moves one page; skip jumps straight to the last page, where next hides and done
        // appears.
        activity.findViewById(R.id.next_btn).performClick();
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.done_btn).getVisibility());
        activity.findViewById(R.id.skip_btn).performClick();
        assertEquals(3, pager.getCurrentItem());
        assertEquals(View.GONE, activity.findViewById(R.id.next_btn).getVisibility());
        activity.findViewById(R.id.done_btn).performClick();
        assertEquals(LoginActivity.class.getName(), nextActivity());
    }

    @Test
    public void loggedInUserGoesStraightToScan() {
        // A stored user id counts as logged in, so the intro finishes at once and forwards to
        // scanning.
        OpenAppDataHandler.getInstance().setUserId("7");
        assertTrue(Robolectric.setupActivity(IntroActivity.class).isFinishing());
        assertEquals(DeviceScanActivity.class.getName(), nextActivity());
    }

    private Activity login(String password) {
        LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) activity.findViewById(R.id.login_et_email)).setText(" ann@example.com ");
        ((EditText) activity.findViewById(R.id.login_et_password)).setText(password);
        // The click starts the login request; callers queue the server answer before calling this.
        activity.findViewById(R.id.login_btn).performClick();
        return activity;
    }

    @Test
    public void loginStoresTheUserAndOpensScan() throws Exception {
        answer("{\"status\":\"success\",\"user_id\":\"7\"}");
        Activity activity = login("pw");
        waitFor(activity::isFinishing);
        // The email typed with surrounding spaces arrives trimmed.
        assertEquals("{\"email\":\"ann@example.com\",\"password\":\"pw\"}", request().getBody().readUtf8());
        assertEquals("7", OpenAppDataHandler.getInstance().getUserId());
        assertEquals(DeviceScanActivity.class.getName(), nextActivity());
    }

    @Test
    public void wrongPasswordShowsTheMessage() throws Exception {
        answer("{\"status\":\"failure\",\"message\":\"Wrong email or password\"}");
        Activity activity = login("bad");
        // The toast appears only after Retrofit's answer reaches the main looper, hence the wait.
        waitFor(() -> "Wrong email or password".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(activity.isFinishing());
        // A failure answer stores no user id.
        assertFalse(OpenAppDataHandler.getInstance().isLoggedInUser());
    }
}
