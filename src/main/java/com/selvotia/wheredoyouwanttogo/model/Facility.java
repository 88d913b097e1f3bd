/*
 * Immutable title and string identifier pair, held by DatePeopleFilter as its selected facility,
 * which stays null until one is set.
 */
package com.selvotia.wheredoyouwanttogo.model;

public class Facility
{
	private final String mTitle;

	private final String mIdentifier;

	public Facility(String title, String identifier)
	{
		mTitle = title;
		mIdentifier = identifier;
	}

	public String getTitle()
	{
		return mTitle;
	}

	public String getIdentifier()
	{
		return mIdentifier;
	}
}
