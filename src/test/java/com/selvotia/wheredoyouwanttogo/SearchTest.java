/*
 * Tests the search screen opened from the toolbar's search item: the default rows, typed results
 * grouped under headers, picking a place or an accommodation, searching from the current position,
 * and a history kept across restarts. Typing sets the SearchView query without submitting it.
 * Results arrive later, so pick waits until the wanted name is listed before clicking it.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SearchTest extends AppTest {
    /**
     * Eleven distinct names, one more than the ten picks the history keeps.
     */
    private static final String[] PLACES = {"Stockholm", "Stora Sjöfallet", "Göteborg", "Malmö", "Åre", "Kiruna",
            "Storsjöns stugby", "Stockholm Camping Bredäng", "Åre Camping", "Stigens vandrarhem", "Hotell Kiruna"};

    private RecyclerView openSearch() {
        shadowOf(controller.get()).clickMenuItem(R.id.menu_search);
        idle();
        return (RecyclerView) shown(SearchFragment.class).getView();
    }

    private void type(String text) {
        Toolbar toolbar = (Toolbar) controller.get().findViewById(R.id.my_awesome_toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.menu_search).getActionView()).setQuery(text, false);
    }

    private void pick(RecyclerView list, String name) {
        type(name);
        waitFor(name, () -> labels(list, R.id.text1).contains(name));
        row(list, R.id.text1, name).performClick();
        idle();
    }

    @Test
    public void typingListsPlacesAndAccommodationsByCategoryAndShortTextRestoresDefaults() {
        start();
        RecyclerView list = openSearch();
        assertEquals(Arrays.asList("Nuvarande position"), labels(list, R.id.text1));

        type("st");
        // The default list has a single row, so more than one row means the results have arrived.
        waitFor("search results", () -> labels(list, R.id.text1).size() > 1);
        // Each header row, such as Område/Plats or Camping, comes before the entries it groups.
        assertEquals(Arrays.asList("Område/Plats", "Stockholm", "Stora Sjöfallet",
                "Camping", "Stockholm Camping Bredäng", "Malmö Strandcamping",
                "Stugby", "Storsjöns stugby", "Vandrarhem", "Stigens vandrarhem"), labels(list, R.id.text1));

        // A one-letter query brings back the default row, while the two letters "st" gave results.
        type("s");
        assertEquals(Arrays.asList("Nuvarande position"), labels(list, R.id.text1));
    }

    @Test
    public void pickingAPlaceOrAnAccommodationOpensItsResultsAndGoesToHistory() throws Exception {
        MainActivity activity = start();
        pick(openSearch(), "Stockholm");
        // A place is expected as a geo filter (g=), while the accommodation picked below is
        // expected as a product filter (p=).
        assertTrue(resultUrl(), resultUrl().contains("filter=g=1001&"));
        waitFor("the poi-search event", () -> ParseBackend.eventReceived("poi-search", "\"poi\": \"Stockholm\""));
        activity.popFragment();
        idle();

        pick(openSearch(), "Åre Camping");
        assertTrue(resultUrl(), resultUrl().contains("filter=p=2003&"));
        activity.popFragment();
        idle();
        // The history lists the most recent pick first, under a Historik header.
        assertEquals(Arrays.asList("Nuvarande position", "Historik", "Åre Camping", "Stockholm"),
                labels(openSearch(), R.id.text1));
    }

    @Test
    public void currentPositionSortsByDistanceFromTheLastKnownLocation() {
        MainActivity activity = start();
        Location location = new Location(LocationManager.PASSIVE_PROVIDER);
        location.setLatitude(59.32932);
        location.setLongitude(18.06858);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(location);

        row(openSearch(), R.id.text1, "Nuvarande position").performClick();
        idle();
        // The coordinates are rounded to three decimals, so 59.32932 becomes 59.329 and 18.06858
        // becomes 18.069, and they are used for both pos and the ia sorting.
        assertTrue(resultUrl(), resultUrl().endsWith("result/list?filter=pos=59.329|18.069&sorting=ia59.329|18.069"));
    }

    @Test
    public void historyKeepsTheTenMostRecentPicksAcrossRestarts() {
        MainActivity activity = start();
        for (String place : PLACES) {
            pick(openSearch(), place);
            activity.popFragment();
            idle();
        }
        // Malmö is picked a second time, so it should move to the top rather than appear twice.
        pick(openSearch(), "Malmö");
        // The activity is torn down so the history must come back from storage after start creates
        // a new one.
        controller.pause().stop().destroy();

        start();
        List<String> expected = new ArrayList<>(Arrays.asList("Nuvarande position", "Historik", "Malmö"));
        // 12 rows means the 2 fixed rows plus 10 picks. Walking PLACES backwards and skipping
        // Malmö adds 9 names, from Hotell Kiruna down to Stora Sjöfallet, so Stockholm, the oldest
        // pick, is the one dropped.
        for (int i = PLACES.length - 1; expected.size() < 12; i--) {
            if (!PLACES[i].equals("Malmö")) {
                expected.add(PLACES[i]);
            }
        }
        assertEquals(expected, labels(openSearch(), R.id.text1));
    }
}
