package com.selvotia.wheredoyouwanttogo.model;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Static pair of filters: the saved one and a pending copy that is edited, then copied into the
 * saved one by savePendingChanges().
 */
public class DatePeopleFilter
{
	private static DatePeopleFilter sInstance;
	private static DatePeopleFilter sPendingChangesInstance;

	private Date mStartDate;
	private Date mEndDate;

	private int mAdults;
	private List<Integer> mKidAges;

	private AccomodationCategory mCategory;

	private Facility mFacility;

	public static DatePeopleFilter getSavedInstance()
	{
		return sInstance;
	}

	/**
	 * Drops only the saved filter; any pending copy remains.
	 */
	public static void clear()
	{
		sInstance = null;
	}

	/**
	 * Returns the same pending copy until it is saved or cleared. Dates and the kid list are
	 * copied, so edits don't reach the saved filter; category and facility are shared.
	 */
	public static DatePeopleFilter getPendingChangesInstance()
	{
		if (sPendingChangesInstance == null)
		{
			sPendingChangesInstance = new DatePeopleFilter();

			if (sInstance != null)
			{
				// Start must be set before end: setStartDate moves the end to keep the day count,
				// and the following setEndDate sets the final end.
				sPendingChangesInstance.setStartDate((Date) sInstance.getStartDate().clone());
				sPendingChangesInstance.setEndDate((Date) sInstance.getEndDate().clone());
				sPendingChangesInstance.setAdults(sInstance.getAdults());
				sPendingChangesInstance.setKidAges(new ArrayList<Integer>(sInstance.getKidAges()));
				sPendingChangesInstance.setCategory(sInstance.getCategory());
				sPendingChangesInstance.setFacility(sInstance.getFacility());
			}
		}

		return sPendingChangesInstance;
	}

	public static void clearPendingChanges()
	{
		sPendingChangesInstance = null;
	}

	public static void savePendingChanges()
	{
		if (sPendingChangesInstance != null)
		{
			if (sInstance == null)
			{
				sInstance = new DatePeopleFilter();
			}

			// Same order as above: start first, then end.
			sInstance.setStartDate((Date) sPendingChangesInstance.getStartDate().clone());
			sInstance.setEndDate((Date) sPendingChangesInstance.getEndDate().clone());
			sInstance.setAdults(sPendingChangesInstance.getAdults());
			sInstance.setKidAges(new ArrayList<Integer>(sPendingChangesInstance.getKidAges()));
			sInstance.setCategory(sPendingChangesInstance.getCategory());
			sInstance.setFacility(sPendingChangesInstance.getFacility());

			sPendingChangesInstance = null;
		}
	}


	/* Custom methods */
	private DatePeopleFilter()
	{
		// Defaults give a one-day span from local midnight today.
		mStartDate = getDatePart(new Date()); 											// Starting today
		mEndDate = addDays(mStartDate, 1); 												// Adding the same date one day later
		mAdults = 2; 																	// Adding two grown-ups by default
		mKidAges = new ArrayList<Integer>(); 											// Empty array (No kids by default)
		mCategory = AccomodationCategory.defaultCategory();
	}

	/**
	 * Whole days between the two local midnights; abs() keeps the count positive if end precedes
	 * start. Rounding counts a 23- or 25-hour day across a daylight saving change as one day.
	 */
	public int getDays()
	{
		Date sDate = getDatePart(mStartDate);
		Date eDate = getDatePart(mEndDate);
		long milis1 = sDate.getTime();
		long milis2 = eDate.getTime();

		// calculate difference in milliseconds
		long diff = Math.abs(milis2 - milis1);

		// calculate difference in days
		return (int) Math.round(diff / (1000.0 * 60 * 60 * 24));
	}

	public void setDays(int days)
	{
		mEndDate = addDays(mStartDate, days);
	}

	/**
	 * Midnight of the same day in the device's default time zone.
	 */
	private Date getDatePart(final Date date)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal.getTime();
	}


	/**
	 * Midnight of the day that many calendar days after the date's day, so that a daylight saving
	 * change on the way moves no midnight.
	 */
	private Date addDays(final Date date, int days)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(getDatePart(date));
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}

	/* Default getters and setters */
	public Date getStartDate()
	{
		return mStartDate;
	}

	public void setStartDate(Date startDate)
	{
		// Read before the start changes, so a 3-day span still ends 3 days after the new start.
		int days = getDays();
		mStartDate = getDatePart(startDate);
		mEndDate = addDays(mStartDate, days); // Keeping the same number of days
	}

	public Date getEndDate()
	{
		return mEndDate;
	}

	/**
	 * The start is not adjusted, so the end can be set before it.
	 */
	public void setEndDate(Date endDate)
	{
		mEndDate = getDatePart(endDate);
	}

	public int getAdults()
	{
		return mAdults;
	}

	public void setAdults(int adults)
	{
		mAdults = adults;
	}

	public List<Integer> getKidAges()
	{
		return mKidAges;
	}

	public void setKidAges(List<Integer> kidAges)
	{
		mKidAges = kidAges;
	}

	public AccomodationCategory getCategory()
	{
		return mCategory;
	}

	public void setCategory(AccomodationCategory category)
	{
		this.mCategory = category;
	}

	public Facility getFacility()
	{
		return mFacility;
	}

	public void setFacility(Facility facility)
	{
		this.mFacility = facility;
	}
}
