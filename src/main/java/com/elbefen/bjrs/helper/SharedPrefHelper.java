/*
 * Wraps one private SharedPreferences file named by sharename. Its typed getters return the given
 * default when a key is absent, and each setter opens an editor and commits a single value.
 */
package com.elbefen.bjrs.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

@SuppressLint("WorldReadableFiles")
public class SharedPrefHelper {
	Context context=null;
	public SharedPreferences preferences;
	public SharedPrefHelper(Context context,String sharename){
		this.context=context;
		preferences = context.getSharedPreferences(sharename, Context.MODE_PRIVATE);
	}

	/**
	 * Reading a key that was stored under another type throws ClassCastException, so each name
	 * must always use the same type.
	 */
	public String getString(String dataName,String defvalue){
		return preferences.getString(dataName, defvalue);
	}
	public int getInt(String dataName,int defvalue){
		return preferences.getInt(dataName, defvalue);
	}
	public boolean getBoolean(String dataName,boolean defvalue){
		return preferences.getBoolean(dataName, defvalue);
	}
	public long getLong(String dataName,long defvalue){
		return preferences.getLong(dataName, defvalue);
	}
	public float getFloat(String dataName,float defvalue){
		return preferences.getFloat(dataName, defvalue);
	}
	public void putString(String dataName,String value){
		// commit writes synchronously and blocks the caller, and because every put commits on its
		// own, setting several keys writes the file several times.
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(dataName, value);
		editor.commit();
	}
	public void putInt(String dataName,int value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(dataName, value);
		editor.commit();
	}
	public void putBoolean(String dataName,boolean value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(dataName, value);
		editor.commit();
	}
	public void putFloat(String dataName,float value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putFloat(dataName, value);
		editor.commit();
	}
	public void putLong(String dataName,long value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putLong(dataName, value);
		editor.commit();
	}
}
