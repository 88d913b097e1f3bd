/*
 * Tests the filter screen's category and facility pickers against a ParseBackend whose rows each
 * test creates itself. A test opens the filter list, taps a filter row to open its picker, reads
 * the picker's titles and which rows show a checkmark, then taps a row. It then checks both the
 * filter row's value text and the pending DatePeopleFilter. The last test makes the backend refuse
 * both find queries and expects a logged ParseException and a picker with no adapter. Rows are
 * found by their label text, so labels must be unique within a list.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.parse.ParseException;
import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PickerTest extends AppTest {
    private final ParseBackend backend = new ParseBackend();

    @After
    public void removeRows() throws Exception {
        // The @After hook runs after each test, passed or failed, so rows made for one test do not
        // show up in the next test's picker lists.
        backend.removeRows();
    }

    /** Taps the filter row and waits for the picker's rows from the backend. */
    private RecyclerView openPicker(RecyclerView filter, String row) {
        row(filter, R.id.labelTextView, row).findViewById(R.id.clickView).performClick();
        idle();
        // The shown fragment's root view is taken to be the picker list itself.
        RecyclerView picker = (RecyclerView) ((Fragment) shown(Object.class)).getView();
        // The condition is a non-null adapter, so the caller gets the picker only after its rows
        // are set.
        waitFor(row, () -> picker.getAdapter() != null);
        return picker;
    }

    private static int errorsLogged() {
        // The count covers every ParseException logged under "TAG" so far in the test, so callers
        // compare it with a count taken earlier rather than with zero.
        return (int) ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.throwable instanceof ParseException).count();
    }

    private static List<String> checked(RecyclerView picker) {
        List<String> checked = new ArrayList<>();
        List<String> labels = labels(picker, R.id.titleTextView);
        for (int i = 0; i < labels.size(); i++) {
            // Pairs the i-th label with the i-th child view, so this relies on labels listing the
            // attached children in the same order.
            if (picker.getChildAt(i).findViewById(R.id.checkmark).getVisibility() == View.VISIBLE) {
                checked.add(labels.get(i));
            }
        }
        return checked;
    }

    private static String value(RecyclerView filter, String row) {
        return ((TextView) row(filter, R.id.labelTextView, row).findViewById(R.id.valueTextView)).getText().toString();
    }

    private static void tap(RecyclerView picker, String row) {
        row(picker, R.id.titleTextView, row).findViewById(R.id.clickView).performClick();
        idle();
    }

    @Test
    public void categoryPickerListsAllThenTheBackendsCategoriesAndSetsThePick() throws Exception {
        backend.use("AccomodationCategory");
        // The categories are created in neither title nor identifier order, yet the picker is
        // expected to list them as Camping, Stugor, Vandrarhem after the Alla row.
        backend.create("AccomodationCategory", "title", "Stugor", "identifier", 2);
        backend.create("AccomodationCategory", "title", "Camping", "identifier", 1);
        backend.create("AccomodationCategory", "title", "Vandrarhem", "identifier", 3);
        RecyclerView filter = openFilter(null);
        assertEquals("Alla", value(filter, "Boendeform"));

        RecyclerView picker = openPicker(filter, "Boendeform");
        assertEquals(Arrays.asList("Alla", "Camping", "Stugor", "Vandrarhem"), labels(picker, R.id.titleTextView));
        assertEquals(Arrays.asList("Alla"), checked(picker));
        tap(picker, "Stugor");

        filter = filterRows();
        assertEquals("Stugor", value(filter, "Boendeform"));
        // Stugor was created with identifier 2, so the tap must store the backend row's identifier
        // and not the list position.
        assertEquals(2, DatePeopleFilter.getPendingChangesInstance().getCategory().getIdentifier().intValue());
        // Reopening the picker shows the checkmark moved from Alla to the picked category.
        assertEquals(Arrays.asList("Stugor"), checked(openPicker(filter, "Boendeform")));
    }

    @Test
    public void facilityPickerSelectsATappedFacilityAndClearsTheSelectedOne() throws Exception {
        backend.use("Facility");
        // Facility identifiers are strings, while category identifiers are integers.
        backend.create("Facility", "title", "Wifi", "identifier", "wifi");
        backend.create("Facility", "title", "Badplats", "identifier", "bath");
        RecyclerView filter = openFilter(null);
        assertEquals("Ingen vald", value(filter, "Faciliteter"));

        RecyclerView picker = openPicker(filter, "Faciliteter");
        assertEquals(Arrays.asList("Badplats", "Wifi"), labels(picker, R.id.titleTextView));
        // Unlike the category picker, nothing is checked at first and no Alla row is listed.
        assertTrue(checked(picker).isEmpty());
        tap(picker, "Wifi");
        filter = filterRows();
        assertEquals("Wifi", value(filter, "Faciliteter"));

        picker = openPicker(filter, "Faciliteter");
        assertEquals(Arrays.asList("Wifi"), checked(picker));
        // Tapping the checked facility a second time clears the choice, so the pending facility
        // becomes null and the row shows its empty text again.
        tap(picker, "Wifi");
        assertNull(DatePeopleFilter.getPendingChangesInstance().getFacility());
        filter = filterRows();
        assertEquals("Ingen vald", value(filter, "Faciliteter"));
    }

    @Test
    public void pickersListNothingAndLogTheErrorWhenTheBackendRefusesTheQuery() throws Exception {
        backend.use("AccomodationCategory").use("Facility");
        backend.refuseFind("AccomodationCategory");
        backend.refuseFind("Facility");
        RecyclerView filter = openFilter(null);
        for (String row : Arrays.asList("Boendeform", "Faciliteter")) {
            // A fresh count is taken for each row so that only the error from this row's picker
            // satisfies the wait.
            int logged = errorsLogged();
            // The row is tapped directly, because openPicker would wait for an adapter that is
            // never set here.
            row(filter, R.id.labelTextView, row).findViewById(R.id.clickView).performClick();
            idle();
            waitFor("the error for " + row, () -> errorsLogged() > logged);
            assertNull(((RecyclerView) ((Fragment) shown(Object.class)).getView()).getAdapter());
            // Going back returns to the filter list, and its rows are looked up again before the
            // next round.
            controller.get().onBackPressed();
            idle();
            filter = filterRows();
        }
    }
}
