/*
 * Lets the user choose an age from 0 to 17 for one child in the pending DatePeopleFilter.
 * newInstance stores the child's index and current age as arguments, onCreate reads them back, and
 * the adapter checks the row matching the current age. Tapping a row writes that age into the
 * pending filter's kid age list at the child's index and pops the fragment.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

import java.util.ArrayList;
import java.util.List;

public class KidAgePickerFragment extends Fragment {
    private static final String KID_AGE = "kidAge";
    private static final String KID_INDEX = "kidIndex";
    private NavigationListener mListener;
    private int mKidIndex;
    private int mKidAge;
    private SimpleStringRecyclerViewAdapter mAdapter;

    /**
     * This is the only place arguments are set. onCreate reads them without a null check, so the
     * fragment must be created through this method.
     */
    public static KidAgePickerFragment newInstance(int kidIndex, int kidAge) {
        KidAgePickerFragment fragment = new KidAgePickerFragment();
        Bundle args = new Bundle();
        args.putInt(KID_INDEX, kidIndex);
        args.putInt(KID_AGE, kidAge);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try{
            mListener = (NavigationListener) activity;
            // Sets the toolbar title when the fragment is attached.
            mListener.setToolbarTitle("\u00c5lder p\u00e5 barn");
        }
        catch (ClassCastException e){
            throw new ClassCastException(activity.toString()
                    + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A missing key falls back to 0, which selects the first child and checks the age 0 row.
        mKidIndex = args.getInt(KID_INDEX, 0);
        mKidAge = args.getInt(KID_AGE, 0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The layout's root is itself the RecyclerView, so it is returned directly as the
        // fragment's view.
        final RecyclerView rv = (RecyclerView) inflater.inflate(
                R.layout.fragment_kid_age_picker, container, false);
        setupRecyclerView(rv);
        return rv;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(),
                mKidAge, new SimpleStringRecyclerViewAdapter.Listener() {
            public void  didSelectAge(int age){
                // List.set replaces an existing entry, so the pending kid age list must already
                // have an element at mKidIndex. For example, index 2 needs a list of size at least
                // 3, or set throws IndexOutOfBoundsException.
                DatePeopleFilter.getPendingChangesInstance().getKidAges().set(mKidIndex, age);
                mListener.popFragment();
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        private final TypedValue mTypedValue = new TypedValue();
        private int mBackground;
        private final List<Integer> mValues;
        private final int mSelectedAge;
        private final Context mContext;
        private final Listener mListener;


        public static interface Listener {
            public void  didSelectAge(int age);
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public TextView mTitleTextView;
            public int mAge;
            private final ImageView mCheckMark;

            public ViewHolder(View view) {
                super(view);
                mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
                mCheckMark = (ImageView) view.findViewById(R.id.checkmark);
            }
        }

        public SimpleStringRecyclerViewAdapter(Context context,
                                               int selectedAge,
                                               Listener listener) {

            mContext = context;
            mListener = listener;
            mSelectedAge = selectedAge;

            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mValues = new ArrayList<Integer>();

            // Fills ages 0 through 17, 18 entries, so each position equals the age it shows.
            for(int i = 0; i < 18; i++)
                mValues.add(i);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scr_simple_cell, parent, false);
            View clickView = view.findViewById(R.id.clickView);
            clickView.setBackgroundResource(mBackground);
            final ViewHolder holder = new ViewHolder(view);
            clickView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Passes the age stored on the holder at bind time rather than the adapter
                    // position.
                    mListener.didSelectAge(holder.mAge);
                }
            });
            return holder;
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int i) {
            viewHolder.mTitleTextView.setTypeface(TypeFaces
                    .getInstance(mContext).ITCAvantGardeStdBook());


            // Shows the age number followed by a unit suffix.
            viewHolder.mTitleTextView.setText(String.valueOf(mValues.get(i))+" \u00e5r");
            viewHolder.mAge = mValues.get(i);

            // Comparing the position with the selected age works because position equals age. For
            // example, age 5 checks row 5, and an age outside 0 to 17 checks no row. The else
            // branch clears the mark that a recycled row may still carry.
            if (i == mSelectedAge) {
                viewHolder.mCheckMark.setVisibility(View.VISIBLE);
            } else {
                viewHolder.mCheckMark.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // Every row uses the same simple cell layout, so there is a single view type.
            return 0;
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

    }

}
