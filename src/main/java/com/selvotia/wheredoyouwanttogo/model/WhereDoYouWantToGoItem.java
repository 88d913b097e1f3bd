/*
 * One row of the destination list, whose kind is given by the TYPE_ constants. Equality and hash
 * use only the id, so two section headers, which both have a null id, are equal even when their
 * names differ.
 */
package com.selvotia.wheredoyouwanttogo.model;

public class WhereDoYouWantToGoItem
{
	public static final int TYPE_SECTION_HEADER = 0;
	public static final int TYPE_GEO = 1;
	public static final int TYPE_ACCOMMODATION = 2;
	public static final int TYPE_VICINITY = -1;

	private final String mName;
	private final String mId;
	private final int mType;

	public WhereDoYouWantToGoItem(String name, String id, int type)
	{
		mName = name;
		mId = id;
		mType = type;
	}

	public String getName()
	{
		return mName;
	}

	public String getId()
	{
		return mId;
	}

	public int getType()
	{
		return mType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		WhereDoYouWantToGoItem that = (WhereDoYouWantToGoItem) o;

		// Null-safe id comparison; name and type are ignored.
		if (mId != null ? !mId.equals(that.mId) : that.mId != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		return mId != null ? mId.hashCode() : 0;
	}
}
