package com.solmera.liveCamera.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * 语言包类
 *
 * Reads a language pack, assets/langs/&lt;name&gt;, UTF-8 lines of key=value.
 */
public class Lang
{
	private Context mContext = null;

	private Properties mTexts = new Properties();	//当前语言包的文字

	public Lang(Context context)
	{
		mContext = context;
	}

	//载入语言包, 读不到时抛出IOException
	public void load(String name) throws IOException
	{
		InputStream in = mContext.getAssets().open("langs/" + name);
		try
		{
			mTexts.clear();
			mTexts.load(new InputStreamReader(in, "UTF-8"));
		}
		finally
		{
			in.close();
		}
	}

	//返回文字, 没有时返回null
	public String get(String key)
	{
		return mTexts.getProperty(key);
	}

	//释放语言包
	public void close()
	{
		mTexts.clear();
	}
}
