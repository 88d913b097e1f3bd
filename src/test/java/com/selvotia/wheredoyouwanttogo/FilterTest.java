/*
 * Drives the date & people filter screen that the result-list button opens: the stepper rows for
 * nights, adults and kids, the check-in row's inline date picker, the kid age picker, and the
 * search button. Rows are found by their Swedish label or value text through AppTest.row. The
 * tests assert on the pending and saved DatePeopleFilter, the loaded result URL, the filter
 * button's summary and the analytics log.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

import org.junit.Test;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FilterTest extends AppTest {

    /**
     * Callers name a row by its current value text, because each click changes that text; for
     * example, after "2 vuxna" and a minus click, the row reads "1 vuxen".
     */
    private void step(String value, int button) {
        row(filterRows(), R.id.valueTextView, value).findViewById(button).performClick();
    }

    private List<String> values() {
        return labels(filterRows(), R.id.valueTextView);
    }

    private void tapRow(String label) {
        row(filterRows(), R.id.labelTextView, label).findViewById(R.id.clickView).performClick();
        idle();
    }

    /**
     * Midnight of the local day, n days from today. The time of day is dropped so the result can
     * equal the filter's dates; for example, day(0) at 15:30 gives today at 00:00.
     */
    private static Date day(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, daysFromToday);
        return new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)).getTime();
    }

    /** Turns the check-in row's date picker to the day, as its spinners do. */
    private void pickDay(Date date) {
        DatePicker picker = null;
        // The picker exists only while the check-in row is open, so callers tap that row first.
        for (int i = 0; picker == null; i++) {
            picker = (DatePicker) filterRows().getChildAt(i).findViewById(R.id.datePicker);
        }
        // The minimum date is today within one second, so earlier days cannot be picked.
        assertEquals(day(0).getTime(), picker.getMinDate(), 1000);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // updateDate notifies the picker's listener like a spinner turn would, and idle lets the
        // list rebind with the new date.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        idle();
    }

    @Test
    public void steppersKeepTheirBoundsAndEachKidGetsAnAgeRow() {
        openFilter(null);
        assertTrue(labels(filterRows(), R.id.labelTextView).containsAll(Arrays.asList("Incheckning", "Boendeform", "Faciliteter")));
        // Nights start at 1: the minus click leaves "1 natt" in place, and plus gives 2. Adults
        // start at 2 and go down to 1, and a second minus still finds "1 vuxen", which shows the
        // lower bound.
        step("1 natt", R.id.minusButton);
        step("1 natt", R.id.plusButton);
        step("2 vuxna", R.id.minusButton);
        step("1 vuxen", R.id.minusButton);
        // Nine plus clicks from 1 adult: the last click, at 9, leaves 9. Likewise, seven kid
        // clicks from 0 stop at 6. Both caps are shown by the next asserted values.
        for (int adults = 1; adults <= 9; adults++) {
            step(adults + (adults > 1 ? " vuxna" : " vuxen"), R.id.plusButton);
        }
        for (int kids = 0; kids <= 6; kids++) {
            step(kids + " barn", R.id.plusButton);
        }
        List<String> values = values();
        assertTrue(values.containsAll(Arrays.asList("2 nätter", "9 vuxna", "6 barn")));
        // Each kid gets an age row starting at "0 år", and removing a kid removes one row.
        assertEquals(6, Collections.frequency(values, "0 år"));
        step("6 barn", R.id.minusButton);
        assertEquals(5, Collections.frequency(values(), "0 år"));
        assertEquals(Arrays.asList(0, 0, 0, 0, 0), DatePeopleFilter.getPendingChangesInstance().getKidAges());
        // Steppers change only the pending copy; nothing is saved without Search.
        assertNull(DatePeopleFilter.getSavedInstance());
    }

    @Test
    public void checkInRowTogglesADatePickerWhosePickMovesTheStayAndKeepsTheNights() {
        openFilter(null);
        // With 2 nights, picking day 10 moves the start to day 10 and the end to day 12, so the
        // stay length is kept.
        step("1 natt", R.id.plusButton);
        tapRow("Incheckning");
        pickDay(day(10));
        assertTrue(values().contains(DateFormat.getDateInstance(DateFormat.FULL).format(day(10))));
        DatePeopleFilter pending = DatePeopleFilter.getPendingChangesInstance();
        assertEquals(day(10), pending.getStartDate());
        assertEquals(day(12), pending.getEndDate());
        // Tapping check-in again closes the picker, and every date picker view leaves the list.
        tapRow("Incheckning");
        assertTrue(values().contains("2 nätter"));
        for (int i = 0; i < filterRows().getChildCount(); i++) {
            assertNull(filterRows().getChildAt(i).findViewById(R.id.datePicker));
        }
    }

    @Test
    public void searchSavesStoresAndSendsTheChangesAndBackDiscardsThem() {
        // Opened from a details page, the filter has no accommodation-type row.
        openFilter(Config.BASE_URL + "boende/detaljer/2002");
        assertFalse(labels(filterRows(), R.id.labelTextView).contains("Boendeform"));
        step("2 vuxna", R.id.plusButton);
        // Back discards the pending change to 3 adults, so nothing is saved and the next opening
        // shows 2 again.
        controller.get().onBackPressed();
        idle();
        assertNull(DatePeopleFilter.getSavedInstance());

        openFilter(null);
        assertTrue(values().contains("2 vuxna"));
        // 3 adults, 1 kid and a check-in on day 3 with the unchanged 1 night, so the URL's stay
        // runs from day 3 to day 4.
        step("2 vuxna", R.id.plusButton);
        step("0 barn", R.id.plusButton);
        tapRow("Incheckning");
        pickDay(day(3));
        shown(DatePeopleFilterFragment.class).getView().findViewById(R.id.search_button).performClick();
        idle();

        assertEquals(3, DatePeopleFilter.getSavedInstance().getAdults());
        assertEquals(day(3), DatePeopleFilter.getSavedInstance().getStartDate());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        assertTrue(resultUrl(), resultUrl().contains("search=s=" + format.format(day(3)) + ";e=" + format.format(day(4)) + ";"));
        String summary = ((Button) controller.get().findViewById(R.id.datePeopleFilterButton)).getText().toString();
        assertTrue(summary, summary.endsWith(", 3 vuxna, 1 barn"));
        waitFor("the search-filter event", () -> ParseBackend.eventReceived("search-filter", "\"adults\": \"3\""));

        // Destroys the activity and clears the in-memory filter, so the values restored below must
        // come from what Search stored.
        controller.pause().stop().destroy();
        DatePeopleFilter.clear();
        // A null controller makes openFilter start a fresh activity.
        controller = null;
        openFilter(null);
        DatePeopleFilter restored = DatePeopleFilter.getPendingChangesInstance();
        assertEquals(day(3), restored.getStartDate());
        assertEquals(3, restored.getAdults());
        assertEquals(Arrays.asList(0), restored.getKidAges());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1500dp")
    public void kidAgePickerChecksTheCurrentAgeAndSetsThePick() {
        openFilter(null);
        step("0 barn", R.id.plusButton);
        tapRow("Incheckning");
        // Adding one kid creates the age row labelled with kid number 1.
        tapRow("Ålder på barn 1");
        RecyclerView ages = (RecyclerView) shown(KidAgePickerFragment.class).getView();
        List<String> labels = labels(ages, R.id.titleTextView);
        // Ages 0 to 17 give 18 rows, and only the current age, 0, is checked.
        assertEquals(18, labels.size());
        assertEquals("17 år", labels.get(17));
        for (int age = 0; age < 18; age++) {
            assertEquals(age == 0, ages.getChildAt(age).findViewById(R.id.checkmark).getVisibility() == View.VISIBLE);
        }
        // Picking "5 år" returns to the filter, shows 5 in the kid's row and sets the pending ages
        // to [5].
        row(ages, R.id.titleTextView, "5 år").findViewById(R.id.clickView).performClick();
        idle();
        assertTrue(values().contains("5 år"));
        assertEquals(Arrays.asList(5), DatePeopleFilter.getPendingChangesInstance().getKidAges());
    }
}
