/*
 * Feeds JSON bodies to WhereDoYouWantToGoRequest.parseNetworkResponse and flattens each resulting
 * item to "type:name:id" so the order and grouping can be compared as strings. Rows of type 0 with
 * a null id name a section or a category and come before the items they group.
 */
package com.selvotia.wheredoyouwanttogo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.selvotia.wheredoyouwanttogo.model.WhereDoYouWantToGoItem;

import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereDoYouWantToGoRequestTest extends AppTest {

    private static Response<List<WhereDoYouWantToGoItem>> parse(String json) {
        return new WhereDoYouWantToGoRequest("http://localhost/", null, null)
                .parseNetworkResponse(new NetworkResponse(json.getBytes(StandardCharsets.UTF_8)));
    }

    private static List<String> rows(Response<List<WhereDoYouWantToGoItem>> response) {
        List<String> rows = new ArrayList<>();
        for (WhereDoYouWantToGoItem item : response.result) {
            rows.add(item.getType() + ":" + item.getName() + ":" + item.getId());
        }
        return rows;
    }

    @Test
    public void placesComeFirstThenAccommodationsUnderSortedCategoriesInResponseOrder() {
        // Camping is listed before Hotell although Hotell comes first in the response, while
        // within Camping Ö stays before A, in response order.
        assertEquals(Arrays.asList("0:Område/Plats:null", "1:Åre:5", "0:Camping:null", "2:Ö:3", "2:A:1", "0:Hotell:null", "2:B:2"),
                rows(parse("{\"GeoNodes\":{\"GeoNodes\":[{\"Name\":\"Åre\",\"Id\":\"5\"}]},\"Accommodations\":["
                        + "{\"Category\":\"Hotell\",\"Name\":\"B\",\"Id\":\"2\"},{\"Category\":\"Camping\",\"Name\":\"Ö\",\"Id\":\"3\"},"
                        + "{\"Category\":\"Camping\",\"Name\":\"A\",\"Id\":\"1\"}]}")));
    }

    @Test
    public void missingSectionsAreLeftOut() {
        assertEquals(Arrays.asList("0:Hotell:null", "2:B:2"),
                rows(parse("{\"Accommodations\":[{\"Category\":\"Hotell\",\"Name\":\"B\",\"Id\":\"2\"}]}")));
        assertEquals(Arrays.asList("0:Område/Plats:null", "1:Åre:5"),
                rows(parse("{\"GeoNodes\":{\"GeoNodes\":[{\"Name\":\"Åre\",\"Id\":\"5\"}]}}")));
        // A GeoNodes array that is empty and not nested gives no rows, not even a header.
        assertEquals(Arrays.asList(), rows(parse("{\"GeoNodes\":[]}")));
    }

    @Test
    public void aMalformedElementOrBodyFailsTheResponse() {
        // One element that is not an object fails the whole response with a ParseError instead of
        // being skipped.
        Response<List<WhereDoYouWantToGoItem>> response = parse("{\"Accommodations\":[{\"Category\":\"Hotell\",\"Name\":\"B\",\"Id\":\"2\"}, 4]}");
        assertFalse(response.isSuccess());
        assertEquals(ParseError.class, response.error.getClass());
        assertFalse(parse("<html>").isSuccess());
    }
}
