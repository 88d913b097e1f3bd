/*
 * Shows destination search results, a result's details page or a map in a WebView, loading URLs
 * that UrlUtils builds from the Filter and the saved DatePeopleFilter. onCreate takes its state
 * from the saved instance state or else from the arguments, and onCreateView builds the WebView
 * and either restores its earlier contents or loads the URL it computes. A touch listener marks
 * taps so that shouldOverrideUrlLoading pushes new fragments through the activity's
 * NavigationListener only for links the user tapped. Menu items switch between list and map or
 * re-sort the list; each reloads the WebView and sets mClearHistory, which the next finished page
 * consumes. onDestroyView keeps the WebView state in mWebViewState for onSaveInstanceState and the
 * next onCreateView.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Filter;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

/**
 * Shows the list of results from a destination search in a WebView. The list is loaded from a mobile optimized web page using query parameters
 * calculated from the parameters that are passed in. The sort order of the list can also be changed in the Toolbar menu. If the fragment is
 * re-created, the previous contents of the WebView are restored from saved instance state. The same WebView can also show a map.
 */
public class SearchResultsWebViewFragment extends Fragment {

    private static final String TAG = "SearchResultsWVF";

    // The fragment argument representing the filter leading to this result set.
    private static final String ARG_FILTER = "filter";
    // the fragment argument representing a browse URL.
    private static final String ARG_URL = "url";

    /**
     * Keys for the saved instance state bundle; STATE_FILTER and ARG_FILTER share the value
     * "filter" but are stored in different bundles.
     */
    private static final String STATE_FILTER = "filter";
    private static final String STATE_URL_STRING = "urlString";
    private static final String STATE_SHOWING_MAP = "showingMap";
    private static final String STATE_WEB_VIEW = "webViewState";
    private static final String STATE_IS_RESULT_LIST = "mIsResultList";


    /**
     * Destination filter used to build every URL; a sort menu choice replaces it with a newly
     * built filter.
     */
    private Filter mFilter;
    /**
     * From the arguments this is the browse URL, or null in list mode; once onCreateView has run
     * it holds the URL last loaded or restored.
     */
    private String mURLString;
    /**
     * True while list mode shows the map page; it picks the map URL in onCreateView and decides
     * which menu items are visible.
     */
    private boolean mShowingMap;
    /**
     * Set by the touch listener when a touch is released without scrolling;
     * shouldOverrideUrlLoading reads it and resets it.
     */
    private boolean mLinkClicked;
    /**
     * Set by the map, list and sort menu actions and reset by onPageFinished once the history has
     * been cleared.
     */
    private boolean mClearHistory;
    /**
     * WebView contents saved by onDestroyView or read back from instance state; onCreateView sets
     * it to null once it has used it.
     */
    private Bundle mWebViewState;
    private ProgressBar mProgressIndicator;
    private Button mDatePeopleFilterButton;

    /**
     * True when no browse URL was given (result list); false for a details page. It chooses the
     * URLs, the menu items, the toolbar title and what a tapped link opens.
     */
    private boolean mIsResultList;

    /**
     * The hosting activity, set in onAttach and cleared in onDetach.
     */
    private NavigationListener mListener;

    private WebView mWebView;

