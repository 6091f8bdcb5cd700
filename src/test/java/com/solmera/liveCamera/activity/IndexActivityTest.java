package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Setting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IndexActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void listsCamerasByNameWithMenuInChosenLanguageAndAbout() {
		Ui.device("Garage", "192.168.1.20");
		Ui.device("Garden", "192.168.1.21");
		Ui.lang("chs");
		IndexActivity home = Ui.start(IndexActivity.class);
		assertEquals(asList("Garage", "Garden"), Ui.rows((ListView) home.findViewById(R.id.deviceList), R.id.name));
		assertEquals(asList("添加", "录像", "照片", "DDNS", "设置", "日志", "关于"),
				asList(Ui.text(home, R.id.menuAddText), Ui.text(home, R.id.menuVideoText), Ui.text(home, R.id.menuPicText),
						Ui.text(home, R.id.menuDDNSText), Ui.text(home, R.id.menuSetText), Ui.text(home, R.id.menuLogText),
						Ui.text(home, R.id.menuAboutText)));
		Ui.click(home, R.id.menuAbout);
		AlertDialog about = Ui.dialog();
		assertEquals("关于", shadowOf(about).getTitle().toString());
		assertEquals("liveCamera 1.0\n网络摄像头客户端", ((TextView) about.findViewById(R.id.about)).getText().toString());
		assertEquals("确定", about.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		Ui.ok();
		assertFalse(about.isShowing());
	}

	@Test
	public void ddnsRefusesEmptyServerAndStoresFilledInFields() {
		IndexActivity home = Ui.start(IndexActivity.class);
		Ui.click(home, R.id.menuDDNS);
		AlertDialog ddns = Ui.dialog();
		assertEquals("127.0.0.1", ((TextView) ddns.findViewById(R.id.url)).getText().toString());
		((TextView) ddns.findViewById(R.id.url)).setText("");
		Ui.ok();
		assertEquals("请输入IP", Ui.toast());
		assertEquals("127.0.0.1", new Setting(Ui.app()).getString("ddns_url"));
		assertNull(shadowOf(home).getNextStartedActivity());

		Ui.click(home, R.id.menuDDNS);
		ddns = Ui.dialog();
		((TextView) ddns.findViewById(R.id.url)).setText("10.1.2.3");
		((TextView) ddns.findViewById(R.id.port)).setText("80a");
		((TextView) ddns.findViewById(R.id.userName)).setText("admin");
		((TextView) ddns.findViewById(R.id.password)).setText("secret");
		Ui.ok();
		assertEquals("请输入端口号", Ui.toast());
		assertNull(shadowOf(home).getNextStartedActivity());

		Ui.click(home, R.id.menuDDNS);
		ddns = Ui.dialog();
		((TextView) ddns.findViewById(R.id.url)).setText("10.1.2.3");
		((TextView) ddns.findViewById(R.id.port)).setText("30010");
		((TextView) ddns.findViewById(R.id.userName)).setText("admin");
		((TextView) ddns.findViewById(R.id.password)).setText("secret");
		Ui.ok();
		Setting setting = new Setting(Ui.app());
		assertEquals(asList("10.1.2.3", 30010, "admin", "secret"), asList(setting.getString("ddns_url"),
				setting.getInt("ddns_port"), setting.getString("ddns_userName"), setting.getString("ddns_password")));
		Ui.started(home, DDNSActivity.class);
	}
}
