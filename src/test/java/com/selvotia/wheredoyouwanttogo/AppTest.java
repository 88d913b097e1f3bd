package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

/**
 * Starts MainActivity from the launcher intent, as users do, and waits for the backends' answers
 * on the main looper. Static state the app keeps across activities is dropped after each test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestWhereDoYouWantToGoApplication.class)
public abstract class AppTest {
    protected ActivityController<MainActivity> controller;

    protected MainActivity start() {
        ParseBackend.skipLoggedRequests();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.selvotia.wheredoyouwanttogo");
        controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        return controller.get();
    }

    @After
    public void resetStaticState() throws Exception {
        java.lang.reflect.Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        DatePeopleFilter.clear();
        DatePeopleFilter.clearPendingChanges();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for answers from the services. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    protected <T> T shown(Class<T> type) {
        return type.cast(controller.get().getSupportFragmentManager().findFragmentById(R.id.container));
    }

    /** The date & people filter as the button of a result list, or of a details page, opens it. */
    protected RecyclerView openFilter(String detailsUrl) {
        if (controller == null) {
            start();
        }
        controller.get().pushFragment(SearchResultsWebViewFragment.newInstance(
                new com.selvotia.wheredoyouwanttogo.model.Filter.BUILDER().geoId("1001").build(), detailsUrl));
        idle();
        controller.get().findViewById(R.id.datePeopleFilterButton).performClick();
        idle();
        return filterRows();
    }

    /** The URL the shown result list or details page loaded last. */
    protected String resultUrl() {
        return shadowOf(shown(SearchResultsWebViewFragment.class).getWebView()).getLastLoadedUrl();
    }

    protected String title() {
        return ((TextView) controller.get().findViewById(R.id.toolbar_title)).getText().toString();
    }

    protected RecyclerView filterRows() {
        return (RecyclerView) shown(DatePeopleFilterFragment.class).getView().findViewById(R.id.recycler_view);
    }

    /** Lets row animations end, lays the list out tall enough for every row, returns their labels. */
    protected static java.util.List<String> labels(RecyclerView list, int textId) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 20000);
        java.util.List<String> labels = new java.util.ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(textId);
            labels.add(label == null ? null : label.getText().toString());
        }
        return labels;
    }

    /** The row of a RecyclerView that shows the text in the view with the given id. */
    protected static View row(RecyclerView list, int textId, String text) {
        int index = labels(list, textId).indexOf(text);
        if (index < 0) {
            throw new AssertionError("no row " + text + " in " + labels(list, textId));
        }
        return list.getChildAt(index);
    }
}
