/*
 * Exercises MainActivity's frame: the toolbar and logo, the navigation drawer's seven entries and
 * their highlight, switching root screens, the info pages from assets, the website entry that
 * opens a browser, and how back and popFragment move through a pushed WebViewFragment. The drawer
 * is driven by clicking its list rows. Robolectric shadows supply the frames, started activities
 * and WebView history these checks read.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.Test;

import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

public class MainActivityTest extends AppTest {

    /**
     * Clicks the entry's row, then steps 60 frames of 16 ms, about one second, so the drawer
     * finishes closing and its callbacks run before the caller asserts.
     */
    private static void choose(MainActivity activity, String entry) {
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.list_view);
        row(drawer, R.id.text1, entry).findViewById(R.id.clickView).performClick();
        // Robolectric draws no frames, so the drawer's slide is stepped as frames would.
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        for (int frame = 0; frame < 60; frame++) {
            drawerLayout.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    @Test
    public void startShowsToolbarWithLogoDrawerWithSevenEntriesAndDiscover() {
        MainActivity activity = start();

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.my_awesome_toolbar);
        assertNotNull(toolbar.getLogo());
        // Discover shows an empty title text; the logo is shown in its place.
        assertEquals("", title());
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.list_view);
        assertEquals(Arrays.asList("Upptäck", "Sök", "Gästservice", "Bokningsvilkor", "Frågor & Svar",
                "Om Appen", "Outdoor-portal.example"), labels(drawer, R.id.text1));
        View home = drawer.getChildAt(0);
        assertNotNull(((ImageView) home.findViewById(R.id.icon1)).getDrawable());
        // The current root entry has a background of 0x33000000, black at about 20% alpha, and the
        // other entries have a transparent 0.
        assertEquals(0x33000000, ((ColorDrawable) home.getBackground()).getColor());
        assertEquals(0, ((ColorDrawable) drawer.getChildAt(1).getBackground()).getColor());
        // The last entry, the website, shows its second icon.
        assertEquals(View.VISIBLE, drawer.getChildAt(6).findViewById(R.id.icon2).getVisibility());
        assertTrue(shown(Object.class) instanceof DiscoverFragment);
    }

    @Test
    public void drawerSwitchesRootScreensAndOpensTheWebsiteInABrowser() {
        MainActivity activity = start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);

        choose(activity, "Sök");
        assertTrue(shown(Object.class) instanceof SearchFragment);
        assertEquals("Sök", title());

        // Opened without animation; choosing the entry already shown keeps the same fragment
        // instance and only closes the drawer.
        drawerLayout.openDrawer(GravityCompat.START, false);
        Object search = shown(Object.class);
        choose(activity, "Sök");
        assertSame(search, shown(Object.class));
        assertFalse(drawerLayout.isDrawerOpen(GravityCompat.START));

        choose(activity, "Upptäck");
        assertTrue(shown(Object.class) instanceof DiscoverFragment);
        assertEquals("", title());

        drawerLayout.openDrawer(GravityCompat.START, false);
        // The website entry starts an ACTION_VIEW intent instead of switching screens, so the
        // drawer stays open and the highlight stays on Upptäck in row 0.
        choose(activity, "Outdoor-portal.example");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.outdoor-portal.example", intent.getDataString());
        assertTrue(drawerLayout.isDrawerOpen(GravityCompat.START));
        RecyclerView drawer = (RecyclerView) activity.findViewById(R.id.list_view);
        // Called for its layout pass, so the drawer's child views exist before they are read.
        labels(drawer, R.id.text1);
        assertEquals(0x33000000, ((ColorDrawable) drawer.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void infoEntriesShowTheAppsOwnPages() throws Exception {
        MainActivity activity = start();
        String[][] pages = {{"Gästservice", "guest_service.html"}, {"Bokningsvilkor", "booking_terms.html"},
                {"Frågor & Svar", "faq.html"}, {"Om Appen", "about.html"}};
        for (String[] page : pages) {
            choose(activity, page[0]);
            // Each info entry shows an InfoWebViewFragment with that asset's URL and the entry's
            // label as title. The first byte read is positive only if the asset exists and is not
            // empty.
            WebView webView = shown(InfoWebViewFragment.class).getWebView();
            assertEquals("file:///android_asset/" + page[1], shadowOf(webView).getLastLoadedUrl());
            assertEquals(page[0], title());
            try (InputStream html = activity.getAssets().open(page[1])) {
                assertTrue(html.read() > 0);
            }
        }
    }

    @Test
    public void backGoesThroughWebViewHistoryThenPopsAndUnlocksTheDrawer() {
        MainActivity activity = start();
        DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // A pushed screen locks the drawer closed until it is popped.
        activity.pushFragment(WebViewFragment.newInstance("file:///android_asset/faq.html"));
        idle();
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        WebView webView = shown(WebViewFragment.class).getWebView();
        assertEquals("file:///android_asset/faq.html", shadowOf(webView).getLastLoadedUrl());
        // Gives the WebView a history of faq then about, so back has a page to return to.
        shadowOf(webView).pushEntryToHistory("file:///android_asset/faq.html");
        shadowOf(webView).pushEntryToHistory("file:///android_asset/about.html");

        // Back goes to the previous page in the WebView and does not pop the fragment.
        activity.onBackPressed();
        idle();
        assertEquals("file:///android_asset/faq.html", webView.getUrl());
        assertTrue(shown(Object.class) instanceof WebViewFragment);

        // Popping returns to Discover, unlocks the drawer, clears the title and leaves the action
        // bar's display options nonzero.
        activity.popFragment();
        idle();
        assertTrue(shown(Object.class) instanceof DiscoverFragment);
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawerLayout.getDrawerLockMode(GravityCompat.START));
        assertEquals("", title());
        assertTrue(activity.getSupportActionBar().getDisplayOptions() != 0);
    }
}
