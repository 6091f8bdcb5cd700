/*
 * Plays a recorded H.264 file full screen, with a control bar that hides itself and comes back
 * when the video is tapped. onCreate loads the language from Setting, checks the file and the SD
 * card, and builds a Matrix from the screen size with Util.computeMatrix. It then starts
 * H264Player with the file, that matrix and mHandler. The handler hides the bar and rewinds at end
 * of file, and the play, stop and back buttons drive the same player. onConfigurationChanged
 * rebuilds the matrix and gives it to the player.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.core.H264Player;
import com.solmera.util.Util;

import java.io.File;
import java.io.IOException;

public class ViewRecordActivity extends Activity
{
	/**
	 * Path taken from the intent extra "file"; each rewind re-initialises the player from it.
	 */
	private String file = null;	//文件名

	private Setting mSetting = null;	//设置类对象

	private Lang mLang = null;			//语言类对象

	private Handler mHandler = null;	//消息处理

	/**
	 * Shared with the player; a configuration change replaces it with a new instance rather than
	 * changing it.
	 */
	private Matrix mMatrix = null;		//图像转换矩阵

	private static final int MSG_HIDE_BAR = 1;		//隐藏消息栏

	/**
	 * Public, and handled by mHandler, which is passed to the player in every init call.
	 */
	public static final int MSG_END_OF_FILE = 2;	//文件结束

	private LinearLayout controlBar = null;

	private H264Player player = null;

	private ImageView playView = null;

	private ImageView stopView = null;

	private ImageView backView = null;

	/**
	 * Chooses suspend or resume on the play button; stop and end of file set it false so the next
	 * click resumes.
	 */
	private boolean isPlay = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.viewrecord);

		mSetting = new Setting(this);

		mLang = new Lang(this);

		// Comes from the saved setting, or else from the default Setting picked from the device
		// locale.
		String lang = mSetting.getString("lang");

		try	//加载语言包
		{
			mLang.load(lang);
		}
		catch(IOException e)
		{
			// A failed load only shows a toast; the activity goes on.
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}

		/** Get file name */
		file = getIntent().getStringExtra("file");

		File videoFile = new File(file);

		if(!videoFile.exists())	//文件不存在则退出当前Activity
		{
			Toast.makeText(this, mLang.get("viewRecord.msgFileNotExist"), Toast.LENGTH_SHORT).show();
			finish();
		}

		controlBar = (LinearLayout)findViewById(R.id.controlBar);
		player = (H264Player)findViewById(R.id.h264Player);
		playView = (ImageView)findViewById(R.id.play);
		stopView = (ImageView)findViewById(R.id.stop);
		backView = (ImageView)findViewById(R.id.back);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);	//设置全屏

		//检测SD卡
		if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			Toast.makeText(getApplicationContext(), mLang.get("global.msgNoSDCard"), Toast.LENGTH_SHORT).show();
			finish();
		}
		else
		{
			DisplayMetrics mMetrics = getResources().getDisplayMetrics();	//获取屏幕大小

			int height = mMetrics.heightPixels;	//屏幕高度
			int width = mMetrics.widthPixels;	//屏幕宽度

			mMatrix = new Matrix();	//图像矩阵

			// Height is passed before width.
			Util.computeMatrix(mMatrix, height, width);	//计算并设置图像矩阵

			// Created before the first player.init, because init takes this handler.
			mHandler = new Handler()	//消息处理
			{
				@Override
				public void handleMessage(Message msg)
				{
					switch(msg.what)
					{
						case MSG_HIDE_BAR:
							controlBar.setVisibility(View.GONE);
							break;

						// Rewinds by re-initialising from the same file, then suspend() and play()
						// leave the player held at the start. isPlay is false, so the next play
						// click calls resume().
						case MSG_END_OF_FILE:
							isPlay = false;
							playView.setImageResource(R.drawable.play);
							player.init(new File(file), mMatrix, mHandler);
							player.suspend();
							player.play();
					}
				}
			};

			// play() runs only when init returns true; the buttons are wired either way.
			if(player.init(new File(file), mMatrix, mHandler))
			{
				player.play();
			}

			// The bar hides 5 s after start; every tap on the video shows it again and puts the
			// hide 5 s after the tap.
			mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, 5000);

			player.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					controlBar.setVisibility(View.VISIBLE);
					mHandler.removeMessages(MSG_HIDE_BAR);
					mHandler.sendEmptyMessageDelayed(MSG_HIDE_BAR, 5000);
				}
			});

			playView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					if(isPlay)
					{
						isPlay = false;
						playView.setImageResource(R.drawable.play);
						player.suspend();
					}
					else
					{
						isPlay = true;
						playView.setImageResource(R.drawable.pause);
						player.resume();
					}
				}
			});

			stopView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					isPlay = false;
					playView.setImageResource(R.drawable.play);
					// Stops first, then re-initialises, suspends and plays, so the player is held
					// at the start as on end of file.
					player.stop();
					player.init(new File(file), mMatrix, mHandler);
					player.suspend();
					player.play();
				}
			});

			backView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Stops the player before the activity finishes.
					player.stop();
					finish();
				}
			});
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		// Reads the metrics again, because width and height can change with the new configuration.
		DisplayMetrics mMetrics = getResources().getDisplayMetrics();	//获取屏幕大小

		int height = mMetrics.heightPixels;	//屏幕高度
		int width = mMetrics.widthPixels;	//屏幕宽度

		mMatrix = new Matrix();	//图像矩阵

		Util.computeMatrix(mMatrix, height, width);

		player.setMatrix(mMatrix);

	}
}
