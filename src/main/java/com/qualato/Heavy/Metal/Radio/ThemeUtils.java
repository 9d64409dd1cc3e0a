/*
 * Reads resource ids and colours from a context's theme. A screen gets the toolbar theme's id with
 * getAttributeResourceId, lays it over its own theme with resolveTheme, then reads text colours
 * from that context. Each colour lookup goes through the private getThemeColor.
 */
package com.qualato.Heavy.Metal.Radio;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours from themes: screens read the toolbar theme (R.attr.toolbar_theme) to tint their
 * controls like the toolbar's text.
 */
public final class ThemeUtils
{
	private ThemeUtils()
	{
	}

	/**
	 * The resource id that attr names in the context's theme, or 0 when the theme does not set it.
	 */
	public static int getAttributeResourceId(Context context, int attr)
	{
		TypedValue value = new TypedValue();
		// resolveRefs is true, so references are followed to the final value; resourceId is 0 when
		// the attribute is unset or holds a plain value rather than a resource.
		if (!context.getTheme().resolveAttribute(attr, value, true))
			return 0;
		return value.resourceId;
	}

	/**
	 * A context whose theme is the given style laid over the context's own theme.
	 */
	public static Context resolveTheme(Context context, int themeResId)
	{
		return new ContextThemeWrapper(context, themeResId);
	}

	/**
	 * The theme's primary text colour (0 when unset).
	 */
	public static int getPrimaryColor(Context themed)
	{
		return getThemeColor(themed, android.R.attr.textColorPrimary, 0);
	}

	/**
	 * The theme's secondary text colour, or fallback when unset.
	 */
	public static int getSecondaryColor(Context themed, int fallback)
	{
		return getThemeColor(themed, android.R.attr.textColorSecondary, fallback);
	}

	/**
	 * The colour attr holds in the context's theme (0 when unset).
	 */
	public static int getThemeColor(Context context, int attr)
	{
		return getThemeColor(context, attr, 0);
	}

	/**
	 * A colour state list gives its default colour.
	 */
	private static int getThemeColor(Context context, int attr, int fallback)
	{
		// Styled against the context's theme; the array is recycled once the colour has been read.
		TypedArray a = context.obtainStyledAttributes(new int[] { attr });
		// fallback is used when the theme gives attr no value.
		int color = a.getColor(0, fallback);
		a.recycle();
		return color;
	}
}
