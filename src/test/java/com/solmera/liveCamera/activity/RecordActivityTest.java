/*
 * Runs the shared ListJobs tests on the recording list, opened by the menuVideo home item or a
 * camera's viewVideo item, with rows made by Ui.record.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;

import com.solmera.liveCamera.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class RecordActivityTest extends ListJobs {

	Class<? extends Activity> screen() {
		return RecordActivity.class;
	}

	int homeMenu() {
		return R.id.menuVideo;
	}

	int cameraMenu() {
		return R.id.viewVideo;
	}

	int list() {
		return R.id.recordList;
	}

	File make(long device, String name, long time) throws IOException {
		return Ui.record(device, name, time);
	}
}
