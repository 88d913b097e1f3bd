/*
 * Lets the user edit a shared travel filter (start date, nights, adults, kids with their ages, and
 * optionally category and facility) as rows in a RecyclerView, then saves and stores it when the
 * search button is pressed. On create, when DatePeopleFilter has no saved instance yet, the last
 * stored filter is loaded from the activity's preferences into the pending-changes instance, and
 * the adapter edits that pending instance directly. Pressing search calls savePendingChanges,
 * writes the saved instance back to preferences as JSON, sends a Parse analytics event and pops
 * the fragment. The host activity must implement NavigationListener, which sets the toolbar title
 * and pushes and pops picker fragments. Inside the adapter, mValues is the row model and
 * mKidsPosition tracks the kids stepper row, so rows can be inserted and removed as the date
 * picker opens and kids are added or dropped.
 */
package com.selvotia.wheredoyouwanttogo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.DatePicker;
import android.widget.TextView;

import com.selvotia.wheredoyouwanttogo.model.DatePeopleFilter;
import com.parse.ParseAnalytics;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePeopleFilterFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores whether the category and facility rows are shown.
     */
    private static final String ARG_SHOW_EXTRA = "showExtraFilterOptions";
    /**
     * Preferences key for the JSON form of the filter; read in readDatePeopleFilter and written in
     * writeDatePeopleFilter.
     */
    private static final String PREF_KEY_DATE_PEOPLE_FILTER = "prefKeyDatePeopleFilter";

    /**
     * The host activity, cast in onAttach; toolbar title and all fragment navigation go through
     * it.
     */
    private NavigationListener mListener;

    private boolean mShowExtraFilterOptions;
    private SimpleStringRecyclerViewAdapter mAdapter;

    /**
     * The flag travels in the arguments Bundle, so the framework can recreate the fragment with
     * the same value; onCreate reads it back.
     */
    public static DatePeopleFilterFragment newInstance(boolean showExtraFilterOptions) {
        DatePeopleFilterFragment fragment = new DatePeopleFilterFragment();
        Bundle args = new Bundle();
        args.putBoolean(ARG_SHOW_EXTRA, showExtraFilterOptions);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast throws ClassCastException when the activity lacks NavigationListener; it is
            // rethrown with a message naming the activity.
            mListener = (NavigationListener) activity;
            mListener.setToolbarTitle("Datum & resesällskap");
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement NavigationListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the flag keeps its default false, so the category and facility rows
        // stay hidden.
        if (getArguments() != null) {
            mShowExtraFilterOptions = getArguments().getBoolean(ARG_SHOW_EXTRA);
        }

        // Preferences are loaded only while no saved filter exists, so a filter saved earlier in
        // this process is not replaced by the stored copy. The loaded values land in the pending
        // instance, which the adapter edits next.
        if (DatePeopleFilter.getSavedInstance() == null) {
            readDatePeopleFilter();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_date_people_filter, container, false);
        // Set the adapter
        RecyclerView rv = (RecyclerView) root.findViewById(R.id.recycler_view);
        setupRecyclerView(rv);

        Button button = (Button) root.findViewById(R.id.search_button);
        button.setTypeface(TypeFaces.getInstance(getActivity()).AvantGardeBook());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Called for its effect only; its return value is discarded. savePendingChanges
                // runs before the saved instance is written and reported below.
                DatePeopleFilter.getPendingChangesInstance();
                DatePeopleFilter.savePendingChanges();

                writeDatePeopleFilter(DatePeopleFilter.getSavedInstance());

                // The date range is formatted in the default locale's FULL date style and joined
                // by a hyphen; adults becomes a string through concatenation with "".
                DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                Map<String, String> map = new HashMap<String, String>();
                map.put(
                        "dateRange",
                        df.format(DatePeopleFilter.getSavedInstance().getStartDate()) + "-" +
                        df.format(DatePeopleFilter.getSavedInstance().getEndDate()));
                map.put(
                        "adults",
                        DatePeopleFilter.getSavedInstance().getAdults() + "");
                // Category and facility can be null, for example when no facility was chosen; an
                // empty string is sent in that case.
                map.put(
                        "category",
                        DatePeopleFilter.getSavedInstance().getCategory() != null ?
                                DatePeopleFilter.getSavedInstance().getCategory().getTitle() : "");
                map.put(
                        "facility",
                        DatePeopleFilter.getSavedInstance().getFacility() != null ?
                                DatePeopleFilter.getSavedInstance().getFacility().getTitle() : "");
                // The event is sent in the background, so popping the fragment next does not wait
                // for it.
                ParseAnalytics.trackEventInBackground("search-filter", map);

                mListener.popFragment();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        // Reapplied on every resume, as the fragment can resume without a new onAttach, such as
        // when a pushed picker fragment is popped.
        mListener.setToolbarTitle("Datum & resesällskap");
        super.onResume();
    }

    /**
     * Merges the stored JSON into the pending filter and returns it. Stored dates replace the
     * pending ones only when the stored start is later than the pending start, and the end date
     * moves with the start. Adults and kid ages are taken from storage whatever the dates. A
     * JSONException stops parsing where it occurs and is swallowed, so fields set before it keep
     * their stored values and later fields keep the pending ones.
     */
    private DatePeopleFilter readDatePeopleFilter() {
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        String filterString = sharedPref.getString(PREF_KEY_DATE_PEOPLE_FILTER, null);
        DatePeopleFilter filter = DatePeopleFilter.getPendingChangesInstance();
        if (filterString != null) {
            try {
                JSONObject jsonObject = new JSONObject(filterString);
                // Values are read with getString and then parsed, matching writeDatePeopleFilter,
                // which stores startDate, endDate and adults as numbers.
                Date startDate = new Date(new Long(jsonObject.getString("startDate")));
                if (startDate.after(filter.getStartDate())) {
                    filter.setStartDate(startDate);
                    filter.setEndDate(new Date(new Long(jsonObject.getString("endDate"))));
                }
                filter.setAdults(new Integer(jsonObject.getString("adults")));

                JSONArray kidAges = jsonObject.getJSONArray("kidAges");
                // The kid age list is replaced rather than appended to, so a second read cannot
                // duplicate ages.
                filter.setKidAges(new ArrayList<Integer>());
                for (int i = 0; i < kidAges.length(); i++)
                    filter.getKidAges().add(kidAges.getInt(i));

            } catch (JSONException e) {

            }
        }
        return filter;
    }

    /**
     * Only start date, end date, adults and kid ages are stored, with dates as epoch milliseconds.
     * Category, facility and nights are not written. On a fresh JSONObject each accumulate acts
     * like put because no key repeats.
     */
    private void writeDatePeopleFilter(DatePeopleFilter filter) {
        JSONObject itemJSON = new JSONObject();
        try {
            itemJSON.accumulate("startDate", filter.getStartDate().getTime());
            itemJSON.accumulate("endDate", filter.getEndDate().getTime());
            itemJSON.accumulate("adults", filter.getAdults());
            JSONArray kidAges = new JSONArray(filter.getKidAges());
            itemJSON.accumulate("kidAges", kidAges);
        } catch (JSONException e) {

        }

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(PREF_KEY_DATE_PEOPLE_FILTER, itemJSON.toString());
        // commit writes synchronously, so the value is stored before the search click goes on to
        // pop the fragment.
        editor.commit();

    }

    /**
     * The three callbacks turn taps on list rows into picker fragments pushed through the host.
     * The adapter gets the pending filter, so every stepper change edits that object directly.
     */
    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        SimpleStringRecyclerViewAdapter.Listener listener = new SimpleStringRecyclerViewAdapter.Listener() {
            @Override
            public void pushKidAgePicker(int kidIndex, int kidAge) {
                // kidIndex and the current age both come from the adapter's kid age row click.
                mListener.pushFragment(
                        KidAgePickerFragment.newInstance(kidIndex, kidAge));
            }

            @Override
            public void pushCategoryPicker() {
                mListener.pushFragment(
                        AccomodationPickerFragment.newInstance());
            }

            @Override
            public void pushFacilityPicker() {
                mListener.pushFragment(
                        FacilityPickerFragment.newInstance());
            }
        };
        recyclerView.setAdapter(
                mAdapter = new SimpleStringRecyclerViewAdapter(
                        getActivity(),
                        DatePeopleFilter.getPendingChangesInstance(),
                        mShowExtraFilterOptions, listener));
    }

    public static class SimpleStringRecyclerViewAdapter
            extends RecyclerView.Adapter<SimpleStringRecyclerViewAdapter.ViewHolder> {

        /**
         * Receives the theme's selectableItemBackground, resolved once in the constructor;
         * mBackground keeps its resource id for every clickable view.
         */
        private final TypedValue mTypedValue = new TypedValue();
        private final Listener mRecyclerViewListener;
        private int mBackground;
        /**
         * Row model in display order. Rows are inserted and removed here together with notifyItem
         * calls, so indexes must match what the RecyclerView shows.
         */
        private List<Cell> mValues;
        /**
         * Type codes returned by the Cell classes; getItemViewType hands them straight to
         * onCreateViewHolder.
         */
        private static final int VIEW_TYPE_BUTTON_CELL = 0;
        private static final int VIEW_TYPE_STEPPER_CELL = 1;
        private static final int VIEW_TYPE_SPACING_CELL = 2;
        private static final int VIEW_TYPE_DATE_CELL = 3;
        private final Context mContext;
        /**
         * Adapter position of the kids stepper row, set when that row binds and shifted by one
         * when the date picker row opens or closes; kid age row i sits at mKidsPosition + 1 + i.
         */
        private int mKidsPosition;
        private final DatePeopleFilter mFilter;
        /**
         * True while a DateCell sits in mValues directly under the date button.
         */
        private boolean mDatePickerVisible = false;

        public SimpleStringRecyclerViewAdapter(Context context, DatePeopleFilter filter, boolean showExtraFilterOptions, Listener listener) {
            context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
            mBackground = mTypedValue.resourceId;
            mContext = context;
            mRecyclerViewListener = listener;
            mFilter = filter;

            // Initial rows: spacer 0, date button 1, nights stepper 2, spacer 3, adults 4, kids 5,
            // then one age row per stored kid. With two kids the ages sit at 6 and 7 and the
            // optional block starts at 8.
            mValues = new ArrayList<Cell>();

            mValues.add(new SpacingCell());

            mValues.add(new ButtonCell("Incheckning", "date" ));

            mValues.add(new StepperCell("days"));

            mValues.add(new SpacingCell());

            mValues.add(new StepperCell("adults"));
            mValues.add(new StepperCell("kids"));

            for (int i = 0; i < mFilter.getKidAges().size(); i++) {
                mValues.add(new ButtonCell("Ålder på barn " + (i + 1), "kidage" ));
            }

            // With extra options, a spacer precedes each of the category and facility rows; three
            // trailing spacers end the list in both cases.
            if (showExtraFilterOptions) {
                mValues.add(new SpacingCell());
                mValues.add(new ButtonCell("Boendeform", "category" ));

                mValues.add(new SpacingCell());
                mValues.add(new ButtonCell("Faciliteter", "facility" ));
            }

            mValues.add(new SpacingCell());
            mValues.add(new SpacingCell());
            mValues.add(new SpacingCell());
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final ViewHolder holder;

            // Click listeners are attached once per holder and read holder.mBoundItem at click
            // time, so a recycled holder acts on whichever cell it is bound to now.
            if (viewType == VIEW_TYPE_BUTTON_CELL) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_people_filter_button_cell, parent, false);
                View v = view.findViewById(R.id.clickView);
                v.setBackgroundResource(mBackground);
                holder = new SimpleStringRecyclerViewAdapter.ViewHolder(view);
                holder.mLabelTextView.setTypeface(TypeFaces.getInstance(mContext).AvantGardeBook());
                holder.mValueTextView.setTypeface(TypeFaces.getInstance(mContext).AvantGardeBook());
                v.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ButtonCell cell = (ButtonCell) holder.mBoundItem;
                        // The date row toggles a DateCell at index 2, directly below the date
                        // button at 1; the value of VIEW_TYPE_SPACING_CELL, 2, is used as that
                        // index. mKidsPosition moves with it because every lower row shifts by
                        // one, for example the kids stepper from 5 to 6.
                        if (cell.getWhat().equals("date")) {
                            if (mDatePickerVisible) {
                                mValues.remove(VIEW_TYPE_SPACING_CELL);
                                notifyItemRemoved(VIEW_TYPE_SPACING_CELL);
                                mKidsPosition--;
                                mDatePickerVisible = false;
                            } else {
                                mValues.add(VIEW_TYPE_SPACING_CELL, new DateCell());
                                notifyItemInserted(VIEW_TYPE_SPACING_CELL);
                                mKidsPosition++;
                                mDatePickerVisible = true;
                            }

                        } else if (cell.getWhat().equals("kidage")) {
                            // Kid age rows follow the kids stepper in order, so kid i sits at
                            // mKidsPosition + 1 + i. With the stepper at 5, the row at 7 is kid
                            // index 1. The row's current position is read, as the date picker
                            // row moves the rows below it without binding them again.
                            mRecyclerViewListener.pushKidAgePicker(
                                    holder.getAdapterPosition() - mKidsPosition - 1,
                                    mFilter.getKidAges().get(holder.getAdapterPosition() - mKidsPosition - 1)
                            );
                        } else if (cell.getWhat() == "category") {
                            mRecyclerViewListener.pushCategoryPicker();
                        } else if (cell.getWhat() == "facility") {
                            mRecyclerViewListener.pushFacilityPicker();
                        }
                    }
                });
            } else if (viewType == VIEW_TYPE_DATE_CELL) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_people_filter_date_cell, parent, false);

                holder = new SimpleStringRecyclerViewAdapter.ViewHolder(view);

                DatePicker datePicker = (DatePicker) view.findViewById(R.id.datePicker);
                // The spinner form is shown, the minimum date is today at 0:00:00 local time so
                // earlier days cannot be picked, and the picker opens on the filter's start date.
                datePicker.setCalendarViewShown(false);
                Calendar cal = Calendar.getInstance();
                cal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
                datePicker.setMinDate(cal.getTimeInMillis());
                cal.setTime(mFilter.getStartDate());
                datePicker.updateDate(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
                // The listener sits on the inner CalendarView; a chosen day becomes the new start
                // date at local midnight and row 1, the date button, is rebound to show it. Only
                // the start date changes here.
                datePicker.getCalendarView().setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                    @Override
                    public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayInMonth) {
                        mFilter.setStartDate(new GregorianCalendar(year, month, dayInMonth).getTime());
                        notifyItemChanged(1);
                    }

                });

            } else if (viewType == VIEW_TYPE_STEPPER_CELL) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_people_filter_stepper_cell, parent, false);
                TextView minusButton = (TextView) view.findViewById(R.id.minusButton);
                minusButton.setBackgroundResource(mBackground);
                TextView plusButton = (TextView) view.findViewById(R.id.plusButton);
                plusButton.setBackgroundResource(mBackground);

                holder = new SimpleStringRecyclerViewAdapter.ViewHolder(view);
                holder.mValueTextView.setTypeface(TypeFaces.getInstance(mContext).AvantGardeBook());

                minusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each stepper lowers its value only above its floor: nights and adults
                        // stop at 1, kids at 0. The label switches between singular and plural
                        // forms.
                        StepperCell cell = (StepperCell) holder.mBoundItem;
                        if (cell.getWhat().equals("days")) {
                            if (mFilter.getDays() > 1) {
                                mFilter.setDays(mFilter.getDays() - 1);
                                holder.mValueTextView.setText(mFilter.getDays() + (mFilter.getDays() > 1 ? " nätter" : " natt"));
                                updateMinusButton(holder);
                            }
                        } else if (cell.getWhat().equals("adults")) {
                            if (mFilter.getAdults() > 1) {
                                mFilter.setAdults(mFilter.getAdults() - 1);
                                holder.mValueTextView.setText(mFilter.getAdults() + (mFilter.getAdults() > 1 ? " vuxna" : " vuxen"));
                                updateMinusButton(holder);
                            }
                        } else if (cell.getWhat().equals("kids")) {
                            if (mFilter.getKidAges().size() > 0) {
                                // Computed before the last age is removed: with the kids stepper
                                // at 5 and two kids, kidPos is 7, the last kid's row, which is the
                                // one dropped.
                                int kidPos = mKidsPosition + mFilter.getKidAges().size();
                                mFilter.getKidAges().remove(mFilter.getKidAges().size() - 1);
                                holder.mValueTextView.setText(mFilter.getKidAges().size() + " barn");

                                mValues.remove(kidPos);
                                notifyItemRemoved(kidPos);

                                // Refreshes the minus color, since the count may just have reached
                                // its floor.
                                updateMinusButton(holder);
                            }
                        }
                    }
                });

                plusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        StepperCell cell = (StepperCell) holder.mBoundItem;
                        // Nights have no upper limit; adults stop at 9 and kids at 6.
                        if (cell.getWhat().equals("days")) {
                            mFilter.setDays(mFilter.getDays() + 1);
                            holder.mValueTextView.setText(mFilter.getDays() + (mFilter.getDays() > 1 ? " nätter" : " natt"));
                            updateMinusButton(holder);
                        } else if (cell.getWhat().equals("adults")) {
                            if (mFilter.getAdults() < 9) {
                                mFilter.setAdults(mFilter.getAdults() + 1);
                                holder.mValueTextView.setText(mFilter.getAdults() + (mFilter.getAdults() > 1 ? " vuxna" : " vuxen"));
                                updateMinusButton(holder);
                            }
                        } else if (cell.getWhat().equals("kids")) {
                            if (mFilter.getKidAges().size() < 6) {
                                // A new kid starts at age 0 and its row goes right after the last
                                // age row: with the stepper at 5 and one kid at 6, the size
                                // becomes 2, so the row labelled 2 is inserted at 7.
                                mFilter.getKidAges().add(0);
                                holder.mValueTextView.setText(mFilter.getKidAges().size() + " barn");

                                int kidPos = mKidsPosition + mFilter.getKidAges().size();
                                mValues.add(kidPos, new ButtonCell("Ålder på barn " + (mFilter.getKidAges().size()), "kidage"));
                                notifyItemInserted(kidPos);

                                updateMinusButton(holder);
                            }
                        }
                    }
                });
            } else if (viewType == VIEW_TYPE_SPACING_CELL) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_people_filter_spacer_cell, parent, false);
                holder = new SimpleStringRecyclerViewAdapter.ViewHolder(view);
            } else {
                // Each Cell class returns one of the four types handled above, so rows from
                // mValues do not reach this branch.
                holder = null;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            // The bound cell is kept on the holder so the listeners made in onCreateViewHolder
            // know which row they serve.
            holder.mBoundItem = mValues.get(position);
            if (holder.mBoundItem.getType() == VIEW_TYPE_BUTTON_CELL) {
                ButtonCell cell = (ButtonCell) holder.mBoundItem;
                holder.mLabelTextView.setText(holder.mBoundItem.getTitle());
                if (cell.getWhat() == "date") {
                    DateFormat df = DateFormat.getDateInstance(DateFormat.FULL);
                    holder.mValueTextView.setText(
                            df.format(mFilter.getStartDate()));
                } else if (cell.getWhat() == "kidage") {
                    // Requires mKidsPosition to already hold the kids stepper's position, which is
                    // recorded when that stepper row binds.
                    holder.mValueTextView.setText(String.valueOf(mFilter.getKidAges().get(position - mKidsPosition - 1)) + " år");
                } else if (cell.getWhat() == "category") {
                    holder.mValueTextView.setText(mFilter.getCategory().getTitle());
                } else if (cell.getWhat() == "facility") {
                    holder.mValueTextView.setText(mFilter.getFacility() == null ? "Ingen vald" : mFilter.getFacility().getTitle());
                }
            } else if (holder.mBoundItem.getType() == VIEW_TYPE_STEPPER_CELL) {
                StepperCell cell = (StepperCell) holder.mBoundItem;
                if (cell.getWhat() == "days") {
                    holder.mValueTextView.setText(mFilter.getDays() + (mFilter.getDays() > 1 ? " nätter" : " natt"));
                } else if (cell.getWhat() == "adults") {
                    holder.mValueTextView.setText(mFilter.getAdults() + (mFilter.getAdults() > 1 ? " vuxna" : " vuxen"));
                } else if (cell.getWhat() == "kids") {
                    holder.mValueTextView.setText(mFilter.getKidAges().size() + " barn");
                    // Recording the position here is what feeds the kid age row arithmetic in
                    // binding, clicks and stepper add and remove.
                    mKidsPosition = position;
                }
                updateMinusButton(holder);
            }
        }

        /**
         * Colors the minus button with the accent color when pressing it would change the value
         * (nights or adults above 1, at least one kid) and with the default secondary text color
         * otherwise. The cast limits it to holders bound to a StepperCell.
         */
        private void updateMinusButton(ViewHolder holder) {
            boolean isOrange = false;
            StepperCell cell = (StepperCell) holder.mBoundItem;
            if (cell.getWhat().equals("days")) {
                if (mFilter.getDays() > 1) {
                    isOrange = true;
                }
            } else if (cell.getWhat().equals("adults")) {
                if (mFilter.getAdults() > 1) {
                    isOrange = true;
                }
            } else if (cell.getWhat().equals("kids")) {
                if (mFilter.getKidAges().size() > 0) {
                    isOrange = true;
                }
            }

            if (isOrange) {
                holder.mMinusTextView.setTextColor(mContext.getResources().getColor(R.color.accent));
            } else {
                holder.mMinusTextView.setTextColor(mContext.getResources().getColor(R.color.secondary_text_default_material_light));
            }
        }

        @Override
        public int getItemViewType(int position) {
            return mValues.get(position).getType();
        }

        @Override
        public int getItemCount() {
            return mValues.size();
        }

        /**
         * All three views are looked up in every inflated layout; which of them exist depends on
         * the layout, and mMinusTextView is used only for stepper rows.
         */
        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView mLabelTextView;
            public final TextView mValueTextView;
            public final TextView mMinusTextView;

            /**
             * Set on every bind and not final, since recycled holders are rebound to other cells.
             */
            public Cell mBoundItem;

            public ViewHolder(View view) {
                super(view);
                mLabelTextView = (TextView) view.findViewById(R.id.labelTextView);
                mValueTextView = (TextView) view.findViewById(R.id.valueTextView);
                mMinusTextView = (TextView) view.findViewById(R.id.minusButton);
            }
        }

        /**
         * getType picks the layout through getItemViewType; getTitle is the label for button rows
         * and null for the other kinds.
         */
        private interface Cell{
            int getType();
            String getTitle();
        }

        private static class SpacingCell implements Cell {
            public int getType() { return VIEW_TYPE_SPACING_CELL; }
            public String getTitle() { return null; }
        }

        private static class DateCell implements Cell {
            public int getType() { return VIEW_TYPE_DATE_CELL; }
            public String getTitle() { return null; }
        }

        /**
         * getWhat returns "days", "adults" or "kids", the tag that click and bind code branches
         * on.
         */
        private static class StepperCell implements  Cell {
            private final String mWhat;
            public StepperCell(String what) { mWhat = what;}
            public String getWhat() { return mWhat;}
            public int getType() { return VIEW_TYPE_STEPPER_CELL; }
            public String getTitle() { return null; }
        }

        /**
         * The title is the visible label; the tag ("date", "kidage", "category" or "facility")
         * selects what a click opens and what value is bound.
         */
        private static class ButtonCell implements Cell {
            private final String mTitle;
            private final String mWhat;
            public ButtonCell(String title, String what) {mTitle = title; mWhat = what;}
            public int getType() {return VIEW_TYPE_BUTTON_CELL;}
            public String getTitle() { return mTitle;}
            public String getWhat() {return mWhat;}
        }

        /**
         * Implemented by the fragment, which turns each call into a pushed picker fragment.
         */
        public interface Listener {
            void pushKidAgePicker(int kidIndex, int kidAge);
            void pushCategoryPicker();
            void pushFacilityPicker();
        }
    }


}
