/*
 * Checks the Discover screen and SCRClient's poster query against a running Parse Server. Each
 * test seeds three Poster rows: a parent Zeta whose children point to both leaves and to one
 * objectId with no row. The tests then drive MainActivity and check the list order, the image URL
 * each row loads, reuse of the posters across recreation, the shared child tree, and what tapping
 * a parent or a leaf does. removeRows empties the class again after each test.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Poster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiscoverTest extends AppTest {
    /**
     * Records the classes that use() emptied, so removeRows clears exactly those.
     */
    private final ParseBackend backend = new ParseBackend();
    /**
     * The objectId of the leaf beta, which the tree test points a second parent at.
     */
    private String mLeafId;

    @Before
    public void posters() throws Exception {
        backend.use("Poster");
        // beta is lower-case and created before Alpha, so the expected order Zeta, Alpha, beta
        // cannot come from creation order.
        mLeafId = backend.create("Poster", "title", "beta", "subtitle", "Stugor vid sjön", "image_id", "beta_img",
                "productIds", Arrays.asList("11", "12"), "isParent", false);
        String alpha = backend.create("Poster", "title", "Alpha", "subtitle", "Fjällcamping", "image_id", "alpha_img",
                "isParent", false);
        // The pointer to notFetched has no matching row, so the fetched tree gets a child that has
        // to be dropped.
        backend.create("Poster", "title", "Zeta", "subtitle", "Kusten", "image_id", "zeta_img", "isParent", true,
                "children", Arrays.asList(ParseBackend.pointer("Poster", mLeafId), ParseBackend.pointer("Poster", alpha),
                        ParseBackend.pointer("Poster", "notFetched")));
    }

    @After
    public void removePosters() throws Exception {
        backend.removeRows();
    }

    private RecyclerView discoverList() {
        RecyclerView list = (RecyclerView) shown(DiscoverFragment.class).getView();
        // A set adapter is the test's sign that the backend's answer has arrived.
        waitFor("posters", () -> list.getAdapter() != null);
        return list;
    }

    /**
     * Reads the private model field of the image request kept as the view's tag, which is the URL
     * the row asked to load.
     */
    private static Object glideModel(View row) throws Exception {
        Object request = row.findViewById(R.id.imageView).getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return model.get(request);
    }

    @Test
    public void discoverListsTheBackendsPostersParentsFirstThenByTitle() throws Exception {
        start();
        RecyclerView list = discoverList();

        assertEquals(Arrays.asList("Zeta", "Alpha", "beta"), labels(list, R.id.title_text));
        assertEquals(Arrays.asList("Kusten", "Fjällcamping", "Stugor vid sjön"), labels(list, R.id.subtitle_text));
        // Child 2 is beta, so its URL must end with the width-640 upload path followed by beta's
        // image_id, beta_img.
        String url = (String) glideModel(list.getChildAt(2));
        assertTrue(url, url.startsWith("http") && url.endsWith("/image/upload/w_640/beta_img"));
    }

    @Test
    public void postersAreKeptAcrossRecreationAndFetchedAgainAfterFiveMinutes() throws Exception {
        start();
        discoverList();
        // Created after the first fetch, so it can only show up if the posters are queried again.
        backend.create("Poster", "title", "Nytt", "subtitle", "", "image_id", "new_img", "isParent", false);

        // A recreation within the five minutes reuses the kept posters, so the list still has
        // three titles and no Nytt.
        controller.recreate();
        assertEquals(Arrays.asList("Zeta", "Alpha", "beta"), labels(discoverList(), R.id.title_text));

        Field lastUpdate = DiscoverFragment.class.getDeclaredField("posterLastUpdateTime");
        lastUpdate.setAccessible(true);
        // Moves the static last-update time five minutes into the past, so the next creation
        // treats the kept posters as stale and queries the server.
        lastUpdate.setLong(null, System.currentTimeMillis() - 5 * 60 * 1000);
        controller.recreate();
        RecyclerView list = (RecyclerView) shown(DiscoverFragment.class).getView();
        waitFor("the new poster", () -> labels(list, R.id.title_text).contains("Nytt"));
    }

    @Test
    public void posterTreeDropsUnfetchedChildrenSharesPostersAndSortsChildren() throws Exception {
        // A second parent with a title that sorts before Zeta, also pointing at beta.
        backend.create("Poster", "title", "Andra", "subtitle", "", "image_id", "a", "isParent", true,
                "children", Arrays.asList(ParseBackend.pointer("Poster", mLeafId)));
        start();
        List<Poster> result = new ArrayList<>();
        SCRClient.getInstance(controller.get()).getPosters((posters, error) -> result.addAll(posters));
        waitFor("posters", () -> !result.isEmpty());

        Poster zeta = result.get(1);
        assertEquals(Arrays.asList("Andra", "Zeta", "Alpha", "beta"), titles(result));
        // Zeta's three pointers yield only Alpha and beta, because the pointer without a row is
        // dropped and the rest are sorted by title.
        assertEquals(Arrays.asList("Alpha", "beta"), titles(zeta.getChildren()));
        // The top-level beta (index 3), Zeta's second child and Andra's only child are one object,
        // so each row becomes a single Poster that both parents share.
        assertSame(result.get(3), zeta.getChildren().get(1));
        assertSame(result.get(3), result.get(0).getChildren().get(0));
    }

    private static List<String> titles(List<Poster> posters) {
        List<String> titles = new ArrayList<>();
        for (Poster poster : posters) {
            titles.add(poster.getTitle());
        }
        return titles;
    }

    @Test
    public void tappingAParentOpensItsChildrenAndALeafOpensItsResults() throws Exception {
        start();
        // Tapping a parent replaces the list with its children instead of opening results.
        row(discoverList(), R.id.title_text, "Zeta").findViewById(R.id.clickView).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha", "beta"), labels(discoverList(), R.id.title_text));
        waitFor("the poster-clicked event", () -> ParseBackend.eventReceived("poster-clicked", "\"title\": \"Zeta\""));

        // A saved filter with 3 adults exists before the leaf is tapped. After the tap, the saved
        // instance is null and the URL carries only beta's product ids 11,12 and sorting aa.
        DatePeopleFilter.getPendingChangesInstance().setAdults(3);
        DatePeopleFilter.savePendingChanges();
        row(discoverList(), R.id.title_text, "beta").findViewById(R.id.clickView).performClick();
        idle();
        assertNull(DatePeopleFilter.getSavedInstance());
        assertEquals(Config.BASE_URL + "result/list?filter=p=11,12&sorting=aa", resultUrl());
        waitFor("the poster-clicked event", () -> ParseBackend.eventReceived("poster-clicked", "\"title\": \"beta\""));
    }
}
