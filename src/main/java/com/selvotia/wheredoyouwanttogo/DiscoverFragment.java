/*
 * Shows a vertical list of image posters and lets the user drill into them. A top-level instance,
 * created without arguments, fetches posters through SCRClient and offers a search menu item. It
 * records the time of each successful fetch in a static field shared by every instance. A nested
 * instance gets its posters from newInstance as arguments and never fetches. Tapping a poster with
 * children pushes another DiscoverFragment holding those children, while tapping any other poster
 * clears DatePeopleFilter and opens search results for that poster's product ids. The inner
 * adapter sizes each row from the screen width and loads images with Glide, retrying failed loads.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Filter;
import com.selvotia.wheredoyouwanttogo.model.Poster;
import com.parse.ParseAnalytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiscoverFragment extends Fragment {
    /**
     * One key serves both the creation arguments and the saved instance state, so both bundles
     * hold the poster list under the same name.
     */
    private static final String ARG_POSTERS = "posters";
    private NavigationListener mListener;
    private RecyclerView mRecyclerView;
    private LinearLayoutManager mLayoutManager;
    private MyAdapter mAdapter;
    private List<Poster> mPosters;
    /**
     * Milliseconds since the epoch of the last successful fetch by any instance; it starts at 0,
     * so the first top-level view in a process always fetches.
     */
    private static long posterLastUpdateTime;
    /**
     * Screen width in pixels, taken in onCreateView before any adapter is built, and used by the
     * adapter to work out the row height.
     */
    private int mScreenWidth;

    public DiscoverFragment() {
        // Required empty public constructor
    }

    /**
     * The list is copied into an ArrayList because that is the type putParcelableArrayList takes;
     * Poster must be Parcelable for this.
     */
    public static DiscoverFragment newInstance(List<Poster> posters) {
        DiscoverFragment fragment = new DiscoverFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList(ARG_POSTERS, new ArrayList<Poster>(posters));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the top-level instance shows the search menu, because nested instances always come
        // from newInstance and so always have arguments.
        if (getArguments() == null) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Reads the full display size so the width is known before setupAdapter passes it on.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mScreenWidth = size.x;

        mRecyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_discover, container, false);
        mRecyclerView.setHasFixedSize(true);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);



        // Arguments take precedence over saved state: a nested list is fixed at creation and is
        // never refetched.
        if (getArguments() != null) {
            mPosters = getArguments().getParcelableArrayList(ARG_POSTERS);
            setupAdapter();
        } else {
            // Posters kept by onSaveInstanceState let a recreated fragment skip the fetch if the
            // timestamp is still fresh.
            if (savedInstanceState != null) {
                mPosters = savedInstanceState.getParcelableArrayList(ARG_POSTERS);
            }
            // Refetches when there are no posters or five minutes (60 * 1000 * 5 = 300000 ms) have
            // passed since the last successful fetch. For example, after a fetch at 1,000,000 ms,
            // a view created at 1,250,000 reuses mPosters and one created at 1,300,000 fetches
            // again.
            if (mPosters == null || posterLastUpdateTime + 60 * 1000 * 5 <= new Date().getTime()) {
                SCRClient.getInstance(getActivity()).getPosters(new SCRClient.Listener<List<Poster>>() {
                    @Override
                    public void onResponse(List<Poster> posters, Exception error) {
                        // On failure the timestamp is left alone, so the next view creation tries
                        // again, and posters kept from an earlier fetch are shown.
                        if (posters != null) {
                            posterLastUpdateTime = new Date().getTime();
                            mPosters = posters;
                        }
                        // When neither the fetch nor an earlier fetch produced posters, no adapter
                        // is set and the list stays empty.
                        if (mPosters != null) {
                            setupAdapter();
                        }
                    }
                });
            } else {
                // Fresh restored posters are shown at once, without a network call.
                setupAdapter();
            }
        }

        return mRecyclerView;

    }

    /**
     * Builds a new adapter over the current mPosters and attaches it. It runs either synchronously
     * in onCreateView or later from the fetch callback, so mRecyclerView must already be inflated
     * and mScreenWidth set.
     */
    private void setupAdapter() {
        mAdapter = new MyAdapter(getActivity(), mPosters, mScreenWidth,
                new MyAdapter.Listener() {
                    @Override
                    public void itemClicked(Poster poster) {

                        // Sends a "poster-clicked" analytics event carrying the poster title
                        // before navigating.
                        Map<String, String> dimensions = new HashMap<>();
                        dimensions.put("title", poster.getTitle());
                        ParseAnalytics.trackEventInBackground("poster-clicked", dimensions);

                        // A parent poster opens a nested DiscoverFragment over its children, which
                        // arrive as arguments. Any other poster opens search results filtered by
                        // its product ids, with no second argument.
                        if (poster.isParent()) {
                            mListener.pushFragment(DiscoverFragment.newInstance(poster.getChildren()));
                        } else {
                            DatePeopleFilter.clear();
                            mListener.pushFragment(
                                    SearchResultsWebViewFragment.newInstance(new Filter.BUILDER()
                                            .productIds(poster.getProductIds())
                                            .build(), null));
                        }
                    }
                });
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            // onAttach runs before onCreateView, so the listener is in place before any item or
            // menu click can reach it. Passing a null title is how this screen sets the toolbar.
            mListener = (NavigationListener) activity;
            mListener.setToolbarTitle(null);
        }
        catch (ClassCastException e){
            // Rethrows with a message naming the activity, so a host that does not implement
            // NavigationListener fails on attach rather than on first use.
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Posters may still be loading
        if (mPosters != null) {
            // The list may come from SCRClient as a non-ArrayList List, so it is copied into the
            // ArrayList the bundle needs.
            outState.putParcelableArrayList(ARG_POSTERS, new ArrayList<Poster>(mPosters));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the activity reference once the fragment leaves it.
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.discover, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item pushes a new SearchFragment; any other item falls through to the default
        // handling.
        if (item.getItemId() == R.id.menu_search) {
            mListener.pushFragment(new SearchFragment());
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Binds posters to full-width rows of fixed height. Parent posters and other posters use
     * different layouts, selected by view type.
     */
    private static class MyAdapter extends RecyclerView.Adapter<MyAdapter.ViewHolder> {
        private final Context mContext;
        private final TypedValue mTypedValue = new TypedValue();
        private final Listener mListener;
        private int mBackground;
        private final List<Poster> mPosters;
        private final int rowHeight;
        private final RequestManager requestManager;


        public static interface Listener {
            void itemClicked(Poster poster);
        }

        /**
         * mBoundItem is replaced on every bind, and the click listener set in onCreateViewHolder
         * reads it. The typefaces are applied once, when the holder is created.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public Poster mBoundItem;

            public ImageView mImageView;
            public TextView mTitleTextView;
            private final TextView mSubtitleTextView;

            public ViewHolder(View v, TypeFaces typeFaces) {
                super(v);
                mImageView = (ImageView) v.findViewById(R.id.imageView);
                mTitleTextView = (TextView) v.findViewById(R.id.title_text);
                mSubtitleTextView = (TextView) v.findViewById(R.id.subtitle_text);

                mTitleTextView.setTypeface(typeFaces.AvantGardeDemi(), Typeface.BOLD);
                mSubtitleTextView.setTypeface(typeFaces.AvantGardeBook());
            }
        }

        /**
         * The row height is 10/16 of the screen width plus one pixel for the divider, computed in
         * int arithmetic before rounding. For example, a 1080 px width gives 1080 * 10 = 10800,
         * then 10800 / 16 = 675, then 675 + 1 = 676.
         */
        public MyAdapter(Context context, List<Poster> posters, int screenWidth, Listener listener) {
            mContext = context;
            mPosters = posters;
            mContext.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mListener = listener;

            // Poster height: screen width X 10/16 + divider 1px
            rowHeight = Math.round(screenWidth * 10/16) + 1;
            requestManager = Glide.with(context);
        }
        
        @Override
        public MyAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                       int viewType) {
            FrameLayout v;
            // View type 0 marks a parent poster, as set by getItemViewType; every other poster
            // uses the product layout.
            if (viewType == 0) {
                v = (FrameLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_poster, parent, false);
            } else {
                v = (FrameLayout) LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_poster_product, parent, false);
            }

            // Forces every row to the precomputed height at full width, whatever the inflated
            // layout declares.
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, rowHeight);
            v.setLayoutParams(params);

            final MyAdapter.ViewHolder vh = new MyAdapter.ViewHolder(v, TypeFaces.getInstance(mContext));

            View clickView = v.findViewById(R.id.clickView);

            // Below API level 21 the click area gets the app's own selector drawable; from 21 on
            // it keeps the background set in the layout.
            if (Build.VERSION.SDK_INT < 21)
                clickView.setBackgroundResource(R.drawable.basic_selector);

            // The listener is created once per holder and reads mBoundItem at click time, so a
            // recycled holder reports the poster it currently shows.
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mListener.itemClicked(vh.mBoundItem);
                }
            });

            return vh;
        }

        @Override
        public void onBindViewHolder(final MyAdapter.ViewHolder holder, int position) {

            holder.mBoundItem = mPosters.get(position);

            // Each load has a chain of retries. If the first load fails, a second load of the same
            // URL goes into the same target with its own listener. If that also fails, a third
            // load with no listener is started, so a bind makes at most three attempts. Every
            // callback returns false, which leaves Glide's normal success and failure handling in
            // place.
            requestManager.load(mPosters.get(position).getImageURL())
                    .centerCrop()
                    .crossFade()
                    .listener(new RequestListener<String, GlideDrawable>() {
                        @Override
                        public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                            // Retry loading the image after a failure.
                            requestManager.load(model)
                                    .centerCrop()
                                    .crossFade()
                                    .listener(new RequestListener<String, GlideDrawable>() {
                                        @Override
                                        public boolean onException(final Exception e, final String model, final Target<GlideDrawable> target, final boolean isFirstResource) {
                                            requestManager.load(model)
                                                    .centerCrop()
                                                    .crossFade()
                                                    .into(target);
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                                            return false;
                                        }
                                    })
                                    .into(target);

                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final GlideDrawable resource, final String model, final Target<GlideDrawable> target, final boolean isFromMemoryCache, final boolean isFirstResource) {
                            return false;
                        }
                    })
                    .into(holder.mImageView);

            // Title and subtitle are set on every bind, because a recycled holder still carries
            // the previous poster's text.
            holder.mTitleTextView.setText(mPosters.get(position).getTitle());
            holder.mSubtitleTextView.setText(mPosters.get(position).getSubtitle());
        }

        @Override
        public int getItemCount() {
            return mPosters.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Parent posters map to type 0 and all others to type 1, matching the layouts chosen
            // in onCreateViewHolder.
            return mPosters.get(position).isParent() ? 0: 1;
        }

        @Override
        public void onViewRecycled(final ViewHolder holder) {
            super.onViewRecycled(holder);
            // Cancels any pending load on the image view when the row is recycled, so an image for
            // the old position is not drawn into the reused view.
            Glide.clear(holder.mImageView);
        }
    }

}
