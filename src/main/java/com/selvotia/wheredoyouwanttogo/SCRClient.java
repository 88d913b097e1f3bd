/*
 * Single shared client for the app's data. Parse queries load posters, accommodation categories
 * and facilities, and a Volley request runs the free-text search. A Volley ImageLoader with a
 * small in-memory cache serves images. Each fetch returns a CancellationToken at once and later
 * reports to a Listener on the UI thread as a data/error pair. Poster image URLs come from
 * Cloudinary at a width fixed from the screen width when the client is built.
 */
package com.selvotia.wheredoyouwanttogo;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import bolts.Continuation;
import bolts.Task;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.cloudinary.Cloudinary;
import com.cloudinary.Transformation;
import com.selvotia.wheredoyouwanttogo.model.AccomodationCategory;
import com.selvotia.wheredoyouwanttogo.model.Facility;
import com.selvotia.wheredoyouwanttogo.model.Poster;
import com.selvotia.wheredoyouwanttogo.model.WhereDoYouWantToGoItem;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SCRClient {
    private final Context mContext;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;
    private final Cloudinary mCloudinary;
    private final Transformation mTransform;

    /**
     * Created lazily by getInstance and kept from then on; it holds only the application context,
     * so no activity is retained.
     */
    private static SCRClient sInstance;

    /**
     * Only the first caller's context is used, and only for its application context; later calls
     * ignore their argument and return the same instance.
     */
    public static SCRClient getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new SCRClient(context);
        }
        return sInstance;
    }

    private SCRClient(Context context) {
        mContext = context.getApplicationContext();
        // The field is still null here, so getRequestQueue creates the queue.
        mRequestQueue = getRequestQueue();
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            // LruCache counts entries by default, so this keeps up to 20 bitmaps whatever their
            // size, evicting the least recently used.
            private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(20);

            @Override
            public Bitmap getBitmap(String url) {
                return cache.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                cache.put(url, bitmap);
            }
        });

        // Configured from a string resource; used only by createPoster to build image URLs.
        mCloudinary = new Cloudinary(mContext.getString(R.string.cloudinary_url));
        // Screens wider than 860 px ask for 1080-wide images and the rest for 640; a 720 px wide
        // screen, for example, gets 640. This is decided once, at construction.
        if (mContext.getResources().getDisplayMetrics().widthPixels > 860) {
            mTransform = new Transformation().width(1080);
        }
        else {
            mTransform = new Transformation().width(640);
        }
    }

    /**
     * Lazily creates the Volley queue from the application context; the constructor also calls it
     * to set the field.
     */
    public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(mContext.getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Builds Config.BASE_URL plus the segment, then a query string with each key and value
     * URL-encoded as UTF-8 and followed by '&'. For example, {q: "a b"} yields BASE_URL + segment
     * + "?q=a+b&". Parameters follow the map's iteration order, and an empty map adds no '?'.
     */
    private String encodeUrl(String urlSegment, Map<String, String> params) {
        String paramsEncoding = "utf-8";
        StringBuilder encodedUrl = new StringBuilder(Config.BASE_URL).append(urlSegment);
        if (params.size() > 0) {
            encodedUrl.append("?");
        }
        try {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                encodedUrl.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
                encodedUrl.append('=');
                encodedUrl.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
                encodedUrl.append('&');
            }
            return encodedUrl.toString();
        } catch (UnsupportedEncodingException uee) {
            // Java requires every platform to support UTF-8, so this path is not reached in
            // practice.
            throw new RuntimeException("Encoding not supported: " + paramsEncoding, uee);
        }
    }

    /**
     * Loads up to 1000 Poster rows and links them into parent/child trees through their children
     * pointers. It returns every poster, children included as entries of their own, sorted parents
     * first and then by title ignoring case. The returned token cancels the query.
     */
    public CancellationToken getPosters(final Listener<List<Poster>> listener) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Poster");
        // The server-side order decides which rows fit within the limit; the result is sorted
        // again locally after mapping.
        query.orderByDescending("isParent");
        query.addAscendingOrder("title");
        query.setLimit(1000);
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, List<Poster>>() {
            @Override
            public List<Poster> then(Task<List<ParseObject>> task) throws Exception {
                // Indexes the fetched rows by id so that child pointers are resolved only against
                // this result set.
                Map<String, ParseObject> objectMap = new HashMap<String, ParseObject>(task.getResult().size());
                for (ParseObject object : task.getResult()) {
                    objectMap.put(object.getObjectId(), object);
                }

                List<Poster> posters = new ArrayList<Poster>(task.getResult().size());
                // Shared memo, so a poster reached both as a child and at top level is built once
                // and the same object is reused.
                Map<String, Poster> posterMap = new HashMap<String, Poster>();
                for (ParseObject object : task.getResult()) {
                    Poster poster = createPoster(object.getObjectId(), objectMap, posterMap);
                    if (poster != null) {
                        posters.add(poster);
                    }
                }
                Collections.sort(posters, new Comparator<Poster>() {
                    @Override
                    public int compare(Poster lhs, Poster rhs) {
                        // Parents sort before non-parents, and titles break ties ignoring case.
                        // For example, parent "Zeta" with children "alpha" and "Beta" sorts as
                        // Zeta, alpha, Beta.
                        return lhs.isParent() && !rhs.isParent() ? -1 :
                                !lhs.isParent() && rhs.isParent() ? 1 :
                                        lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                    }
                });
                return posters;
            }
        }).continueWith(new Continuation<List<Poster>, Void>() {
            @Override
            public Void then(Task<List<Poster>> task) throws Exception {
                // If the query or the mapping above threw, getResult is null and getError holds
                // the exception.
                listener.onResponse(task.getResult(), task.getError());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return new ParseCancellationToken(query);
    }

    public CancellationToken getAccomodationCategories(final Listener<List<AccomodationCategory>> listener) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("AccomodationCategory");
        query.orderByAscending("identifier");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, List<AccomodationCategory>>() {
            @Override
            public List<AccomodationCategory> then(Task<List<ParseObject>> task) throws Exception {
                List<AccomodationCategory> accomodationCategories = new ArrayList<AccomodationCategory>(task.getResult().size());
                for (ParseObject object : task.getResult()) {
                    accomodationCategories.add(new AccomodationCategory(object.getString("title"), object.getNumber("identifier")));
                }
                return accomodationCategories;
            }
        }).continueWith(new Continuation<List<AccomodationCategory>, Void>() {
            @Override
            public Void then(Task<List<AccomodationCategory>> task) throws Exception {
                // A failed query reaches the listener too, as its error with no list.
                listener.onResponse(task.getResult(), task.getError());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return new ParseCancellationToken(query);
    }

    public CancellationToken getFacilities(final Listener<List<Facility>> listener) {
        ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("Facility");
        query.orderByAscending("title");
        query.findInBackground().onSuccess(new Continuation<List<ParseObject>, List<Facility>>() {
            @Override
            public List<Facility> then(Task<List<ParseObject>> task) throws Exception {
                List<Facility> facilities = new ArrayList<Facility>(task.getResult().size());
                for (ParseObject object : task.getResult()) {
                    facilities.add(new Facility(object.getString("title"), object.getString("identifier")));
                }
                return facilities;
            }
        }).continueWith(new Continuation<List<Facility>, Void>() {
            @Override
            public Void then(Task<List<Facility>> task) throws Exception {
                // A failed query reaches the listener too, as its error with no list.
                listener.onResponse(task.getResult(), task.getError());
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
        return new ParseCancellationToken(query);

    }

    /**
     * Builds the Poster for objectId, building its children first, and memoises it in posterMap.
     * It returns null when the id is not among the fetched rows, so such children are dropped.
     * Children are sorted by the same rule as the top-level list.
     */
    private Poster createPoster(String objectId, Map<String, ParseObject> objectMap, Map<String, Poster> posterMap) {
        Poster poster = posterMap.get(objectId);
        if (poster == null) {
            ParseObject object = objectMap.get(objectId);
            if (object == null) {
                return null;
            }

            List<Poster> children = new ArrayList<Poster>();
            if (object.has("children")) {
                for (Object child : object.getList("children")) {
                    // Each entry is a pointer; only its id is used, and it is looked up among the
                    // fetched rows.
                    ParseObject childObject = (ParseObject) child;
                    Poster childPoster = createPoster(childObject.getObjectId(), objectMap, posterMap);
                    if (childPoster != null) {
                        children.add(childPoster);
                    }
                }
            }
            Collections.sort(children, new Comparator<Poster>() {
                @Override
                public int compare(Poster lhs, Poster rhs) {
                    return lhs.isParent() && !rhs.isParent() ? -1 :
                            !lhs.isParent() && rhs.isParent() ? 1 :
                                    lhs.getTitle().compareToIgnoreCase(rhs.getTitle());
                }
            });

            // URL for the image_id public id, resized to the width chosen at construction.
            String imageURL = mCloudinary.url().transformation(mTransform).generate(object.getString("image_id"));

            List<String> productIds;
            // A missing productIds field becomes an empty list, so the Poster never receives null
            // here.
            if (object.has("productIds")) {
                productIds = object.getList("productIds");
            }
            else {
                productIds = new ArrayList<String>();
            }
            poster = new Poster(object.getString("title"),
                    object.getString("subtitle"),
                    imageURL,
                    productIds,
                    children,
                    object.getBoolean("isParent"));
            // Memoised after the children are built, so any repeat reference returns this same
            // instance.
            posterMap.put(objectId, poster);
        }
        return poster;
    }

    /**
     * Sends the query text to the search endpoint through Volley, asking for at most 20 results;
     * WhereDoYouWantToGoRequest parses the response. On success the listener gets the list with a
     * null error; on failure it gets null with the VolleyError.
     */
    public CancellationToken search(String query, final Listener<List<WhereDoYouWantToGoItem>> listener) {
        Map<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("q", query);
        queryParameters.put("limit", "20");

        String url = this.encodeUrl("accommodationsearch/wheredoyouwanttogo", queryParameters);
        WhereDoYouWantToGoRequest request = new WhereDoYouWantToGoRequest(url, new Response.Listener<List<WhereDoYouWantToGoItem>>() {
            @Override
            public void onResponse(List<WhereDoYouWantToGoItem> response) {
                listener.onResponse(response, null);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                listener.onResponse(null, error);
            }
        });
        // Goes on the shared queue. The token cancels the request, and Volley skips delivery for a
        // cancelled request.
        mRequestQueue.add(request);
        return new VolleyCancellationToken(request);
    }

    /**
     * One callback covers both outcomes: on failure, error is set and data is null.
     */
    public interface Listener<T> {
        public void onResponse(T data, Exception error);
    }

    /**
     * Lets callers stop a pending fetch without knowing whether Volley or Parse is behind it.
     */
    public interface CancellationToken {
        public void cancel();
    }

    private static class VolleyCancellationToken implements CancellationToken {
        private final Request mRequest;
        public VolleyCancellationToken(Request request) {
            mRequest = request;
        }

        @Override
        public void cancel() {
            mRequest.cancel();
        }
    }

    private static class ParseCancellationToken implements CancellationToken {
        private final ParseQuery mQuery;
        public ParseCancellationToken(ParseQuery query) {
            mQuery = query;
        }

        @Override
        public void cancel() {
            mQuery.cancel();
        }
    }
}
