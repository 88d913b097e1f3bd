/*
 * Checks the model classes on their own: DatePeopleFilter's date arithmetic and its pending copy
 * kept apart from the saved one, and Filter and a Poster tree surviving a Parcel round trip.
 * Extending AppTest means the static filter state is cleared after each test.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Filter;
import com.selvotia.wheredoyouwanttogo.model.Poster;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.TimeZone;

public class ModelTest extends AppTest {

    @Test
    public void datePeopleFilterKeepsTheNightsAcrossANewStartAndThePendingCopyApartUntilSaved() throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
        DatePeopleFilter pending = DatePeopleFilter.getPendingChangesInstance();
        // Nights set first, then a start at 15:30: the start is cut to midnight and the end
        // becomes three days later, 20270804 00:00.
        pending.setDays(3);
        pending.setStartDate(format.parse("20270801 15:30"));
        assertEquals(format.parse("20270801 00:00"), pending.getStartDate());
        assertEquals(format.parse("20270804 00:00"), pending.getEndDate());
        assertEquals(3, pending.getDays());
        assertNull(DatePeopleFilter.getSavedInstance());

        // After a save, the pending instance is a separate object. Its adults and kid ages do not
        // reach the saved one, which keeps the default 2 adults until the next save.
        DatePeopleFilter.savePendingChanges();
        DatePeopleFilter saved = DatePeopleFilter.getSavedInstance();
        DatePeopleFilter copy = DatePeopleFilter.getPendingChangesInstance();
        assertNotSame(saved, copy);
        copy.getKidAges().add(4);
        copy.setAdults(5);
        assertEquals(Collections.emptyList(), saved.getKidAges());
        assertEquals(2, saved.getAdults());
        assertSame(copy, DatePeopleFilter.getPendingChangesInstance());
        DatePeopleFilter.savePendingChanges();
        // The same saved reference now has ages [4], so saving updates the existing saved
        // instance.
        assertEquals(Arrays.asList(4), saved.getKidAges());
        assertEquals(3, saved.getDays());
    }

    @Test
    public void datePeopleFilterCountsCalendarDaysAcrossDaylightSavingChanges() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // In this zone, 28 March 2027 is a 23-hour day and 31 October 2027 is a 25-hour day.
        // Dividing milliseconds by 24 hours would give 0 nights for the first, so the nights must
        // be counted in calendar days.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Stockholm"));
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd HH:mm");
            DatePeopleFilter pending = DatePeopleFilter.getPendingChangesInstance();
            pending.setDays(1);
            pending.setStartDate(format.parse("20270328 12:00"));
            assertEquals(format.parse("20270329 00:00"), pending.getEndDate());
            assertEquals(1, pending.getDays());
            pending.setStartDate(format.parse("20271031 12:00"));
            assertEquals(format.parse("20271101 00:00"), pending.getEndDate());
            pending.setStartDate(format.parse("20271030 12:00"));
            // The 2-night stay from 30 October crosses the 25-hour day, which is 49 hours, yet it
            // still ends at midnight on 1 November and counts 2.
            pending.setDays(2);
            assertEquals(format.parse("20271101 00:00"), pending.getEndDate());
            assertEquals(2, pending.getDays());
        } finally {
            // Restores the default zone so later tests run in their usual zone.
            TimeZone.setDefault(zone);
        }
    }

    /**
     * Writes the value, rewinds to position 0 so the creator reads from the start, and recycles
     * the parcel once the copy is built.
     */
    private static <T extends Parcelable> T throughParcel(T value, Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T copy = creator.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    @Test
    public void filterAndPosterTreeSurviveAParcel() {
        Location location = new Location("passive");
        location.setLatitude(59.3);
        location.setLongitude(18.1);
        Filter filter = throughParcel(new Filter.BUILDER().geoId("3").productIds(Arrays.asList("1", "2"))
                .location(location).sorting(Filter.SORTING_RATING).build(), Filter.CREATOR);
        assertEquals("3", filter.getGeoId());
        assertEquals(Arrays.asList("1", "2"), filter.getProductIds());
        assertEquals(18.1, filter.getLocation().getLongitude(), 0);
        assertEquals("rd", filter.getSorting());

        Poster leaf = new Poster("Alpha", "Fjäll", "http://img/a", Arrays.asList("7"), Collections.emptyList(), false);
        // The child is written inside its parent, so the round trip must rebuild the nested Poster
        // with every field.
        Poster poster = throughParcel(new Poster("Zeta", "Kust", "http://img/z", Collections.emptyList(),
                Arrays.asList(leaf), true), Poster.CREATOR);
        assertEquals("Kust", poster.getSubtitle());
        assertTrue(poster.isParent());
        Poster child = poster.getChildren().get(0);
        assertEquals(Arrays.asList("Alpha", "Fjäll", "http://img/a", Arrays.asList("7"), false),
                Arrays.asList(child.getTitle(), child.getSubtitle(), child.getImageURL(), child.getProductIds(), child.isParent()));
    }
}
