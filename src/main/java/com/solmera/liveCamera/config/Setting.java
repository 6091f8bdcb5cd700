/*
 * Typed access to the private SharedPreferences file "liveCameraSetting". Each getter falls back
 * to a value in the static default table when nothing is saved for the key. The put methods all
 * queue changes on one shared editor, and nothing is stored until commit() is called.
 */
package com.solmera.liveCamera.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Locale;

/** 
 * 配置文件类
 *
 * 未保存的配置项返回默认配置表 DEFAULT_SETTING 中的值。
 */
public class Setting
{
	private static final String SETTINGS_FILE = "liveCameraSetting";	//配置文件

	//默认配置表
	private static HashMap<String, Object> DEFAULT_SETTING = null;

	/**
	 * Opened once per instance in the constructor; getters read from it directly.
	 */
	private SharedPreferences mSettings = null;	//配置文件对象

	/**
	 * A single editor is kept, so puts from several calls pile up until commit().
	 */
	private SharedPreferences.Editor mEditor = null;	//编辑器对象

	/**
	 * Built once at class load. The language default follows the device country: CN gives "chs",
	 * TW gives "cht", and any other country gives "en".
	 */
	static
	{
		DEFAULT_SETTING = new HashMap<String, Object>();

		DEFAULT_SETTING.put("picture_root", "/sdcard/liveCamera/pictures/");
		DEFAULT_SETTING.put("record_root", "/sdcard/liveCamera/records/");

		if(Locale.getDefault().getCountry().equals("CN"))
		{
			DEFAULT_SETTING.put("lang", "chs");
		}
		else if(Locale.getDefault().getCountry().equals("TW"))
		{
			DEFAULT_SETTING.put("lang", "cht");
		}
		else
		{
			DEFAULT_SETTING.put("lang", "en");
		}

		DEFAULT_SETTING.put("auto_rotation", false);
		DEFAULT_SETTING.put("auto_hideBar", true);
		DEFAULT_SETTING.put("accept_alarm", false);
		DEFAULT_SETTING.put("alarm_record", false);
		DEFAULT_SETTING.put("record_time", 6);

		DEFAULT_SETTING.put("ddns_url", "203.0.113.10");
		DEFAULT_SETTING.put("ddns_port", 30008);
	}

	public Setting(Context context)
	{
		mSettings = context.getSharedPreferences(SETTINGS_FILE, Context.MODE_PRIVATE);

		mEditor = mSettings.edit();
	}

	//返回String类型配置项
	public String getString(String key)
	{
		// When the key has a default, it is the fallback; otherwise null is. For example,
		// getString("lang") with nothing saved on a CN device returns "chs".
		return (DEFAULT_SETTING.get(key) != null ? mSettings.getString(key, (String)DEFAULT_SETTING.get(key)) : mSettings.getString(key, null));
	}

	//返回int类型配置项
	public int getInt(String key)
	{
		// The default is cast to Integer; getInt("record_time") with nothing saved returns 6. A
		// key with no default gives 0.
		return (DEFAULT_SETTING.get(key) != null ? mSettings.getInt(key, (Integer)DEFAULT_SETTING.get(key)) : mSettings.getInt(key, 0));
	}

	//返回boolean类型配置项
	public boolean getBoolean(String key)
	{
		// A key with no table default gives false.
		return (DEFAULT_SETTING.get(key) != null ? mSettings.getBoolean(key, (Boolean)DEFAULT_SETTING.get(key)) : mSettings.getBoolean(key, false));
	}
	
	//返回float类型配置项
	public float getFloat(String key)
	{
		// A key with no table default gives 0.0f.
		return (DEFAULT_SETTING.get(key) != null ? mSettings.getFloat(key, (Float)DEFAULT_SETTING.get(key)) : mSettings.getFloat(key, 0.0f));
	}

	//返回long类型配置项
	public long getLong(String key, long defValue)
	{
		// defValue is used only when the key has no table default.
		return (DEFAULT_SETTING.get(key) != null ? mSettings.getLong(key, (Long)DEFAULT_SETTING.get(key)) : mSettings.getLong(key, defValue));
	}


	//写入String类型配置项
	public Setting putString(String key, String value)
	{
		// Each put returns this, so calls chain, as in putString(k, v).putInt(k2, n).commit().
		mEditor.putString(key, value);

		return this;
	}

	//写入int类型配置项
	public Setting putInt(String key, int value)
	{
		mEditor.putInt(key, value);

		return this;
	}

	//写入boolean类型配置项
	public Setting putBoolean(String key, boolean value)
	{
		mEditor.putBoolean(key, value);

		return this;
	}

	//写入float类型配置项
	public Setting putFloat(String key, float value)
	{
		mEditor.putFloat(key, value);

		return this;
	}

	//写入long类型配置项
	public Setting putLong(String key, long value)
	{
		mEditor.putLong(key, value);

		return this;
	}

	//保存配置文件
	public boolean commit()
	{
		// Writes all queued puts at once and returns the editor's success result.
		return mEditor.commit();
	}
}
