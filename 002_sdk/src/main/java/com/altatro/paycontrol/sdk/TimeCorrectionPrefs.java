/*
 * Keeps a clock offset in seconds in the default shared preferences and adds it to system time.
 * The offset is cached under a lock; the setter and the change listener both clear the cache, so
 * the next read loads the stored value again.
 */
package com.altatro.paycontrol.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class TimeCorrectionPrefs implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private final SharedPreferences prefs;
	private final Object lock = new Object();

	public TimeCorrectionPrefs(Context context)
	{
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		prefs.registerOnSharedPreferenceChangeListener(this);
	}

	public long getCorrectedTimeMillis() {
		long systemDate = System.currentTimeMillis();
		// An offset of 30 adds 30000 ms; multiplying by 1000L does the sum in long arithmetic, so
		// large offsets do not wrap as an int.
		return systemDate + getTimeCorrectionSeconds()*1000L;
	}

	public long getCorrectedTimeSeconds()
	{
		return CommonUtils.millisToSeconds(getCorrectedTimeMillis());
	}

	public int getTimeCorrectionSeconds()
	{
		synchronized (lock)
		{
			if (secondsCorrectionCache == null) {
				try {
					// usual, fast way
					secondsCorrectionCache = prefs.getInt("timeCorrectionSeconds", 0);
				}
				catch (ClassCastException exception) {
					// value stored as text
					secondsCorrectionCache = Integer.valueOf(prefs.getString("timeCorrectionSeconds", "0"));
				}
			}
			return secondsCorrectionCache;
		}
	}

	public void setTimeCorrectionSeconds(int newValue)
	{
		synchronized (lock) {
			prefs.edit().putInt("timeCorrectionSeconds", newValue).commit();
			// Cleared after the commit so that the next read loads the new stored value instead of
			// the old cached one.
			secondsCorrectionCache = null;
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		synchronized (lock) {
			if ("timeCorrectionMinutes".equals(key)) minutesCorrectionCache = null;
			if ("timeCorrectionSeconds".equals(key)) secondsCorrectionCache = null;
		}
	}

	private Integer minutesCorrectionCache;
	private Integer secondsCorrectionCache;

}
