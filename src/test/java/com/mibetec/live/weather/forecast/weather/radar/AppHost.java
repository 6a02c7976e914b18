package com.mibetec.live.weather.forecast.weather.radar;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.JobIntentService;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Address;
import com.mibetec.live.weather.forecast.weather.radar.models.Location.Geometry;
import com.mibetec.live.weather.forecast.weather.radar.widgets.WidgetPreferences;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import butterknife.internal.DebouncingOnClickListener;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowJobScheduler;

/** The host's part for the tests and the start: runs the main looper, places the device, reads the screen. */
public final class AppHost {

    private AppHost() {
    }

    /** Runs the main looper (its clock too, 100 ms a step) until the condition holds; requests answer meanwhile. */
    public static boolean await(BooleanSupplier done) {
        for (int step = 0; step < 300; step++) {
            if (done.getAsBoolean()) return true;
            run(100);
        }
        return done.getAsBoolean();
    }

    /** Lets the given time pass on the main looper, giving background threads a moment at each step. */
    public static void run(long millis) {
        for (long passed = 0; passed < millis; passed += 100) {
            startServices();
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(getMainLooper()).idle();
    }

    /** The job threads startServices started that finishWork has not yet seen end. */
    private static final List<Thread> jobs = new ArrayList<>();

    /**
     * The system's part for services: each service the app started gets created and its start command; each job
     * work the app enqueued (JobIntentService) is done on a thread of its own, and the service destroyed after it.
     * Only the work enqueued before this call starts now: creating a service runs the main looper, and the work that
     * enqueues waits for the next step, as the system starts a job some time after its enqueue (else a job's whole
     * fetch could land within the step that showed the screen waiting for it).
     */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        int due = Jobs.work.size();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Robolectric.buildService(serviceClass(intent), intent).create().startCommand(0, 1);
        }
        for (; due > 0; due--) {
            Intent intent = Jobs.work.remove(0);
            ServiceController<? extends Service> job = Robolectric.buildService(serviceClass(intent), intent).create();
            Thread thread = new Thread(() -> {
                handleWork(job.get(), intent);
                new Handler(getMainLooper()).post(job::destroy);
            });
            jobs.add(thread);
            thread.start();
        }
    }

    /**
     * The end of a test, as the end of the app's process. Each test has a new app, but the main looper, AsyncTask's
     * threads, the job list and the app's statics are the JVM's, so what a test leaves running or set would reach the
     * next test: requests in flight are cancelled, jobs still waiting stopped, the app's AsyncTasks and what they and
     * the jobs hand to the main looper run out here, and the statics a test leaves set are put back.
     */
    public static void finishWork() throws Exception {
        RequestQueue requests = BaseApplication.getInstance().getRequestQueue();
        requests.cancelAll(request -> true);
        requests.stop();
        boolean busy;
        do {
            for (Thread job : jobs) {
                job.interrupt();
                job.join();
            }
            jobs.clear();
            FutureTask<Void> tasksDone = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(tasksDone); // the app's AsyncTasks all run one at a time on it
            tasksDone.get();
            busy = !shadowOf(getMainLooper()).isIdle();
            shadowOf(getMainLooper()).idle();
        } while (busy);
        Jobs.work.clear();
        WidgetPreferences.widgetAddressKeys.clear();
        BaseApplication.clearInitialized();
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** ButterKnife lets one click through until the next frame: a test that ended before it leaves clicks shut. */
    public static void openClickGate() {
        try {
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A saved place as the location screen stores it: a name and its coordinates. */
    public static Address place(String name, double lat, double lng) {
        Address address = new Address(name, false);
        address.setGeometry(new Geometry(new com.mibetec.live.weather.forecast.weather.radar.models.Location.Location(lat, lng)));
        return address;
    }

    /** Location permission granted, GPS on, and the device at the given place. */
    public static void placeDevice(double lat, double lng) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLocationEnabled(true);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        shadowOf(manager).simulateLocation(location);
    }

    /** The texts of the visible views under root, in layout order, joined with " | ". */
    public static String screenText(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(text.length() > 0 ? " | " : "").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
        }
    }

    /** Sets the device's zone so that its clock reads the given time of day now (tests restore the zone). */
    public static void setLocalTime(int hour, int minute) {
        long utcMinute = System.currentTimeMillis() / 60000 % 1440;
        long offset = Math.floorMod(hour * 60 + minute - utcMinute + 720, 1440) - 720;
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds((int) offset * 60)));
    }

    /** Runs the JobIntentService work enqueued so far, on this thread, as the system would. */
    public static void runJobs() {
        while (!Jobs.work.isEmpty()) {
            Intent work = Jobs.work.remove(0);
            handleWork(Robolectric.buildService(serviceClass(work), work).create().get(), work);
        }
    }

    private static void handleWork(Service service, Intent work) {
        try {
            Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
            handle.setAccessible(true);
            handle.invoke(service, work);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Robolectric's job scheduler drops the work of an enqueued job; this one (robolectric.properties names it) keeps it. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class Jobs extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        // Shared by all tests: JobIntentService keeps the scheduler of the first test that enqueued its class, and
        // Robolectric resets only its own shadows, so finishWork empties it.
        private static final List<Intent> work = Collections.synchronizedList(new ArrayList<>());
        /** How many job works the app has enqueued since the process started. */
        public static volatile int enqueued;

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            work.add(item.getIntent());
            enqueued++;
            return super.enqueue(job, item);
        }
    }
}
