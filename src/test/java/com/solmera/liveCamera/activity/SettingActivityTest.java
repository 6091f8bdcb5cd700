/*
 * Tests the settings screen. Folder choices made in the folder browser are stored and shown, and
 * with no SD card the browser finishes at once and the old folder stays. A language picked from
 * the dialog relabels this screen, the home screen and LogService. The alarm checkboxes enable the
 * next control in turn, and the record time is stored. Values are read back through a new Setting
 * object, and in one case through a newly started screen, so the tests prove they reached storage
 * and not only the views.
 */
package com.solmera.liveCamera.activity;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ListView;

import com.solmera.liveCamera.Host;
import com.solmera.liveCamera.R;
import com.solmera.liveCamera.config.Lang;
import com.solmera.liveCamera.config.Setting;
import com.solmera.liveCamera.service.LogService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

	@Before
	public void setUp() {
		Host.setUp();
	}

	@Test
	public void foldersChosenInBrowserAreStored() {
		// Created first so the browser has both folders to offer.
		new File(Ui.sd(), "Shots").mkdirs();
		new File(Ui.sd(), "Clips").mkdirs();
		SettingActivity settings = Ui.start(SettingActivity.class);
		Ui.click(settings, R.id.pictureRoot);
		String pictures = Ui.choose(settings, "Shots");
		Ui.click(settings, R.id.recordRoot);
		String records = Ui.choose(settings, "Clips");
		Setting setting = new Setting(Ui.app());
		assertEquals(asList(pictures, records), asList(setting.getString("picture_root"), setting.getString("record_root")));
		// The chosen paths are also shown on the two folder rows.
		assertEquals(asList(pictures, records), asList(Ui.text(settings, R.id.pictureRoot), Ui.text(settings, R.id.recordRoot)));
	}

	@Test
	public void folderWithoutSdCardIsRefusedWithItsMessage() {
		SettingActivity settings = Ui.start(SettingActivity.class);
		String before = new Setting(Ui.app()).getString("picture_root");
		// Storage is set to removed before the click, so the browser started for a result finishes
		// immediately.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		Ui.click(settings, R.id.pictureRoot);
		android.content.Intent pick = shadowOf(settings).getNextStartedActivityForResult().intent;
		FSExplorerActivity browser = Ui.open(FSExplorerActivity.class, pick).get();
		assertTrue(browser.isFinishing());
		// Hands the browser's result code and intent back to the settings screen explicitly, since
		// Robolectric does not deliver results between activities by itself.
		shadowOf(settings).receiveResult(pick, shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
		assertEquals("No SD card", Ui.toast());
		// The stored root is unchanged by the refused choice.
		assertEquals(before, new Setting(Ui.app()).getString("picture_root"));
	}

	@Test
	public void languageChosenInDialogRelabelsScreensAndService() throws Exception {
		ActivityController<IndexActivity> home = Ui.open(IndexActivity.class);
		Ui.click(home.get(), R.id.menuSet);
		SettingActivity settings = Ui.follow(home.get(), SettingActivity.class).get();
		assertEquals("Current language:English", Ui.text(settings, R.id.lang));
		((View) settings.findViewById(R.id.lang).getParent()).performClick();
		Ui.idle();
		ListView langs = (ListView) shadowOf(Ui.dialog()).getView();
		List<String> names = Ui.rows(langs, R.id.text);
		// Picks the row labelled 简体中文 by its index among the listed names, so the test does not
		// depend on where the language sits in the list.
		Ui.clickRow(langs, names.indexOf("简体中文"));
		assertEquals(asList("设置", "当前语言:简体中文"), asList(Ui.text(settings, R.id.title), Ui.text(settings, R.id.lang)));
		// Returning home shows the new language reaches a screen that was already open.
		Ui.back(home);
		assertEquals("添加", Ui.text(home.get(), R.id.menuAddText));
		// mLang is private in LogService, so reflection reads it to check the running service's
		// strings changed too.
		Field field = LogService.class.getDeclaredField("mLang");
		field.setAccessible(true);
		assertEquals("%s 报警", ((Lang) field.get(Host.logService.get())).get("log.alarm"));
	}

	@Test
	public void alarmBoxesEnableInTurnAndRecordTimeIsStored() {
		SettingActivity settings = Ui.start(SettingActivity.class);
		View record = settings.findViewById(R.id.isAlarmRecord);
		View time = settings.findViewById(R.id.recordTime);
		// Both controls start disabled while accept alarm is off.
		assertEquals(asList(false, false), asList(record.isEnabled(), time.isEnabled()));
		Ui.click(settings, R.id.isAcceptAlarm);
		assertEquals(asList(true, false), asList(record.isEnabled(), time.isEnabled()));
		Ui.click(settings, R.id.isAlarmRecord);
		assertEquals(asList(true, true), asList(record.isEnabled(), time.isEnabled()));
		Ui.type(settings, R.id.recordTime, "30");
		// 99999999999 exceeds the int range (2147483647), and the assertions below expect the
		// earlier 30 to stay stored.
		Ui.type(settings, R.id.recordTime, "99999999999");
		// Unticking accept alarm disables both dependent controls but leaves alarm_record stored
		// as true.
		Ui.click(settings, R.id.isAcceptAlarm);
		assertEquals(asList(false, false), asList(record.isEnabled(), time.isEnabled()));
		Setting setting = new Setting(Ui.app());
		assertEquals(asList(false, true, 30), asList(setting.getBoolean("accept_alarm"), setting.getBoolean("alarm_record"),
				setting.getInt("record_time")));
		// A new screen reloads the stored values: the record box ticked, the time field disabled
		// because accept_alarm is off, and 30 shown.
		SettingActivity again = Ui.start(SettingActivity.class);
		assertEquals(asList(true, false, "30"), asList(((android.widget.CheckBox) again.findViewById(R.id.isAlarmRecord)).isChecked(),
				again.findViewById(R.id.recordTime).isEnabled(), Ui.text(again, R.id.recordTime)));
	}
}
