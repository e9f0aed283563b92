package com.valtavik.imageSelector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valtavik.UnityTestBase;
import com.valtavik.utils.HWUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest extends UnityTestBase {
	private File jpeg(String name, int width, int height) throws IOException {
		File file = new File(app.getCacheDir(), name);
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0xFF3366CC);
		FileOutputStream out = new FileOutputStream(file);
		bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	private static BitmapFactory.Options bounds(String path) throws IOException {
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(new FileInputStream(path), null, o);
		return o;
	}

	private ActivityController<PhotoChooser> chooser() {
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(PhotoChooser.class.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoChooser.class, started).setup();
	}

	@Test
	public void choosesAPhoto() throws Exception {
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName("com.gallery", "Gallery"));
		IntentFilter pick = new IntentFilter(Intent.ACTION_GET_CONTENT);
		pick.addCategory(Intent.CATEGORY_DEFAULT);
		pick.addDataType("image/*");
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(new android.content.ComponentName("com.gallery", "Gallery"), pick);

		PhotoChooser.choosePhoto("avatar.jpg", "casino");
		ShadowActivity picking = shadowOf(chooser().get());
		Intent asked = picking.peekNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, asked.getAction());
		picking.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg("picked.jpg", 64, 48))));
		assertEquals("image/jpeg", bounds(message("OnSuccess")).outMimeType);

		PhotoChooser.choosePhoto("avatar.jpg", "casino");
		picking = shadowOf(chooser().get());
		picking.receiveResult(picking.peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals("", message("OnCancel"));
	}

	@Test
	public void takesAPhotoOnlyWithTheCameraPermission() {
		PhotoChooser.takePhoto("avatar.jpg", "casino");
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.CAMERA, asked.requestedPermissions[0]);
		shadowOf(activity).clearNextStartedActivities();
		activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
		assertEquals("Permission not granted.", message("OnFail"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		PhotoChooser.takePhoto("avatar.jpg", "casino");
		assertTrue(shadowOf(activity).getNextStartedActivity().getBooleanExtra("use_camera", false));
	}

	private ActivityController<PhotoBarberActivity> barber(String path) {
		HWUtils.cropImage(path, "Save", "Cancel");
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(activity).getNextStartedActivity();
		ActivityController<PhotoBarberActivity> barber = Robolectric.buildActivity(PhotoBarberActivity.class, started).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		return barber;
	}

	private static void touch(View view, int action, float... xy) {
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, count, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void cropsTheImageUnderTheFrameToASquarePng() throws Exception {
		PhotoBarberActivity barber = barber(jpeg("photo.jpg", 800, 600).getPath()).get();
		TouchImageView image = barber.GetImgView();
		// The 240 px frame is covered by the image at 320 x 240, centred.
		TouchImageView.ImgRect area = image.GetCropArea();
		assertEquals(0.125f, area.x, 0.001f);
		assertEquals(0f, area.y, 0.001f);
		assertEquals(1f, area.h, 0.001f);

		touch(image, MotionEvent.ACTION_DOWN, 100, 100);
		touch(image, MotionEvent.ACTION_MOVE, 132, 100);
		touch(image, MotionEvent.ACTION_UP, 132, 100);
		assertEquals(0.025f, image.GetCropArea().x, 0.001f);

		touch(image, MotionEvent.ACTION_DOWN, 110, 200);
		touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 110, 200, 210, 200);
		touch(image, MotionEvent.ACTION_MOVE, 60, 200, 260, 200);
		assertEquals(0.5f, image.GetCropArea().h, 0.001f);

		barber.findViewById(barber.getResources().getIdentifier("button2", "id", barber.getPackageName())).performClick();
		BitmapFactory.Options png = bounds(await("InvokeCropSuccess"));
		assertEquals("image/png", png.outMimeType);
		assertEquals(png.outWidth, png.outHeight);
		assertEquals(300, png.outWidth);
		assertTrue(barber.isFinishing());
	}

	@Test
	public void cropsARotatedPhotoAsItIsShown() throws Exception {
		File photo = jpeg("turned.jpg", 800, 600);
		ExifInterface exif = new ExifInterface(photo.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		exif.saveAttributes();
		PhotoBarberActivity barber = barber(photo.getPath()).get();
		// Shown upright, the image is 600 px wide and the frame covers all of that width.
		barber.findViewById(barber.getResources().getIdentifier("button2", "id", barber.getPackageName())).performClick();
		assertEquals(600, bounds(await("InvokeCropSuccess")).outWidth);
	}

	@Test
	public void cancelsTheCrop() throws Exception {
		PhotoBarberActivity barber = barber(jpeg("photo.jpg", 80, 60).getPath()).get();
		barber.findViewById(barber.getResources().getIdentifier("cancenlButton", "id", barber.getPackageName())).performClick();
		assertEquals("", message("InvokeCropFail"));
		assertNull(message("InvokeCropSuccess"));
	}

	@Test
	public void resizesImages() throws Exception {
		BitmapFactory.Options resized = bounds(HWUtils.resizeImage(jpeg("big.jpg", 4000, 3000).getPath(), 1000, 700));
		assertEquals(1000, resized.outWidth);
		assertEquals(750, resized.outHeight);
		File text = new File(app.getCacheDir(), "notes.txt");
		new FileOutputStream(text).write("not an image".getBytes());
		assertFalse(HWUtils.isImageCanBeLoaded(text.getPath()));
		assertTrue(HWUtils.isImageCanBeLoaded(jpeg("small.jpg", 8, 8).getPath()));
	}
}
