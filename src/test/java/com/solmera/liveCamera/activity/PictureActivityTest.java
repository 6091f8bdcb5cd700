/*
 * Runs the shared ListJobs tests on the picture list, opened by the menuPic home item or a
 * camera's viewPicture item, with rows made by Ui.picture.
 */
package com.solmera.liveCamera.activity;

import android.app.Activity;

import com.solmera.liveCamera.R;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PictureActivityTest extends ListJobs {

	Class<? extends Activity> screen() {
		return PictureActivity.class;
	}

	int homeMenu() {
		return R.id.menuPic;
	}

	int cameraMenu() {
		return R.id.viewPicture;
	}

	int list() {
		return R.id.pictureList;
	}

	File make(long device, String name, long time) throws IOException {
		return Ui.picture(device, name, time);
	}
}