    /**
     * Creates a new fragment instance that will show a result list filtered restricted by the passed in parameters.
     * @param filter the filter currently set by the user.
     * @param url null if a result list should be shown, otherwise a browse URL to load content from.
     * @return a new SearchResultsWebViewFragment instance.
     */
    public static SearchResultsWebViewFragment newInstance(Filter filter, String url) {
        // A null url makes the new fragment show a result list, as onCreate turns that into
        // mIsResultList.
        SearchResultsWebViewFragment fragment = new SearchResultsWebViewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_FILTER, filter);
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchResultsWebViewFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement NavigationListener fails here, with a message naming
            // the activity.
            mListener = (NavigationListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state comes first; the arguments are read only when no filter was restored.
        if (savedInstanceState != null) {
            // retrieve state
            mFilter = savedInstanceState.getParcelable(STATE_FILTER);
            mURLString = savedInstanceState.getString(STATE_URL_STRING);
            mShowingMap = savedInstanceState.getBoolean(STATE_SHOWING_MAP);
            mWebViewState = savedInstanceState.getBundle(STATE_WEB_VIEW);
            mIsResultList = savedInstanceState.getBoolean(STATE_IS_RESULT_LIST);
        }
        if (mFilter == null && getArguments() != null) {
            // retrieve parameters from arguments
            mFilter = getArguments().getParcelable(ARG_FILTER);
            mURLString = getArguments().getString(ARG_URL);
            if(mURLString == null) {
                // Only the arguments path can turn the list mode on. After re-creation the mode
                // comes from STATE_IS_RESULT_LIST.
                mIsResultList = true;
            }
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A WebView still held from an earlier view is destroyed before a new one is inflated.
        if(mWebView != null){
            mWebView.destroy();
        }
        View root = inflater.inflate(R.layout.fragment_search_results, container, false);
        mProgressIndicator = (ProgressBar)root.findViewById(R.id.progressBar);
        mDatePeopleFilterButton = (Button)root.findViewById(R.id.datePeopleFilterButton);
        mDatePeopleFilterButton.setTypeface(TypeFaces.getInstance(getActivity()).AvantGardeBook());
        mDatePeopleFilterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the date and people filter screen, telling it whether it was opened from a
                // result list.
                mListener.pushFragment(DatePeopleFilterFragment.newInstance(mIsResultList));
            }
        });
        // The button text describes the saved DatePeopleFilter, as built by getFilterButtonText.
        mDatePeopleFilterButton.setText(getFilterButtonText());

        mWebView = (WebView)root.findViewById(R.id.webView);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From API 21 the WebView blocks mixed content by default; compatibility mode lets an
            // HTTPS page load some HTTP content.
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        mWebView.setOnTouchListener(new View.OnTouchListener() {

            // A movement of 20 density-independent pixels, in pixels; on a screen with density 2.0
            // this is 40 px.
            public final float MOVE_THRESHOLD_PX = 20 * getResources().getDisplayMetrics().density;
            public boolean mMoveOccurred;
            public float mDownPosX, mDownPosY;

            // Tracks whether a touch is a tap (treated as a link click) or a scroll gesture,
            // so that shouldOverrideUrlLoading() can tell user clicks apart from other loads.
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Always false, so the WebView still gets every event and scrolls and clicks as
                // usual.
                boolean handled = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        mLinkClicked = false;
                        mMoveOccurred = false;
                        mDownPosX = motionEvent.getX();
                        mDownPosY = motionEvent.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // A move beyond the threshold on either axis makes the gesture a scroll;
                        // with a 40 px threshold, a 30 px drift still counts as a tap.
                        if (Math.abs(motionEvent.getX() - mDownPosX) > MOVE_THRESHOLD_PX ||
                                Math.abs(motionEvent.getY() - mDownPosY) > MOVE_THRESHOLD_PX) {
                            mMoveOccurred = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (!mMoveOccurred) {
                            mLinkClicked = true;
                        }
                        break;
                }
                return handled;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any progress report shows the WebView and hides the indicator, before
                // onPageFinished runs.
                view.setVisibility(View.VISIBLE);
                mProgressIndicator.setVisibility(View.GONE);
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled;
                // A load that follows a tap is not loaded here (true is returned) but opens a new
                // fragment; the flag is reset so redirects from that load are not taken as taps
                // too.
                if (mLinkClicked){
                    mLinkClicked = false;
                    handled = true;
                    if (mIsResultList) {
                        // In list mode a tapped result opens another instance of this fragment in
                        // details mode, with the same filter and the tapped URL as browse URL.
                        mListener.pushFragment(SearchResultsWebViewFragment.newInstance(mFilter, url));
                    } else {
                        mListener.pushFragment(WebViewFragment.newInstance(url));
                    }
                } else if (url.contains("noresult=1") && getActivity() != null){
                    new AlertDialog.Builder(getActivity())
                            .setTitle("Inget resultat")
                            .setMessage("Det finns ingen tillgänglighet som matchar din sökning.")
                            .show();
                    handled = true;
                } else {
                    // Other loads, such as redirects or script navigation, continue in this
                    // WebView.
                    handled = false;
                }
                return handled;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The WebView is hidden and the progress indicator shown until the page finishes
                // or reports progress.
                view.setVisibility(View.INVISIBLE);
                mProgressIndicator.setVisibility(View.VISIBLE);
                mListener.setToolbarTitle("Laddar...");
                super.onPageStarted(view, url, favicon);
            }

            /**
             * Hides the progress indicator and updates the toolbar title from the loaded page.
             * The WebView stays hidden if the page reports that there are no results.
             */
            @Override
            public void onPageFinished(WebView view, String url) {
                // After a switch of map, list or sorting, the pages before it leave the history.
                if (mClearHistory) {
                    mClearHistory = false;
                    view.clearHistory();
                }
                if (url.contains("noresult=1")){
                    view.setVisibility(View.INVISIBLE);
                    mProgressIndicator.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                    mProgressIndicator.setVisibility(View.GONE);
                }

                // List mode always shows a fixed title; details pages show the page title up to
                // its first comma, e.g. "Hotel X, Stockholm" gives "Hotel X".
                if (view.getTitle() != null && mListener != null) {
                    if (mIsResultList) {
                        mListener.setToolbarTitle("Sökresultat");
                    } else {
                        String[] segments = TextUtils.split(view.getTitle(), ",");
                        // Splitting an empty title gives an empty array, so the title is left
                        // unchanged then.
                        if (segments.length > 0) {
                            mListener.setToolbarTitle(segments[0]);
                        }
                    }

                }

                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // The URL this view should show: the map page if the map was showing, the list page in
        // list mode, or else the browse URL with its query replaced by the saved date and people
        // search.
        String newURLString = null;
        if(mShowingMap){
            newURLString = UrlUtils.createMapUrl(mFilter, DatePeopleFilter.getSavedInstance());
        } else if (mIsResultList) {
            newURLString = UrlUtils.createListUrl(mFilter, DatePeopleFilter.getSavedInstance());
        } else {
            newURLString = UrlUtils.createDetailsUrl(mURLString, mFilter, DatePeopleFilter.getSavedInstance());
        }
        // if the saved state contains data from previous fragment instance, restore its contents.
        // However, if the previous fragment instance cannot be recreated using the specified URL, reload from URL
        // instead and discard loaded content.
        if(mWebViewState != null && mWebViewState.size() > 0){
            // A date or people change since the state was saved gives a different URL from
            // createListUrl or createDetailsUrl, so the old page is dropped and the new URL is
            // loaded.
            if (mURLString == null || mURLString.equals(newURLString)) {
                mWebView.restoreState(mWebViewState);
            } else {
                mURLString = newURLString;
                mWebView.loadUrl(mURLString);
            }
            // The state is used only once; a later view without new state loads from its URL.
            mWebViewState = null;
        } else {
            mURLString = newURLString;
            mWebView.loadUrl(mURLString);
        }

        Log.e(TAG, "url " + mURLString);

        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The WebView is paused and resumed together with the fragment.
        mWebView.onResume();
        super.onResume();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_search_result, menu);

        // In list mode, sort and map show while the list is visible and the list item shows while
        // the map is visible; details pages offer only the map.
        if (mIsResultList) {
            menu.findItem(R.id.menu_sort).setVisible(!mShowingMap);
            menu.findItem(R.id.menu_map).setVisible(!mShowingMap);
            menu.findItem(R.id.menu_list).setVisible(mShowingMap);
        } else {
            menu.findItem(R.id.menu_sort).setVisible(false);
            menu.findItem(R.id.menu_list).setVisible(false);
            menu.findItem(R.id.menu_map).setVisible(true);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The radio item that matches the current sorting is checked; a sorting value without a
        // case leaves the check unchanged.
        switch (mFilter.getSorting()) {
            case Filter.SORTING_DISTANCE:
                menu.findItem(R.id.sortByDistance).setChecked(true);
                break;
            case Filter.SORTING_ALPHA:
                menu.findItem(R.id.sortByAlpha).setChecked(true);
                break;
            case Filter.SORTING_PRICE:
                menu.findItem(R.id.sortByPrice).setChecked(true);
                break;
            case Filter.SORTING_RATING:
                menu.findItem(R.id.sortByRating).setChecked(true);
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebView.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // mWebView is null after onDestroyView, so the state saved there must be used instead of
        // reading the WebView again.
        outState.putParcelable(STATE_FILTER, mFilter);
        outState.putString(STATE_URL_STRING, mURLString);
        outState.putBoolean(STATE_SHOWING_MAP, mShowingMap);

        // store webview content state if not already saved in onDestroyView()
        outState.putBundle(STATE_WEB_VIEW, mWebViewState != null ? mWebViewState : createWebViewState(mWebView));
        outState.putBoolean(STATE_IS_RESULT_LIST, mIsResultList);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        // save webview content before it is destroyed
        mWebViewState = createWebViewState(mWebView);
        // The client is detached so callbacks from the stopped load do not touch this fragment's
        // views. The WebView is then destroyed; onCreateView makes a new one.
        mWebView.setWebViewClient(null);
        mWebView.stopLoading();
        mWebView.destroy();
        mWebView = null;

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches the activity after detaching.
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_map) {

            // In list mode the map replaces the list in the same WebView, and the history is
            // cleared so Back does not go through the list; a details page instead pushes a
            // WebViewFragment with its map URL.
            if (mIsResultList) {
                mShowingMap = true;
                // Rebuilds the menu so onCreateOptionsMenu applies the new list and map
                // visibility.
                getActivity().invalidateOptionsMenu();
                mClearHistory = true;
                mURLString = UrlUtils.createMapUrl(mFilter, DatePeopleFilter.getSavedInstance());
                mWebView.loadUrl(mURLString);
                return true;
            } else {
                mListener.pushFragment(WebViewFragment.newInstance(UrlUtils.createDetailsMapUrl(mURLString)));
            }
        } else if (item.getItemId() == R.id.menu_list) {
            mShowingMap = false;
            getActivity().invalidateOptionsMenu();
            mClearHistory = true;
            mURLString = UrlUtils.createListUrl(mFilter, DatePeopleFilter.getSavedInstance());
            mWebView.loadUrl(mURLString);
            return true;
        } else if (item.getGroupId() == R.id.sort) {
            item.setChecked(true);
            // The new filter keeps only the geo id and the product ids; sorting and location come
            // from the chosen item.
            Filter.BUILDER filter = new Filter.BUILDER()
                    .geoId(mFilter.getGeoId())
                    .productIds(mFilter.getProductIds());
            switch (item.getItemId()) {
                case R.id.sortByDistance:
                    LocationManager locationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
                    // The passive provider only returns a location that is already known, and it
                    // can be null; createSortingParameters then sends the sort code without a
                    // position.
                    Location location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                    filter.location(location)
                            .sorting(Filter.SORTING_DISTANCE);
                    break;
                case R.id.sortByAlpha:
                    filter.sorting(Filter.SORTING_ALPHA);
                    break;
                case R.id.sortByPrice:
                    filter.sorting(Filter.SORTING_PRICE);
                    break;
                case R.id.sortByRating:
                    filter.sorting(Filter.SORTING_RATING);
                    break;
            }

            mFilter = filter.build();
            mClearHistory = true;
            // The sort items are visible only while the list shows, so a re-sort always loads the
            // list page.
            mURLString = UrlUtils.createListUrl(mFilter, DatePeopleFilter.getSavedInstance());
            mWebView.loadUrl(mURLString);
        }

        // The sort and details-map branches fall through to here, as do items this fragment does
        // not handle.
        return super.onOptionsItemSelected(item);
    }

    public WebView getWebView() {
        return mWebView;
    }

    /**
     * Saves the contents of the specified webview using the Android WebView save state mechanism.
     * @param webView the WebView whose content should be saved
     * @return a Bundle containing the specified WebView's saved state.
     */
    private static Bundle createWebViewState(WebView webView) {
        Bundle webViewState = new Bundle();
        // The state is written into a new, empty bundle, so it holds only what saveState stores.
        webView.saveState(webViewState);
        return webViewState;
    }

    /**
     * With no saved DatePeopleFilter the default prompt is returned; otherwise the text reads
     * "start - end, N adults-word", plus the child count, the category title if its identifier is
     * set, and the facility title. The plural word is used only when there is more than one adult,
     * e.g. 2 adults and 1 child give ", 2 vuxna, 1 barn".
     */
    public String getFilterButtonText() {
        String buttonText = "Välj datum & resesällskap";
        DatePeopleFilter savedFilter = DatePeopleFilter.getSavedInstance();
        if(savedFilter != null){
            DateFormat format = new SimpleDateFormat("EEE dd MMM");
            String startDateString = format.format(savedFilter.getStartDate());
            String endDateString = format.format(savedFilter.getEndDate());

            buttonText = String.format("%s - %s, %d %s",
                    startDateString, endDateString,
                    savedFilter.getAdults(), savedFilter.getAdults() > 1 ? "vuxna" : "vuxen");
            if(savedFilter.getKidAges().size() > 0) {
                buttonText += ", " + savedFilter.getKidAges().size() + " barn";
            }
            if(savedFilter.getCategory() != null && savedFilter.getCategory().getIdentifier() != null) {
                buttonText += ", " + savedFilter.getCategory().getTitle();
            }
            if(savedFilter.getFacility() != null) {
                buttonText += ", " + savedFilter.getFacility().getTitle();
            }
        }
        return buttonText;
    }
}
