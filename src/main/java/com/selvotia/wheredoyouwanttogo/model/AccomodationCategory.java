/*
 * Immutable pair of a title and a numeric identifier; defaultCategory gives a fresh instance
 * titled "Alla" with a null identifier, which DatePeopleFilter starts with.
 */
package com.selvotia.wheredoyouwanttogo.model;

public class AccomodationCategory
{
	private final String mTitle;
	private final Number mIdentifier;

	public AccomodationCategory(String title, Number identifier)
	{
		mTitle = title;
		mIdentifier = identifier;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public Number getIdentifier()
	{
		return mIdentifier;
	}

	public static AccomodationCategory defaultCategory()
	{
		return new AccomodationCategory("Alla", null);
	}
}
