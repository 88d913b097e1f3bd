package com.selvotia.wheredoyouwanttogo;

import android.location.Location;
import android.text.TextUtils;

import com.selvotia.wheredoyouwanttogo.model.AccomodationCategory;
import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Facility;
import com.selvotia.wheredoyouwanttogo.model.Filter;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Collection of functions for producing a browse URL from app data.
 */
public class UrlUtils {

    /**
     * Ends with "/" so the builders append "result/..." directly. The path segments "sv/sv-se" fix
     * language and country.
     */
    private static final String WEB_VIEW_BASE_URL = Config.BASE_URL;

    /**
     * Creates a URL for the required list result page. The URL is built from the components:
     * {host}/{id}/{language code}/{country code}/mobile/result/
     * @param filter the travel destination filter to apply to the results
     * @return URL for the list result page for the specified filter.
     */
    public static String createListUrl(Filter filter, DatePeopleFilter datePeopleFilter) {

        // Search parameters take precedence. The filter is sent, with or without search, only when
        // it is non-null. Sorting is always sent, so filter.getSorting() must not be null.
        String searchParameters = createSearchParameters(datePeopleFilter);
        String filterParameters = createFilterParameters(filter, datePeopleFilter);

        String sortingParameters = createSortingParameters(filter);
        String url;
        if(searchParameters != null) {
            url = String.format("%sresult/list?search=%s%s&sorting=%s", WEB_VIEW_BASE_URL, searchParameters,
                    filterParameters != null ? "&filter=" + filterParameters : "", sortingParameters);
        } else if(filterParameters != null) {
            url = String.format("%sresult/list?filter=%s&sorting=%s", WEB_VIEW_BASE_URL, filterParameters, sortingParameters);
        }  else {
            url = String.format("%sresult/list?sorting=%s", WEB_VIEW_BASE_URL, sortingParameters);
        }
        return url;
    }

    /**
     * Creates a URL for the required map result page. The URL is built from the components:
     * {host}/{id}/{language code}/{country code}/mobile/result/
     * @param filter the travel destination filter to apply to the results
     * @return URL for the map result page for the specified filter.
     */
    public static String createMapUrl(Filter filter, DatePeopleFilter datePeopleFilter) {

        String searchParameters = createSearchParameters(datePeopleFilter);
        String filterParameters = createFilterParameters(filter, datePeopleFilter);

        String sortingParameters = createSortingParameters(filter);

        String url;
        if(searchParameters != null) {
            url = String.format("%sresult/karta?search=%s%s&sorting=%s", WEB_VIEW_BASE_URL, searchParameters,
                    filterParameters != null ? "&filter=" + filterParameters : "", sortingParameters);
        } else if(filterParameters != null) {
            url = String.format("%sresult/karta?filter=%s&sorting=%s", WEB_VIEW_BASE_URL, filterParameters, sortingParameters);
        } else {
            url = String.format("%sresult/karta?sorting=%s", WEB_VIEW_BASE_URL, sortingParameters);
        }
        return url;
    }

    /**
     * Creates a URL for a details page by replacing the query of a base URL with the search parameters
     * of the specified date & people filter.
     * @param filter the travel destination filter to apply to the details page.
     * @return URL for the details page, or the base URL unchanged if there is no date & people filter.
     */
    public static String createDetailsUrl(final String baseURLString, Filter filter, DatePeopleFilter datePeopleFilter) {
        String url;
        if (datePeopleFilter != null) {
            // replace the query of the base URL with the search parameters.
            String[] baseUrlSegments = TextUtils.split(baseURLString, "\\?");
            // A non-null date & people filter always yields a non-null value here, because adults
            // are always added.
            String searchParameters = createSearchParameters(datePeopleFilter);
            url = String.format("%s?search=%s", baseUrlSegments[0], searchParameters);
        } else {
            // Just use the base URL without any modifications.
            url = baseURLString;
        }
        return url;
    }

    /**
     * Creates a URL for a details page map by replacing "/detaljer" with "/karta".
     * @param detailsUrl a URL for a details page as created by createDetailsUrl().
     * @return URL for the product details page map, or null if detailsUrl does not contain "/detaljer".
     */
    public static String createDetailsMapUrl(final String detailsUrl) {
        // String.replace changes every occurrence of "/detaljer", not just the first.
        String url = detailsUrl.contains("/detaljer") ? detailsUrl.replace("/detaljer", "/karta") : null;
        return url;
    }

