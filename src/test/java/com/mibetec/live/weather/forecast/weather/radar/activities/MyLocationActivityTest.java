/*
 * Drives the saved-places screen the way a user reaches it. Each test opens the home screen with
 * Chicago already saved, taps the drawer's location row, and builds MyLocationActivity from the
 * intent the home screen started for a result. It then hands that screen's result back to the
 * paused home screen and resumes it. The fields home and open carry this round trip between
 * openMyLocation and backHome. A StandInServer is started in openHome and closed in closeHome
 * around every test.
 */
package com.mibetec.live.weather.forecast.weather.radar.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mibetec.live.weather.forecast.weather.radar.AppHost;
import com.mibetec.live.weather.forecast.weather.radar.MainActivity;
import com.mibetec.live.weather.forecast.weather.radar.R;
import com.mibetec.live.weather.forecast.weather.radar.database.Preference;
import com.mibetec.live.weather.forecast.weather.radar.database.PreferenceHelper;
import com.mibetec.live.weather.forecast.weather.radar.fragments.NavigationDrawerFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/** Managing the saved places, from the home screen's drawer and back. */
@RunWith(RobolectricTestRunner.class)
public class MyLocationActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ActivityController<MainActivity> home;
    /**
     * The request the home screen made in the latest openMyLocation; backHome answers it with the
     * finished screen's result.
     */
    private IntentForResult open;

    @Before
    public void openHome() throws Exception {
        server = StandInServer.start();
        // The setup screen saves KEY_REMEMBER as "true" on Done (see SettingActivityTest), so the
        // home screen opens as it does for a returning user.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        // With one saved place, Chicago is page 1 of the pager, and a place added after it becomes
        // page 2. The assertions below rely on this.
        Preference.addAddress(app, AppHost.place("Chicago, Illinois, United States", 41.8781, -87.6298));
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the freshly built home screen time to finish its first loading before a test
        // starts tapping.
        AppHost.run(1000);
    }

    @After
    public void closeHome() throws Exception {
        // Teardown runs in the reverse of the setup order: the screen goes first, then
        // AppHost.finishWork, and the server closes last.
        home.pause().stop().destroy();
        AppHost.finishWork();
        server.close();
    }

    private MyLocationActivity openMyLocation() {
        MainActivity.drawerFragment.getView().findViewById(R.id.llLocation).performClick();
        open = shadowOf(home.get()).getNextStartedActivityForResult();
        // The home screen starts this screen with request code 110, and receiveResult in backHome
        // routes the answer by that request.
        assertEquals(110, open.requestCode);
        // Pauses and stops the home screen, as the system does once another activity covers it.
        // backHome brings it back with restart and resume.
        home.pause().stop();
        return Robolectric.buildActivity(MyLocationActivity.class, open.intent).setup().get();
    }

    private void backHome(Activity screen) {
        // Only a finishing screen has its final result code and intent, so the result is checked
        // and handed back after that point.
        assertTrue(screen.isFinishing());
        shadowOf(home.get()).receiveResult(open.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // restart().resume() runs onRestart, onStart and onResume after the result has been
        // delivered. The 2000 ms run that follows lets the pages redraw.
        home.restart().resume();
        AppHost.run(2000);
    }

    private void search(MyLocationActivity screen, String place) {
        EditText field = screen.findViewById(R.id.et_search_location);
        field.setText(place);
        // Fires the keyboard's search action, which is what starts the lookup here.
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Clears older toasts, so the wait below ends on this search's own outcome: either a
        // non-empty result list or a new toast.
        ShadowToast.reset();
        AppHost.await(() -> ((ListView) screen.findViewById(R.id.lv_search_location)).getChildCount() > 0 || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void aFoundPlaceIsSavedAndShownAtHomeAndASavedOneChosen() {
        MyLocationActivity screen = openMyLocation();
        search(screen, "paris");
        ListView found = screen.findViewById(R.id.lv_search_location);
        assertEquals("Paris, Île-de-France, France", AppHost.screenText(found));
        // Tapping the first result row picks that place and finishes the screen.
        found.getChildAt(0).findViewById(R.id.ll_item_search).performClick();
        backHome(screen);

        // Chicago plus the newly chosen Paris gives two saved places.
        assertEquals(2, Preference.getAddressList(app).size());
        MainActivity main = home.get();
        assertEquals("Paris, Île-de-France, France", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
        ViewPager pager = main.findViewById(R.id.pager);
        // Paris was added after Chicago, so it lands on page 2, and the home screen switches to
        // it.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, NavigationDrawerFragment.drawerLayout.getDrawerLockMode(GravityCompat.START));

        // A second round trip; open is overwritten with the new request.
        screen = openMyLocation();
        ((RecyclerView) screen.findViewById(R.id.rv_my_location)).getChildAt(0).findViewById(R.id.ll_my_location).performClick();
        backHome(screen);
        // The first saved row is Chicago, so choosing it moves the pager back to page 1.
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Chicago, Illinois, United States", ((TextView) main.findViewById(R.id.tvTitle)).getText().toString());
    }

    @Test
    public void aDeletedPlaceLeavesTheHomePages() {
        MyLocationActivity screen = openMyLocation();
        RecyclerView saved = screen.findViewById(R.id.rv_my_location);
        assertEquals("Chicago, Illinois, United States", AppHost.screenText(saved));
        saved.getChildAt(0).findViewById(R.id.ivDelete).performClick();
        // Deleting asks for confirmation first, and the positive button confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(100);
        assertTrue(Preference.getAddressList(app).isEmpty());
        // Both the stored list and the on-screen adapter are emptied.
        assertEquals(0, saved.getAdapter().getItemCount());
        // Only the key-down of Back is dispatched, and it is enough to finish the screen.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        backHome(screen);

        // With no saved place left, the pager keeps a single page.
        assertEquals(1, ((ViewPager) home.get().findViewById(R.id.pager)).getAdapter().getCount());
    }

    @Test
    public void aSearchThatFindsNothingOrCannotBeMadeSaysSo() throws Exception {
        MyLocationActivity screen = openMyLocation();
        // A name the server finds nothing for ends in the not-found toast.
        search(screen, "Atlantis");
        assertEquals(app.getString(R.string.lbl_location_not_found), ShadowToast.getTextOfLatestToast());
        // An empty query ends in the same not-found toast.
        search(screen, "");
        assertEquals(app.getString(R.string.lbl_location_not_found), ShadowToast.getTextOfLatestToast());

        String port = System.getProperty("http.proxyPort");
        server.close(); // nothing answers there any more
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        try {
            search(screen, "paris");
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            // Restarted so that closeHome still has an open server to close.
            server = StandInServer.start();
        }
        // A failed connection gets its own toast, different from the not-found message.
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        // None of these searches saved anything; only Chicago remains.
        assertEquals(1, Preference.getAddressList(app).size());
    }
}
