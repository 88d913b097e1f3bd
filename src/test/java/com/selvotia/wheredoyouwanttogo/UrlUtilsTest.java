/*
 * Checks the URLs UrlUtils builds from a Filter and an optional saved DatePeopleFilter. List and
 * map URLs are BASE plus result/list or result/karta, then an optional search part from the
 * dates-and-people filter, an optional filter part from the Filter, and always a sorting part.
 * Details URLs get the search part in place of their own query, and details map URLs swap detaljer
 * for karta.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selvotia.wheredoyouwanttogo.model.AccomodationCategory;
import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Facility;
import com.selvotia.wheredoyouwanttogo.model.Filter;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class UrlUtilsTest extends AppTest {
    private static final String BASE = Config.BASE_URL;

    /**
     * Fills the pending filter with fixed values, saves it and returns the saved instance that the
     * URL builders read.
     */
    private static DatePeopleFilter savedFilter(Date start, int nights) {
        DatePeopleFilter pending = DatePeopleFilter.getPendingChangesInstance();
        pending.setStartDate(start);
        // With 3 nights, the e value is three days after the s value.
        pending.setDays(nights);
        pending.setAdults(1);
        pending.setKidAges(Arrays.asList(7, 2));
        pending.setCategory(new AccomodationCategory("Stugor", 5));
        pending.setFacility(new Facility("Wifi", "wifi"));
        DatePeopleFilter.savePendingChanges();
        return DatePeopleFilter.getSavedInstance();
    }

    @Test
    public void listAndMapUrlsCarryFilterAndSortingWithoutADatePeopleFilter() {
        // Product ids are joined with commas and come before g=3, the two separated by a
        // semicolon; price sorting gives pa.
        Filter products = new Filter.BUILDER().productIds(Arrays.asList("11", "12")).geoId("3").sorting(Filter.SORTING_PRICE).build();
        assertEquals(BASE + "result/list?filter=p=11,12;g=3&sorting=pa", UrlUtils.createListUrl(products, null));
        assertEquals(BASE + "result/karta?filter=p=11,12;g=3&sorting=pa", UrlUtils.createMapUrl(products, null));
        // With no ids and no geo filter the filter part is left out entirely, and distance sorting
        // gives ia.
        Filter none = new Filter.BUILDER().sorting(Filter.SORTING_DISTANCE).build();
        assertEquals(BASE + "result/list?sorting=ia", UrlUtils.createListUrl(none, null));
        assertEquals(BASE + "result/karta?sorting=ia", UrlUtils.createMapUrl(none, null));
    }

    @Test
    public void searchParametersCarryDatesPeopleKidsCategoryAndTheFacilityFilter() throws Exception {
        DatePeopleFilter dates = savedFilter(new SimpleDateFormat("yyyyMMdd").parse("20270630"), 3);
        Filter place = new Filter.BUILDER().geoId("3").build();
        // The category (5) goes into the search part as c=5, while the facility goes into the
        // filter part as a=wifi, after g=3.
        assertEquals(BASE + "result/list?search=s=20270630;e=20270703;p=1;a7c2;c=5&filter=g=3;a=wifi&sorting=aa",
                UrlUtils.createListUrl(place, dates));
        assertEquals(BASE + "result/karta?search=s=20270630;e=20270703;p=1;a7c2;c=5&filter=g=3;a=wifi&sorting=aa",
                UrlUtils.createMapUrl(place, dates));

        // The details URL keeps its path, drops ?ref=list and carries only the search part, with
        // no filter or sorting.
        assertEquals(BASE + "boende/detaljer/9?search=s=20270630;e=20270703;p=1;a7c2;c=5",
                UrlUtils.createDetailsUrl(BASE + "boende/detaljer/9?ref=list", place, dates));
        // Without a saved filter the details URL is returned unchanged.
        assertEquals(BASE + "boende/detaljer/9?ref=list", UrlUtils.createDetailsUrl(BASE + "boende/detaljer/9?ref=list", place, null));

        // With no facility and an empty Filter the filter part disappears, and sorting falls back
        // to aa.
        dates.setFacility(null);
        Filter none = new Filter.BUILDER().build();
        assertEquals(BASE + "result/list?search=s=20270630;e=20270703;p=1;a7c2;c=5&sorting=aa", UrlUtils.createListUrl(none, dates));
        assertEquals(BASE + "result/karta?search=s=20270630;e=20270703;p=1;a7c2;c=5&sorting=aa", UrlUtils.createMapUrl(none, dates));
    }

    @Test
    public void detailsMapUrlReplacesDetaljerWithKarta() {
        assertEquals(BASE + "boende/karta/9?search=p=2", UrlUtils.createDetailsMapUrl(BASE + "boende/detaljer/9?search=p=2"));
        // A URL without detaljer in it gives null rather than an unchanged URL.
        assertNull(UrlUtils.createDetailsMapUrl(BASE + "result/list?sorting=aa"));
    }
}
