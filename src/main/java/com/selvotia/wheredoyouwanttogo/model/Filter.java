/*
 * Immutable search filter of geo id, product ids, location and sorting code, assembled through
 * BUILDER and passed between Android components as a Parcelable. The product list is copied on the
 * way in and on the way out, so neither the builder's list nor a caller's copy can change a built
 * filter.
 */
package com.selvotia.wheredoyouwanttogo.model;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Filter implements Parcelable
{
	/**
	 * Codes accepted by BUILDER.sorting; a new BUILDER starts with SORTING_ALPHA.
	 */
	public static final String SORTING_RATING = "rd";
	public static final String SORTING_ALPHA = "aa";
	public static final String SORTING_PRICE = "pa";
	public static final String SORTING_DISTANCE = "ia";

	private final String mGeoId;
	private final List<String> mProductIds;
	private final Location mLocation;
	private final String mSorting;

	private Filter(String geoId, List<String> productIds, Location location, String sorting)
	{
		mGeoId = geoId;
		// Copies the list, so changes to the caller's list after build() do not reach the filter;
		// null stays null.
		mProductIds = productIds != null ? new ArrayList<String>(productIds) : null;
		mLocation = location;
		mSorting = sorting;
	}

	public String getGeoId()
	{
		return mGeoId;
	}

	public List<String> getProductIds()
	{
		// Returns a copy each call, so callers cannot modify the filter's list.
		return mProductIds != null ? new ArrayList<String>(mProductIds) : null;
	}

	public Location getLocation()
	{
		return mLocation;
	}

	public String getSorting()
	{
		return mSorting;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(mGeoId);
		parcel.writeStringList(mProductIds);
		// Fields are written in a fixed order that Filter(Parcel) reads back in the same order;
		// reordering one side alone assigns values to the wrong fields.
		parcel.writeParcelable(mLocation, flags);
		parcel.writeString(mSorting);
	}

	public static final Creator<Filter> CREATOR = new Creator<Filter>() {
		@Override
		public Filter createFromParcel(Parcel in) {
			return new Filter(in);
		}

		@Override
		public Filter[] newArray(int size) {
			return new Filter[size];
		}
	};

	private Filter(Parcel in)
	{
		mGeoId = in.readString();
		mProductIds = new ArrayList<String>();
		in.readStringList(mProductIds);
		// Location is read with its own class loader, matching the writeParcelable call above.
		mLocation = in.readParcelable(Location.class.getClassLoader());
		mSorting = in.readString();
	}

	/**
	 * Collects optional fields and creates the Filter only in build(); any field never set stays
	 * null except sorting.
	 */
	public static final class BUILDER
	{
		private String mGeoId;
		private List<String> mProductIds;
		private Location mLocation;
		private String mSorting;

		public BUILDER()
		{
			mSorting = SORTING_ALPHA;
		}

		public BUILDER geoId(String geoId)
		{
			mGeoId = geoId;
			return this;
		}

		public BUILDER productIds(List<String> productIds)
		{
			mProductIds = productIds;
			return this;
		}

		public BUILDER location(Location location)
		{
			mLocation = location;
			return this;
		}

		public BUILDER sorting(String sorting)
		{
			mSorting = sorting;
			return this;
		}

		public Filter build()
		{
			return new Filter(mGeoId, mProductIds, mLocation, mSorting);
		}

	}
}
