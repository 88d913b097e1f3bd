/*
 * Turns the JSON body of a Volley GET response into one flat list of rows for a sectioned list.
 * The rows are a fixed header followed by geo rows from GeoNodes.GeoNodes, then a header row and
 * its accommodations for each category, in sorted category order. Either block is skipped when its
 * array is absent or empty. Any other JSON or charset failure turns the whole response into a
 * ParseError.
 */
package com.selvotia.wheredoyouwanttogo;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.selvotia.wheredoyouwanttogo.model.WhereDoYouWantToGoItem;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereDoYouWantToGoRequest extends JsonRequest<List<WhereDoYouWantToGoItem>>
{
	public WhereDoYouWantToGoRequest(String url, Response.Listener<List<WhereDoYouWantToGoItem>> listener,
									 Response.ErrorListener errorListener)
	{
		// A GET with no request body; on success the listener receives the list built in
		// parseNetworkResponse.
		super(Method.GET, url, null, listener, errorListener);
	}

	@Override
	protected Response<List<WhereDoYouWantToGoItem>> parseNetworkResponse(NetworkResponse response)
	{
		Response parsedResponse;
		try
		{
			// Decodes with the charset named in the response headers, falling back to UTF-8; an
			// unknown charset name throws UnsupportedEncodingException, reported as a ParseError
			// below.
			String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
			JSONObject jsonObject = new JSONObject(jsonString);

			List<WhereDoYouWantToGoItem> items = new ArrayList<WhereDoYouWantToGoItem>();

			JSONArray geoNodesJSONArray = null;
			// A missing outer object or inner array throws here and is swallowed, so
			// accommodations are still parsed and the null array just skips the geo section.
			try
			{
				geoNodesJSONArray = jsonObject.getJSONObject("GeoNodes").getJSONArray("GeoNodes");
			}
			catch (JSONException e)
			{

			}

			if (geoNodesJSONArray != null && geoNodesJSONArray.length() > 0)
			{
				WhereDoYouWantToGoItem geoSectionItem = new WhereDoYouWantToGoItem("Omr\u00e5de/Plats", null, WhereDoYouWantToGoItem.TYPE_SECTION_HEADER);
				items.add(geoSectionItem);

				for (int i = 0; i < geoNodesJSONArray.length(); i++)
				{
					// An element that is not an object throws JSONException, which fails the whole
					// response rather than skipping that element.
					JSONObject geoObject = geoNodesJSONArray.getJSONObject(i);

					String name = geoObject.optString("Name");
					String id = geoObject.optString("Id");

					if (name != null && id != null)
					{
						WhereDoYouWantToGoItem item = new WhereDoYouWantToGoItem(name, id, WhereDoYouWantToGoItem.TYPE_GEO);
						items.add(item);
					}
				}
			}

			JSONArray accomodationsJSONArray = null;
			try
			{
				accomodationsJSONArray = jsonObject.getJSONArray("Accommodations");
			}
			catch (JSONException e)
			{

			}

			if (accomodationsJSONArray != null && accomodationsJSONArray.length() > 0)
			{
				// Groups accommodations by Category, keeping response order within each group.
				Map<String, List<WhereDoYouWantToGoItem>> mapOfAccomodations = new HashMap<String, List<WhereDoYouWantToGoItem>>();

				for (int i = 0; i < accomodationsJSONArray.length(); i++)
				{
					JSONObject accomodationObject = accomodationsJSONArray.getJSONObject(i);

					String category = accomodationObject.optString("Category");

					String name = accomodationObject.optString("Name");
					String id = accomodationObject.optString("Id");

					if (category != null && name != null && id != null)
					{
						List<WhereDoYouWantToGoItem> accomodationList = mapOfAccomodations.get(category);
						if (accomodationList == null)
						{
							accomodationList = new ArrayList<WhereDoYouWantToGoItem>();
							mapOfAccomodations.put(category, accomodationList);
						}

						WhereDoYouWantToGoItem item = new WhereDoYouWantToGoItem(name, id, WhereDoYouWantToGoItem.TYPE_ACCOMMODATION);
						accomodationList.add(item);
					}
				}

				// HashMap key order is unspecified, so categories are sorted in natural String
				// order to give a stable layout; categories B then A in the response come out as
				// header A, A's items, header B, B's items.
				List<String> types = new ArrayList<String>(mapOfAccomodations.keySet());

				Collections.sort(types);

				for (String type : types)
				{
					WhereDoYouWantToGoItem accomodationSectionItem = new WhereDoYouWantToGoItem(type, null, WhereDoYouWantToGoItem.TYPE_SECTION_HEADER);
					items.add(accomodationSectionItem);
					items.addAll(mapOfAccomodations.get(type));
				}
			}

			// Cache entry built from the response headers so Volley can cache the parsed list.
			parsedResponse = Response.success(items, HttpHeaderParser.parseCacheHeaders(response));
		}
		catch (UnsupportedEncodingException e)
		{
			parsedResponse = Response.error(new ParseError(e));
		}
		catch (JSONException je)
		{
			parsedResponse = Response.error(new ParseError(je));
		}
		return parsedResponse;
	}
}
