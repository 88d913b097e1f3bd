/*
 * Shows a list of accommodation categories and records the user's pick. The list comes from
 * SCRClient on first view creation, with a default category put in front, and is then kept in the
 * fragment. Tapping a row passes that row's category through the adapter's Listener to the
 * fragment. The fragment writes it into the DatePeopleFilter pending-changes instance and asks the
 * host, stored in onAttach, to pop the fragment. The adapter shows a checkmark on the row whose
 * identifier matches the category that was pending when the list was set up.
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

import com.selvotia.wheredoyouwanttogo.model.AccomodationCategory;
import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;

import java.util.List;

public class AccomodationPickerFragment extends Fragment {
  /**
   * Stays null until the server answers. Once set, later onCreateView calls build the list from it
   * without another request.
   */
  private List<AccomodationCategory> mAccomodationCategories;
  private NavigationListener mListener;
  private SimpleStringRecyclerViewAdapter mAdapter;

  public AccomodationPickerFragment() {}

  @SuppressWarnings("unused")
  public static AccomodationPickerFragment newInstance() {
    return new AccomodationPickerFragment();
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    try {
      // The host activity must implement NavigationListener. A failed cast is rethrown with a
      // message naming the activity.
      mListener = (NavigationListener) activity;
      mListener.setToolbarTitle("Boendeform");
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement NavigationListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // The root of this layout must be a RecyclerView, or the cast throws.
    final RecyclerView recyclerView = (RecyclerView) inflater.inflate(R.layout.fragment_kid_age_picker, container, false);
    if (mAccomodationCategories != null) {
      setupRecyclerView(recyclerView);
    } else {
      // The request is asynchronous, so the view is returned empty and filled in the callback. On
      // error nothing is cached, so the next onCreateView asks again.
      SCRClient.getInstance(getActivity()).getAccomodationCategories(new SCRClient.Listener<List<AccomodationCategory>>() {
        @Override
        public void onResponse(List<AccomodationCategory> response, Exception error) {
          if (response != null) {
            // This changes the returned list in place. If the server sends three categories, four
            // rows appear, with the default category at index 0.
            response.add(0, AccomodationCategory.defaultCategory());
            mAccomodationCategories = response;
            setupRecyclerView(recyclerView);
          } else {
            Log.e("TAG", "error getting posters", error);
          }
        }
      });
    }
    return recyclerView;
  }

  private void setupRecyclerView(RecyclerView recyclerView) {
    recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));

    // The selected category is read once here, so the checkmark reflects the pending category at
    // setup time only.
    mAdapter = new SimpleStringRecyclerViewAdapter(getActivity(), mAccomodationCategories, DatePeopleFilter.getPendingChangesInstance().getCategory(), new SimpleStringRecyclerViewAdapter.Listener() {
      @Override
      public void didSelectAccomodationCategory(AccomodationCategory category) {
        DatePeopleFilter.getPendingChangesInstance().setCategory(category);
        mListener.popFragment();
      }
    });
    recyclerView.setAdapter(mAdapter);
  }


  public static class SimpleStringRecyclerViewAdapter
          extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {


    private final Listener mListener;
    private final TypedValue mTypedValue = new TypedValue();
    private final Context mContext;
    private final int mBackground;
    private final List<AccomodationCategory> mValues;
    private final AccomodationCategory mSelectedCategory;

    public static class ViewHolder extends RecyclerView.ViewHolder {
      public TextView mTitleTextView;
      public AccomodationCategory mAccomodationCategory;
      private final ImageView mCheckMark;

      public ViewHolder(View view) {
        super(view);
        mTitleTextView = (TextView) view.findViewById(R.id.titleTextView);
        mCheckMark = (ImageView) view.findViewById(R.id.checkmark);
      }
    }

    public SimpleStringRecyclerViewAdapter(Context context, List<AccomodationCategory> accomodationCategories, AccomodationCategory selectedCategory, Listener listener) {
      mContext = context;
      mListener = listener;
      mSelectedCategory = selectedCategory;
      // Resolves the theme's selectableItemBackground attribute to a drawable resource id, which
      // every cell's click area gets as its background.
      context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
      mBackground = mTypedValue.resourceId;
      mValues = accomodationCategories;
    }

    @Override
    public SimpleStringRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.scr_simple_cell, parent, false);
      final View clickView = view.findViewById(R.id.clickView);
      clickView.setBackgroundResource(mBackground);
      final ViewHolder holder = new ViewHolder(view);
      // The holder's current category is read at click time, so a recycled cell reports the item
      // it was last bound to.
      clickView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          mListener.didSelectAccomodationCategory(holder.mAccomodationCategory);
        }
      });
      return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
      holder.mTitleTextView.setTypeface(TypeFaces.getInstance(mContext).ITCAvantGardeStdBook());
      holder.mTitleTextView.setText(mValues.get(position).getTitle());
      holder.mAccomodationCategory = mValues.get(position);
      // Selected when identifiers are the same reference (including both null) or have equal values
      if (holder.mAccomodationCategory.getIdentifier() == mSelectedCategory.getIdentifier() || (holder.mAccomodationCategory.getIdentifier() != null && mSelectedCategory.getIdentifier() != null && holder.mAccomodationCategory.getIdentifier().intValue() == mSelectedCategory.getIdentifier().intValue())) {
        // For example, two distinct Integer objects both holding 500 fail the reference test but
        // pass the intValue test, so the checkmark shows.
        holder.mCheckMark.setVisibility(View.VISIBLE);
      } else {
        // Recycled cells may still show a checkmark from an earlier bind, so it is hidden
        // explicitly.
        holder.mCheckMark.setVisibility(View.GONE);
      }
    }

    @Override
    public int getItemCount() {
      return mValues.size();
    }

    @Override
    public int getItemViewType(int position) {
      // Every row uses the same cell layout.
      return 0;
    }

    public interface Listener {
      public void didSelectAccomodationCategory(AccomodationCategory category);
    }
  }
}