    /**
     * @return A DateFormat instance to use for all Date to String and String to Date conversions when working with URLs
     *         and URL query parameters.
     */
    private static DateFormat getDateFormat() {
        // A new instance is made on each call because SimpleDateFormat is not thread-safe. It
        // produces eight digits: year, month, day; Locale.US keeps them ASCII digits on every device.
        return new SimpleDateFormat("yyyyMMdd", Locale.US);
    }

    /**
     * Creates a URL query search parameter describing the specified date & people filter.
     * @param datePeopleFilter a date & people filter as entered by the user
     * @return URL query parameter encoding of the specified date & people filter.
     */
    private static String createSearchParameters(DatePeopleFilter datePeopleFilter) {
        String searchParameters = null;
        if (datePeopleFilter != null) {
            List<String> searchSegments = new ArrayList<>();
            if (datePeopleFilter.getStartDate() != null) {
                String startDateString = getDateFormat().format(datePeopleFilter.getStartDate());
                searchSegments.add(String.format("s=%s", startDateString));
            }
            if (datePeopleFilter.getEndDate() != null) {
                String endDateString = getDateFormat().format(datePeopleFilter.getEndDate());
                searchSegments.add(String.format("e=%s", endDateString));
            }
            // For example, 2 adults, kids aged 7 and 2, and category 5 join to "p=2;a7c2;c=5".
            searchSegments.add(String.format("p=%d", datePeopleFilter.getAdults()));
            if (datePeopleFilter.getKidAges().size() > 0) {
                // create string of the form "a7c2" for two kids of ages 7 and 2 respectively
                String kidString = TextUtils.join("c", datePeopleFilter.getKidAges());
                searchSegments.add(String.format("a%s", kidString));
            }
            AccomodationCategory category = datePeopleFilter.getCategory();
            if (category != null && category.getIdentifier() != null) {
                searchSegments.add(String.format("c=%d", category.getIdentifier().intValue()));
            }

            if (searchSegments.size() > 0) {
                searchParameters = TextUtils.join(";", searchSegments);
            }
        }
        return searchParameters;
    }

    /**
     * Creates a URL query filter parameter describing the specified travel destination filter.
     * @param filter a travel destination filter as entered by the user
     * @return URL query parameter encoding of the specified travel destination filter.
     */
    private static String createFilterParameters(Filter filter, DatePeopleFilter datePeopleFilter) {
        List<String> filterSegments = new ArrayList<>();
        List<String> productIds = filter.getProductIds();
        if (productIds != null && productIds.size() > 0) {
            String productIdsString = TextUtils.join(",", productIds);
            filterSegments.add(String.format("p=%s", productIdsString));
        }
        String geoId = filter.getGeoId();
        if (geoId != null) {
            filterSegments.add(String.format("g=%s", geoId));
        }
        Location location = filter.getLocation();
        if (location != null) {
            // Locale.US keeps a period as the decimal separator on every device. The default
            // instance rounds to three fraction digits, for example 59.32932 becomes "59.329".
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            String locationString = String.format("%s|%s", format.format(location.getLatitude()), format.format(location.getLongitude()));
            // For example, "pos=59.329|18.069".
            filterSegments.add(String.format("pos=%s", locationString));
        }
        if(datePeopleFilter != null){
            Facility facility = datePeopleFilter.getFacility();
            if(facility != null && facility.getIdentifier() != null) {
                filterSegments.add(String.format("a=%s", facility.getIdentifier()));
            }
        }
        // Returns null when empty so callers can leave out filter=.
        return filterSegments.size() > 0 ? TextUtils.join(";", filterSegments) : null;
    }

    /**
     * Creates a URL query sorting parameter describing the specified travel destination sorting criteria.
     * @param filter a travel destination filter as entered by the user
     * @return URL query parameter encoding of the specified travel destination filter.
     */
    private static String createSortingParameters(Filter filter) {
        String sortingParameters;
        // Distance sorting with a location appends the coordinates straight after the code, for
        // example "ia59.329|18.069". Without a location it is just "ia".
        if (filter.getSorting().equals(Filter.SORTING_DISTANCE) && filter.getLocation() != null) {
            NumberFormat format = NumberFormat.getInstance(Locale.US);
            sortingParameters = String.format("%s%s|%s", filter.getSorting(), format.format(filter.getLocation().getLatitude()), format.format(filter.getLocation().getLongitude()));
        } else {
            sortingParameters = filter.getSorting();
        }
        return sortingParameters;
    }
}
