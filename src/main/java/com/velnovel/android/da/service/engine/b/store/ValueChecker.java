package com.velnovel.android.da.service.engine.b.store;

public interface ValueChecker
{

	/**
	 * Takes a survey id and answers whether that survey was completed.
	 */
	public boolean hasCompletedSurvey(int surveyId);

}
