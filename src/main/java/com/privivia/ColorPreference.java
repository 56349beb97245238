package com.privivia;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * Lista de cores que grava a cor escolhida como int, como MainActivity a le com getInt.
 */
public class ColorPreference extends ListPreference {

	public ColorPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Entry values must be decimal integers, or Integer.parseInt throws NumberFormatException.
	 */
	@Override
	protected boolean persistString(String value) {
		return persistInt(Integer.parseInt(value));
	}

	/**
	 * Nothing stored reads back as "0", so the list shows the entry whose value is 0.
	 */
	@Override
	protected String getPersistedString(String defaultReturnValue) {
		return String.valueOf(getPersistedInt(0));
	}
}
