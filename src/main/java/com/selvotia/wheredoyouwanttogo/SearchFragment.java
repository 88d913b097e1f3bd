/*
 * Lets the user choose a destination from a list that starts with a current-position row and the
 * stored recent picks, or from live search suggestions while they type. onCreate loads the recent
 * picks from the activity's preferences before the list is built. Typing two or more characters in
 * the action-bar search view asks SCRClient for suggestions and swaps them into the shared
 * adapter; shorter text restores the default list. Picking a row updates and saves the history,
 * builds a Filter from the item's type, and asks the hosting activity to show a results fragment.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Filter;
import com.selvotia.wheredoyouwanttogo.model.WhereDoYouWantToGoItem;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Recent picks live in mHistory and are mirrored to preferences under PREF_KEY_HISTORY;
 * mCancellationToken is non-null only while a suggestion request is pending.
 */
public class SearchFragment extends Fragment {
    private static final String PREF_KEY_HISTORY = "SearchFragment.history";
    private NavigationListener mListener;
    private SearchView mSearchView;
    private SimpleStringRecyclerViewAdapter mAdapter;
    private List<WhereDoYouWantToGoItem> mHistory;
    private SCRClient.CancellationToken mCancellationToken;

    public SearchFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement NavigationListener, because selecting a row calls
        // pushFragment on it; any other host fails here with a clearer message.
        try {
            mListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this flag the framework would not call onCreateOptionsMenu, and the search view
        // would never be set up.
        setHasOptionsMenu(true);
        mHistory = readHistory();
    }

    /**
     * Expects stored JSON of the form {"items":[{"name","id","type"}, ...]} and returns items in
     * stored order. If nothing is stored the list is empty; if an entry is malformed, the entries
     * read before it are still returned.
     */
    private List<WhereDoYouWantToGoItem> readHistory() {
        SharedPreferences pref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String jsonString = pref.getString(PREF_KEY_HISTORY, null);
        List<WhereDoYouWantToGoItem> res = new ArrayList<>();
        if (jsonString != null) {
            try {
                JSONObject json = new JSONObject(jsonString);
                JSONArray array = json.getJSONArray("items");
                for (int idx = 0; idx < array.length(); ++idx) {
                    JSONObject i = array.getJSONObject(idx);
                    res.add(new WhereDoYouWantToGoItem(
                            i.getString("name"),
                            i.getString("id"),
                            i.getInt("type")));
                }
            } catch (JSONException e) {
                // Ignore
            }
        }
        return res;
    }

