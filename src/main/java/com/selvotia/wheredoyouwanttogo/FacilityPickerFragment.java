/*
 * Lets the user pick one facility for the pending DatePeopleFilter, or clear the current choice.
 * The facility list is fetched through SCRClient once per fragment instance and kept in a field,
 * so a recreated view reuses it. The adapter marks the facility that was pending when the list was
 * built. A tap toggles the pending facility and pops back to the previous screen.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.selvotia.wheredoyouwanttogo.model.Facility;

import java.util.List;

public class FacilityPickerFragment extends Fragment {
    private NavigationListener mListener;
    private List<Facility> mFacilities;
    private SimpleStringRecyclerViewAdapter mAdapter;

    public FacilityPickerFragment() {
    }
    public static FacilityPickerFragment newInstance() {
        return new FacilityPickerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (NavigationListener) activity;
            // Sets the toolbar title as soon as the fragment is attached.
            mListener.setToolbarTitle("Faciliteter");
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The root of the kid age picker layout is a RecyclerView, so that layout also serves this
        // list.
        final RecyclerView rv = (RecyclerView) inflater.inflate(
                R.layout.fragment_kid_age_picker, container, false);

        // Facilities kept from an earlier view of this same instance, for example after a return
        // from the back stack, are shown without a new request.
        if (mFacilities != null) {
            setupRecyclerView(rv);
        } else {
            SCRClient.getInstance(getActivity()).getFacilities(new SCRClient.Listener<List<Facility>>() {
                @Override
                public void onResponse(List<Facility> facilities, Exception error) {
                    // On failure the error is logged and the list gets no layout manager or
                    // adapter, so it stays empty until the view is created again.
                    if (facilities != null) {
                        mFacilities = facilities;
                        setupRecyclerView(rv);
                    } else {
                        Log.e("TAG", "error getting posters", error);
                    }
                }
            });
        }
        return rv;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {


        // The layout manager is attached only here, so until facilities are available the
        // RecyclerView has none.
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        // The pending facility is read once, as the adapter is built, and the adapter uses that
        // snapshot to place the check mark.
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(),
                mFacilities, DatePeopleFilter.getPendingChangesInstance().getFacility(),
                new SimpleStringRecyclerViewAdapter.Listener() {
            public void  didSelectFacility(Facility facility){

                Facility currentFacility = DatePeopleFilter.getPendingChangesInstance().getFacility();

                // Facilities are compared by identifier, not by object identity. Tapping the row
                // that is already checked clears the pending facility, and tapping any other row
                // replaces it.
                if(currentFacility != null && currentFacility.getIdentifier().equals(facility.getIdentifier())){
                    DatePeopleFilter.getPendingChangesInstance().setFacility(null);
                } else {
                    DatePeopleFilter.getPendingChangesInstance().setFacility(facility);
                }

                // The picker closes after each tap, whether the tap set or cleared the choice.
                mListener.popFragment();
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private final Context mContext;
        private int mBackground;
        private final List<Facility> mValues;
        private final Listener mListener;
        /**
         * Fixed for the adapter's lifetime. It does not need updating after a tap, because the
         * fragment pops right away.
         */
        private final Facility mSelectedFacility;

        public static interface Listener {
            public void  didSelectFacility(Facility facility);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitleTextView;
            public Facility mFacility;
            private final ImageView mCheckMark;

            public ViewHolder(View view) {
                super(view);
                mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
                mCheckMark = (ImageView) view.findViewById(R.id.checkmark);
            }
        }

        public SimpleStringRecyclerViewAdapter(Context context,
                                               List<Facility> items,
                                               Facility selectedFacility,
                                               Listener listener) {

            mContext = context;
            mListener = listener;
            mSelectedFacility = selectedFacility;

            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = items;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scr_simple_cell, parent, false);
            View clickView = view.findViewById(R.id.clickView);
            // Applies the theme's selectableItemBackground, resolved in the constructor, as the
            // touch feedback for the row.
            clickView.setBackgroundResource(mBackground);
            final ViewHolder holder = new ViewHolder(view);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the facility bound to the holder at click time, so recycled rows
                    // report their current item.
                    mListener.didSelectFacility(holder.mFacility);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            // The typeface is set again on every bind, although it never changes between rows.
            viewHolder.mTitleTextView.setTypeface(TypeFaces
                    .getInstance(mContext).ITCAvantGardeStdBook());

            viewHolder.mTitleTextView.setText(mValues.get(i).getTitle());
            viewHolder.mFacility = mValues.get(i);

            // Shows the check mark only on the row whose identifier matches the snapshot. The else
            // branch hides it, so a recycled row does not keep an earlier row's mark.
            if (mSelectedFacility != null && viewHolder.mFacility.getIdentifier().equals(mSelectedFacility.getIdentifier())) {
                viewHolder.mCheckMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mCheckMark.setVisibility(View.GONE);
            }
        }

        /**
         * All rows share one layout, so a single view type is enough.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

    }

}
