/*
 * Lists the cameras registered with a dynamic DNS server and opens the device info screen for the
 * one the user taps. onCreate sets the labels, then a background thread calls getDeviceList.
 * getDeviceList reads the server address and account from Setting and requests pages until the
 * protocol returns null. The rows it collects are handed back on the UI thread to a SimpleAdapter.
 * Each row map holds keys for display (name, url) and keys passed on to DeviceInfoActivity
 * (deviceid, name, ip, port).
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.protocol.DDNSProtocal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DDNSActivity extends Activity
{
	private Setting mSetting = null;
	private Lang mLang = null;
	private TextView menuReturnView = null;
	private TextView titleView = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ddns);
		mSetting = new Setting(this);
		mLang = new Lang(this);
		menuReturnView = (TextView)findViewById(R.id.menuReturnText);
		titleView = (TextView)findViewById(R.id.title);
		loadLang();
		
		final ListView mDeviceList = (ListView)findViewById(R.id.deviceList);
		
		//表头
		final String[] mFrom = {"name","url"};
		// The server is asked off the UI thread, page after page; the list is filled once all
		// pages have come.
		new Thread() {
			public void run() {
				//数据
				final List<Map<String,String>> mData = getDeviceList();
				runOnUiThread(new Runnable() {
					public void run() {
						SimpleAdapter mAdapter = new SimpleAdapter(DDNSActivity.this, mData, R.layout.ddnslistitem, mFrom, new int[]{R.id.name,R.id.url});
						mDeviceList.setAdapter(mAdapter);
					}
				});
			}
		}.start();
		
		mDeviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("unchecked")
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				// The adapter returns the same HashMap built in getDeviceList, so the cast holds;
				// isDDNS tells DeviceInfoActivity that the device arrives as separate extras from
				// this list.
				HashMap<String,String> map = (HashMap<String,String>)parent.getItemAtPosition(position);
				Intent mIntent = new Intent(parent.getContext(),DeviceInfoActivity.class);
				mIntent.putExtra("isDDNS", true);
				mIntent.putExtra("deviceid", map.get("deviceid"));
				mIntent.putExtra("name", map.get("name"));
				mIntent.putExtra("ip", map.get("ip"));
				mIntent.putExtra("port", map.get("port"));
				startActivity(mIntent);
			}
		});
	}
	
	private List<Map<String,String>> getDeviceList()
	{
		List<Map<String,String>> list = new ArrayList<Map<String,String>>();
		String url = mSetting.getString("ddns_url");
		int port = mSetting.getInt("ddns_port");
		String userName = mSetting.getString("ddns_userName");
		String password = mSetting.getString("ddns_password");
		// The phone's device id is sent with every page request, together with the saved account.
		String IMEI = ((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).getDeviceId();
		// Pages are named batch1, batch2 and so on; a null result from the protocol ends the loop,
		// so if the first request returns null the list stays empty.
		int i = 1;
		while(true)
		{
			String pageIndex = "batch" + i;
			List<Map<String,String>> temp = DDNSProtocal.getDDNSDeviceList(url, port, userName, password, IMEI, pageIndex);
			if(temp == null) break;
			for(int j=0; j<temp.size(); j++)
			{
				Map<String,String> map = new HashMap<String,String>();
				String tempPort = temp.get(j).get("tcp_port");
				// The last character of tcp_port is dropped before use; a value of five characters
				// keeps its first four.
				tempPort = tempPort.substring(0,tempPort.length() - 1);
				map.put("name", temp.get(j).get("devicename"));
				map.put("ip", temp.get(j).get("internetip"));
				map.put("port", tempPort);
				map.put("deviceid", temp.get(j).get("deviceid"));
				// The second line shown in a row is built as internetip:port from the trimmed
				// port.
				map.put("url", temp.get(j).get("internetip") + ":" + tempPort);
				list.add(map);
			}
			i++;
		}
		return list;
	}
	
	@Override
	protected void onDestroy()
	{
		// The Lang created in onCreate is closed when the screen goes away.
		if(mLang != null) mLang.close();
		super.onDestroy();
	}
	
	private void loadLang()
	{
		String lang = mSetting.getString("lang");
		try {
			// If loading fails, a toast is shown and the labels below are still filled from mLang.
			mLang.load(lang);
		} catch (IOException e) {
			Toast.makeText(getApplicationContext(), "语言加载失败", Toast.LENGTH_SHORT).show();
		}
		menuReturnView.setText(mLang.get("menu.return"));
		titleView.setText(mLang.get("ddns.title"));
		
	}
	
	public void menuClickHandler(View view)
	{
		switch (view.getId()) 
		{
		case R.id.menuReturn:
			finish();
			break;
		default:
			break;
		}
	}
}
