package com.velnovel.android.da.common.util;

/**
 * Which end of a period or interval a date is clamped to. The start is inclusive and the end is
 * exclusive: the end boundary is the start of the following period.
 */
public enum PeriodBoundary
{
	StartBoundary,
	EndBoundary
}
