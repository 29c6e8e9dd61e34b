/*
 * Builds list-row views for settings-style screens: each row inflates a row layout and fills in
 * its title and an optional description, and helpers add dividers, hide a row's line_break view,
 * read theme attributes and hand out view ids. Header rows are inflated against their parent for
 * layout params but not attached; other rows are inflated with no parent, so the layout attributes
 * on their root are not applied. Callers attach every returned view themselves.
 */
package com.velnovel.android.da.client.common.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velnovel.android.da.R;

import java.util.concurrent.atomic.AtomicInteger;

public final class RowViewFactory {
	/**
	 * Counter for ids on API levels below 17, starting at 1; it is atomic so that concurrent
	 * callers get distinct values.
	 */
	private static final AtomicInteger idGenerator = new AtomicInteger(1);

	public static View createHeaderRow(String title, LayoutInflater inflater, ViewGroup rowContents) {
		View v = inflater.inflate(R.layout.row_header, rowContents, false);

		TextView textView = (TextView) v.findViewById(R.id.title);
		textView.setText(title);

		return v;
	}

	public static View createHeaderRowFromResource(Context context, int textResource, LayoutInflater inflater, ViewGroup rowContents) {
		return createHeaderRow(context.getResources().getString(textResource), inflater, rowContents);
	}

	/**
	 * Each layout passed here must contain both title and description views; a null or empty
	 * description hides its view with GONE, so it takes no space.
	 */
	private static View createRow(String title, String description, int resource, LayoutInflater inflater) {
		View v = inflater.inflate(resource, null);

		TextView textView = (TextView) v.findViewById(R.id.title);
		textView.setText(title);

		textView = (TextView) v.findViewById(R.id.description);
		if (description == null || description.isEmpty()) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setText(description);
			textView.setVisibility(View.VISIBLE);
		}

		return v;
	}

	/**
	 * Uses row_text with an empty description, so only the title shows.
	 */
	public static View createCustomAlarmsRow(Context context, LayoutInflater inflater) {
		return createRow(context.getResources().getString(R.string.AlarmsScreen_Title_SetCustomAlarms), "", R.layout.row_text, inflater);
	}

	public static View createCheckboxRow(String title, String description, LayoutInflater inflater) {
		return createRow(title, description, R.layout.row_checkbox, inflater);
	}

	/**
	 * Produces a row_checkbox row with its description view hidden.
	 */
	public static View createTextRow(Context context, int text, LayoutInflater inflater) {
		String title = context.getResources().getString(text);
		return createCheckboxRow(title, "", inflater);
	}

	public static View createTextDescriptionRow(Context context, int title, int description, LayoutInflater inflater) {
		return createCheckboxRow(context.getResources().getString(title), context.getResources().getString(description), inflater);
	}

	public static View createHomeRegionDropdownRow(Context context, LayoutInflater inflater) {
		return createRow(context.getResources().getString(R.string.Settings_Dropdown_HomeRegion), context.getResources().getString(R.string.Settings_Dropdown_HomeRegionDescription), R.layout.row_dropdown, inflater);
	}

	public static View createRadioRow(Context context, int text, LayoutInflater inflater) {
		String title = context.getResources().getString(text);
		return createRow(title, "", R.layout.row_radio, inflater);
	}

	public static View createAlarmRow(Context context, int text, LayoutInflater inflater) {
		String title = context.getResources().getString(text);
		return createRow(title, "", R.layout.row_alarm, inflater);
	}

	/**
	 * A full-width divider line one pixel per dp high, built in code; the caller adds it.
	 */
	public static View createDivider(Context context, LayoutInflater inflater) {
		View divider = new View(context);
		// Rounds the density to whole pixels with a minimum of 1, e.g. density 1.5 gives 2 and
		// density 0.75 gives 1.
		int height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
		divider.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		divider.setBackgroundColor(context.getResources().getColor(R.color.divider));
		return divider;
	}

	/**
	 * Rows without a line_break view are left as they are; INVISIBLE hides the line but keeps the
	 * space it took.
	 */
	public static void hideLineBreak(View rowContents) {
		View lineBreak = rowContents.findViewById(R.id.line_break);

		if (lineBreak != null) {
			lineBreak.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Returns the raw data of the resolved value, following references; what that number means
	 * depends on the attribute's value type, e.g. a color for a color attribute.
	 */
	public static int resolveThemeAttribute(Context context, int id) {
		Resources.Theme theme = context.getTheme();
		TypedValue outValue = new TypedValue();
		theme.resolveAttribute(id, outValue, true);
		return outValue.data;
	}

	public static Drawable getThemeDrawable(Context context, int attr) {
		Resources.Theme theme = context.getTheme();
		TypedArray a = theme.obtainStyledAttributes(new int[] { attr });
		// The resource id is read before recycle(), because the TypedArray must not be used after
		// it is returned.
		int attributeResourceId = a.getResourceId(0, 0);
		Drawable d = context.getResources().getDrawable(attributeResourceId);
		a.recycle();
		return d;
	}

	/**
	 * Fallback for {@link View#generateViewId()} to support API level < 17.
	 */
	public static int generateViewId() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			return View.generateViewId();
		} else {
			// Compare-and-set loop: if another thread changed the counter between the get and the
			// set, the loop retries, so each caller gets a distinct id.
			for (;;) {
				final int result = idGenerator.get();
				// aapt-generated IDs have the high byte nonzero; clamp to the range under that.
				int newValue = result + 1;
				// Values wrap from 0x00FFFFFF back to 1: a call that reads 0x00FFFFFF returns it
				// and leaves the counter at 1.
				if (newValue > 0x00FFFFFF)
					newValue = 1; // Roll over to 1, not 0.
				if (idGenerator.compareAndSet(result, newValue)) {
					return result;
				}
			}
		}
	}
}
