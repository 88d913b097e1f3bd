/*
 * Immutable poster entry with title, subtitle, image URL, product ids and optional child posters,
 * so posters can form a tree. The isParent flag is stored on its own and is not derived from
 * whether children exist. Parcelling is recursive: children go through writeTypedList and come
 * back through Poster.CREATOR.
 */
package com.selvotia.wheredoyouwanttogo.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Poster implements Parcelable
{
	private final String mTitle;
	private final String mSubtitle;
	private final String mImageURL;
	private final List<String> mProductIds;
	private final List<Poster> mChildren;

	private final boolean mIsParent;

	public Poster(String title, String subtitle, String imageURL, List<String> productIds, List<Poster> children, boolean isParent)
	{
		mTitle = title;
		mSubtitle = subtitle;
		mImageURL = imageURL;
		// Both lists are copied so later changes to the caller's lists do not affect this poster;
		// null stays null.
		mProductIds = productIds != null ? new ArrayList<String>(productIds) : null;
		mChildren = children != null ? new ArrayList<Poster>(children) : null;
		mIsParent = isParent;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getSubtitle()
	{
		return mSubtitle;
	}

	public String getImageURL()
	{
		return mImageURL;
	}

	public List<String> getProductIds()
	{
		return mProductIds != null ? new ArrayList<String>(mProductIds) : null;
	}

	public List<Poster> getChildren()
	{
		// Shallow copy: the list is new but the child Poster objects are the same instances.
		return mChildren != null ? new ArrayList<Poster>(mChildren) : null;
	}

	public boolean isParent()
	{
		return mIsParent;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags)
	{
		parcel.writeString(mTitle);
		parcel.writeString(mSubtitle);
		parcel.writeString(mImageURL);
		parcel.writeStringList(mProductIds);
		parcel.writeTypedList(mChildren);
		// Parcel has no boolean writer here, so the flag is stored as 1 or 0 and read back as
		// nonzero.
		parcel.writeInt(mIsParent ? 1 : 0);
	}

	public static final Creator<Poster> CREATOR = new Creator<Poster>() {
		@Override
		public Poster createFromParcel(Parcel in) {
			return new Poster(in);
		}

		@Override
		public Poster[] newArray(int size) {
			return new Poster[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them.
	 */
	private Poster(Parcel in)
	{
		mTitle = in.readString();
		mSubtitle = in.readString();
		mImageURL = in.readString();
		mProductIds = new ArrayList<String>();
		in.readStringList(mProductIds);
		mChildren = new ArrayList<Poster>();
		// Rebuilds each child through the same CREATOR, recursing down the tree.
		in.readTypedList(mChildren, Poster.CREATOR);
		mIsParent = in.readInt() != 0;
	}
}