    private void writeHistory(List<WhereDoYouWantToGoItem> history) {
        JSONObject json = null;
        try {
            // accumulate on a key that already holds a JSONArray appends to that array, so each
            // history item becomes one more element of "items" rather than replacing it.
            json = new JSONObject("{\"items\":[]}");
            for (WhereDoYouWantToGoItem item : history) {
                JSONObject o = new JSONObject();
                o.accumulate("name", item.getName());
                o.accumulate("id", item.getId());
                o.accumulate("type", item.getType());
                json.accumulate("items", o);
            }
        } catch (JSONException e) {
            // Ignore
        }

        // commit writes synchronously, so the saved history is current by the time the next
        // fragment is pushed.
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_HISTORY, json.toString());
        editor.commit();
    }

    /**
     * The current-position row always comes first; the header and history rows are added only when
     * there is history. For example, three stored picks give five rows: position, header, then the
     * three picks.
     */
    private List<WhereDoYouWantToGoItem> getDefaultItems() {
        List<WhereDoYouWantToGoItem> items = new ArrayList<>();
        items.add(new WhereDoYouWantToGoItem("Nuvarande position",null,WhereDoYouWantToGoItem.TYPE_VICINITY));
        if (mHistory.size() > 0) {
            items.add(new WhereDoYouWantToGoItem("Historik",null,WhereDoYouWantToGoItem.TYPE_SECTION_HEADER));
            items.addAll(mHistory);
        }
        return items;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        // The layout's root view is the RecyclerView itself, so the cast works on the inflated
        // view directly.
        RecyclerView rv = (RecyclerView) view;
        setupRecyclerView(rv);
        return rv;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), getDefaultItems(), new SimpleStringRecyclerViewAdapter.Listener() {
            @Override
            public void onItemSelected(WhereDoYouWantToGoItem item) {
                // The current-position row is never stored in history, since it has no fixed id to
                // search by later.
                if (item.getType() != WhereDoYouWantToGoItem.TYPE_VICINITY) {
                    // Moves the pick to the front: it is removed if already present, then
                    // reinserted at index 0.
                    mHistory.remove(item);
                    mHistory.add(0, item);
                    // Caps history at ten: with ten stored picks, a new one makes eleven and the
                    // oldest, now at index 10, is dropped.
                    if (mHistory.size() > 10) {
                        mHistory = mHistory.subList(0, 10);
                    }
                    writeHistory(mHistory);

                    // Record on Parse Analytics
                    Map<String, String> map = new HashMap<>();
                    map.put("poi", item.getName());
                    ParseAnalytics.trackEventInBackground("poi-search", map);
                }

                // Only the three handled types set a filter; any other type reaches the results
                // fragment with filter still null.
                Filter filter = null;
                if(item.getType() == WhereDoYouWantToGoItem.TYPE_VICINITY) //Nuvarande position
                {
                    LocationManager locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // Uses the passive provider's last known fix, which asks for no new location
                    // update, and sorts results by distance from it.
                    filter = new Filter.BUILDER().location(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER)).sorting(Filter.SORTING_DISTANCE).build();
                }
                else if(item.getType() == WhereDoYouWantToGoItem.TYPE_GEO) //Ort
                {
                    filter = new Filter.BUILDER().geoId(item.getId()).build();
                }
                else if(item.getType() == WhereDoYouWantToGoItem.TYPE_ACCOMMODATION) //Specific intresseställe
                {
                    List<String> productIds = new ArrayList<>();
                    productIds.add(item.getId());
                    filter = new Filter.BUILDER().productIds(productIds).build();
                }

                //Clear date- och gästfiltret
                DatePeopleFilter.clear();

                //Push search result list
                mListener.pushFragment(SearchResultsWebViewFragment.newInstance(filter, null));
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search, menu);
        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Expands the search view as soon as the menu is created, so the query field is open
        // without a tap.
        mSearchView.onActionViewExpanded();
        mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                // When the query field loses focus, focus is cleared on the whole search view as
                // well.
                if (!b) {
                    mSearchView.clearFocus();
                }
            }
        });
        mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning true consumes the submit; suggestions come only from text changes.
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Any pending request is cancelled first, so a slower reply to an older query
                // cannot replace results for the current text.
                if (mCancellationToken != null) {
                    mCancellationToken.cancel();
                    mCancellationToken = null;
                }
                // Below two characters, for example "a", no request is made and the default list
                // is shown again.
                if (s.length() >= 2) {
                    mCancellationToken = SCRClient.getInstance(getActivity())
                            .search(s, new SCRClient.Listener<List<WhereDoYouWantToGoItem>>() {
                                @Override
                                public void onResponse(List<WhereDoYouWantToGoItem> result, Exception error) {
                                    // The request has finished, so the token is cleared; a later
                                    // text change then has nothing to cancel.
                                    mCancellationToken = null;
                                    if (result != null) {
                                        mAdapter.setValues(result);
                                    } else {
                                        Log.e("APA", "error: " + error);
                                    }
                                }
                            });
                } else {
                    mAdapter.setValues(getDefaultItems());
                }
                return true;
            }
        });
        // Set up before calling super so the search view and its listeners exist once the menu is
        // shown.
        super.onCreateOptionsMenu(menu, inflater);
    }


    /**
     * Shows a list of WhereDoYouWantToGoItem rows, using a header layout for section headers and a
     * clickable row layout for all other types. Taps are reported through Listener.
     */
    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {
        private static final int VIEW_TYPE_HEADER = 0;
        private static final int VIEW_TYPE_ROW = 1;

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private List<WhereDoYouWantToGoItem> mValues;
        private final Listener mListener;

        public SimpleStringRecyclerViewAdapter(Context context, List<WhereDoYouWantToGoItem> items, Listener listener) {
            // Resolves the theme's selectableItemBackground to a resource id once, so every row's
            // clickView gets the same touch feedback.
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
            mListener = listener;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Only row views get a click listener, so section headers cannot be selected.
            if(viewType == VIEW_TYPE_ROW) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_cell, parent, false);
                view.findViewById(R.id.clickView).setBackgroundResource(mBackground);
                final ViewHolder holder = new ViewHolder(view);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Reads mBoundItem when the tap happens rather than when the view is
                        // created, so a recycled holder reports the item it currently shows.
                        mListener.onItemSelected(holder.mBoundItem);
                    }
                });
                return holder;
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.search_header_cell, parent, false);
                return new ViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // Runs for header and row views alike, so both layouts are expected to provide the
            // text1 and icon1 views.
            holder.mBoundItem = mValues.get(position);
            holder.mTextView.setText(mValues.get(position).getName());
            // The icon is shown only on the current-position row and hidden on every other row, so
            // a reused view never keeps it by mistake.
            if(mValues.get(position).getType() == WhereDoYouWantToGoItem.TYPE_VICINITY) //Nuvarande position
            {
                holder.mImageView.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.mImageView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Section-header items map to the header view type, and every other item maps to a
            // row.
            if (mValues.get(position).getType() == WhereDoYouWantToGoItem.TYPE_SECTION_HEADER) {
                return VIEW_TYPE_HEADER;
            } else {
                return VIEW_TYPE_ROW;
            }
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * Replaces the list reference instead of copying it, then rebinds every visible row.
         */
        public void setValues(List<WhereDoYouWantToGoItem> values) {
            mValues = values;
            notifyDataSetChanged();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mTextView;
            private final ImageView mImageView;
            public WhereDoYouWantToGoItem mBoundItem;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mTextView = (TextView) view.findViewById(R.id.text1);
                mImageView = (ImageView) view.findViewById(R.id.icon1);
            }

            @Override
            public String toString() {
                return super.toString() + " '" + mTextView.getText();
            }
        }

        public interface Listener {
            void onItemSelected(WhereDoYouWantToGoItem item);
        }
    }
}
