/*
 * Drives SearchResultsWebViewFragment for geo filter 1001 and checks the URLs its web view loads
 * and the state of the toolbar menu. openResults saves a DatePeopleFilter of 3 adults and one kid
 * aged 7. It builds mSearch from the saved start and end dates, so the expected URLs match
 * whatever dates the saved filter holds. The tests switch between list and map and change the
 * sorting through the menu, recreate the activity, and simulate a tap or a scroll before calling
 * shouldOverrideUrlLoading. They also check the details page, the map page and the no-result page.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Filter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;

public class ResultsTest extends AppTest {
    /**
     * Set by openResults, so each test must call it before building an expected URL.
     */
    private String mSearch;

    /** A result list for place 1001 with a saved filter of 3 adults and a kid of 7. */
    private MainActivity openResults() {
        MainActivity activity = start();
        DatePeopleFilter pending = DatePeopleFilter.getPendingChangesInstance();
        pending.setAdults(3);
        // Adds to the list returned by getKidAges, which leaves exactly one kid only if that list
        // starts out empty.
        pending.getKidAges().add(7);
        DatePeopleFilter.savePendingChanges();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        DatePeopleFilter saved = DatePeopleFilter.getSavedInstance();
        // p carries the 3 adults and a7 the kid of 7; the dates are whatever the saved filter
        // holds, formatted as yyyyMMdd.
        mSearch = "s=" + format.format(saved.getStartDate()) + ";e=" + format.format(saved.getEndDate()) + ";p=3;a7";
        // geoId "1001" is expected back in every URL as filter=g=1001.
        activity.pushFragment(SearchResultsWebViewFragment.newInstance(new Filter.BUILDER().geoId("1001").build(), null));
        idle();
        return activity;
    }

    private WebView webView() {
        return shown(SearchResultsWebViewFragment.class).getWebView();
    }

    private Menu menu() {
        return ((Toolbar) controller.get().findViewById(R.id.my_awesome_toolbar)).getMenu();
    }

    private void choose(int item) {
        menu().performIdentifierAction(item, 0);
        idle();
    }

    @Test
    public void resultListLoadsItsUrlAndItsMenuSwitchesMapListAndSorting() {
        openResults();
        // The sorting value is left off, so each check appends the code it expects.
        String list = Config.BASE_URL + "result/list?search=" + mSearch + "&filter=g=1001&sorting=";
        assertEquals(list + "aa", resultUrl());
        String summary = ((Button) controller.get().findViewById(R.id.datePeopleFilterButton)).getText().toString();
        // Only the people part of the summary is pinned down; the date text just has to be
        // non-empty on both sides of " - ".
        assertTrue(summary, summary.matches(".+ - .+, 3 vuxna, 1 barn"));
        assertTrue(menu().findItem(R.id.sortByAlpha).isChecked());
        // Only the item for the mode not currently shown is visible, so menu_list is hidden while
        // the list shows.
        assertFalse(menu().findItem(R.id.menu_list).isVisible());

        choose(R.id.menu_map);
        // Switching to the map swaps the path from result/list to result/karta and keeps search,
        // filter and sorting.
        assertEquals(Config.BASE_URL + "result/karta?search=" + mSearch + "&filter=g=1001&sorting=aa",
                resultUrl());
        assertTrue(menu().findItem(R.id.menu_list).isVisible());
        assertFalse(menu().findItem(R.id.menu_map).isVisible());
        choose(R.id.menu_list);
        assertEquals(list + "aa", resultUrl());
        assertTrue(menu().findItem(R.id.menu_map).isVisible());

        // The sort choice only changes the sorting code: price gives pa and rating gives rd,
        // replacing the default aa.
        choose(R.id.sortByPrice);
        assertEquals(list + "pa", resultUrl());
        assertTrue(menu().findItem(R.id.sortByPrice).isChecked());
        choose(R.id.sortByRating);
        assertEquals(list + "rd", resultUrl());

        // The page callbacks are called by hand, and the toolbar title follows them.
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), list + "rd", null);
        assertEquals("Laddar...", title());
        client.onPageFinished(webView(), list + "rd");
        assertEquals("Sökresultat", title());
    }

    @Test
    public void filterUrlAndModeSurviveRecreation() {
        openResults();
        choose(R.id.sortByRating);
        choose(R.id.menu_map);
        // Both the rating sort and the map mode must be restored after recreation.
        controller.recreate();
        idle();

        assertEquals(Config.BASE_URL + "result/karta?search=" + mSearch + "&filter=g=1001&sorting=rd", webView().getUrl());
        assertTrue(menu().findItem(R.id.menu_list).isVisible());
        assertTrue(menu().findItem(R.id.sortByRating).isChecked());
    }

    @Test
    public void tappedLinkOpensDetailsWhoseMapItemOpensTheMapPage() {
        MainActivity activity = openResults();
        WebView list = webView();
        // The finger moves only 2 px across and 1 px down between down and up, so this counts as a
        // tap and not as a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 12, 11, 0));
        // Returning true means the app handles the link itself instead of letting the WebView load
        // it.
        assertTrue(shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list,
                Config.BASE_URL + "boende/detaljer/2002?ref=list"));
        idle();

        // The ref=list query is replaced by the search parameter, and the filter and sorting are
        // dropped.
        String details = Config.BASE_URL + "boende/detaljer/2002?search=" + mSearch;
        assertEquals(details, resultUrl());
        assertFalse(menu().findItem(R.id.menu_sort).isVisible());
        choose(R.id.menu_map);
        WebView map = shown(WebViewFragment.class).getWebView();
        assertEquals(Config.BASE_URL + "boende/karta/2002?search=" + mSearch, shadowOf(map).getLastLoadedUrl());
        // Worked count: results make 1 entry, details 2 and the details map 3.
        assertEquals(3, activity.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void scrollDoesNotOpenALinkAndANoResultPageShowsTheDialog() {
        openResults();
        WebView list = webView();
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A 190 px vertical move between down and up makes this gesture a scroll.
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 200, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 200, 0));
        WebViewClient client = shadowOf(list).getWebViewClient();
        // After a scroll the link is not taken over, so the WebView loads it itself.
        assertFalse(client.shouldOverrideUrlLoading(list, Config.BASE_URL + "result/list?page=2"));

        assertTrue(client.shouldOverrideUrlLoading(list, Config.BASE_URL + "result/list?noresult=1"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Inget resultat", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText());
        // The no-result dialog pushes no fragment, so the back stack still holds only the results.
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
    }
}
