/*
 * Gets an image from the camera or a picker, leaves it in a cache file named by the caller, then
 * reports the path, a cancel or a failure. choosePhoto and takePhoto start this activity from
 * Unity's current activity; takePhoto first asks for the camera permission. onCreate uses the
 * external cache when storage is mounted, or the internal cache otherwise, and launches the
 * matching system intent. onActivityResult either accepts the file the camera already wrote or
 * decodes the returned image and rewrites it as JPEG. Results go to Unity while its activity is
 * alive; a success can instead go out through a view intent on the caller's URI scheme.
 */
package com.valtavik.imageSelector;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.valtavik.activities.MainActivity;
import com.valtavik.utils.PermissionManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class PhotoChooser extends Activity {

    public static final int CHOOSE_PHOTO = 1;
    public static final int TAKE_PHOTO = 2;
    private boolean isCompleted = false;

    /**
     * True when the target file is on mounted external storage; only then is the camera told to
     * write straight into mFile.
     */
    private boolean mInFile = false;
    private File mFile = null;
    /**
     * Optional URI scheme used to pass a success on when Unity's activity can't take the message.
     */
    private String mScheme = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int intentType = 0;
        Intent intent = null;
        Bundle extras = getIntent().getExtras();
        boolean useCamera = extras.getBoolean("use_camera");
        String name = extras.getString("name");
        mScheme = extras.getString("scheme");
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            mInFile = true;
            mFile = new File(getExternalCacheDir(), name);
        }
        else
        {
            mFile = new File(getCacheDir(), name);
        }
        // Runs only on first creation: after a recreation the picker launched earlier still
        // answers onActivityResult, so it isn't started a second time.
        if (savedInstanceState == null)
        {
            if (useCamera)
            {
                intentType = TAKE_PHOTO;
                intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Without EXTRA_OUTPUT the camera returns only a thumbnail bitmap in the data
                // extra, which onActivityResult then saves.
                if (mInFile)
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mFile));
            }
            else
            {
                intentType = CHOOSE_PHOTO;
                intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
            }

            intent.putExtra("return-data", false);
            // When no app can handle the intent, a cancel is reported and the activity finishes.
            if (intent.resolveActivity(getPackageManager()) == null)
            {
                onCancel();
            }
            else
            {
                startActivityForResult(intent, intentType);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (resultCode == RESULT_OK)
        {
            // The camera already wrote the full image to mFile, so its path is reported without
            // decoding.
            if (requestCode == TAKE_PHOTO && mInFile)
            {
                onSuccess(mFile.getAbsolutePath());
                return;
            }

            if ((requestCode == CHOOSE_PHOTO || requestCode == TAKE_PHOTO) && data != null)
            {
                Bitmap bmp = null;
                // A picked image arrives as a content URI and is decoded fully into memory, then
                // re-encoded below.
                if (data.getData() != null)
                {
                    try
                    {
                        InputStream in = getContentResolver().openInputStream(data.getData());
                        bmp = BitmapFactory.decodeStream(in);
                        in.close();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
                // Falls back to the thumbnail bitmap that a camera returns in the data extra.
                if (bmp == null && data.getExtras() != null)
                {
                    bmp = (Bitmap) data.getExtras().get("data");
                }
                if (bmp != null)
                {
                    try
                    {
                        FileOutputStream out = new FileOutputStream(mFile);
                        // Saved as JPEG at quality 85 whatever the source format was, under the
                        // caller's file name.
                        bmp.compress(Bitmap.CompressFormat.JPEG, 85, out);
                        out.close();
                        bmp.recycle();
                        System.gc();
                        onSuccess(mFile.getAbsolutePath());
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Reached when nothing was saved. RESULT_CANCELED becomes OnCancel, and any other result
        // becomes OnFail, including OK with no usable image or a failed write.
        if (requestCode == TAKE_PHOTO || requestCode == CHOOSE_PHOTO)
        {
            if (resultCode == RESULT_CANCELED)
            {
                onCancel();
            }
            else
            {
                onFail();
            }
        }
    }

    private void onFail()
    {
        isCompleted = true;
        sendMessage("AndroidPhotoChooser", "OnFail", "");
        finish();

    }

    private void onCancel()
    {
        isCompleted = true;
        sendMessage("AndroidPhotoChooser", "OnCancel", "");
        finish();
    }

    /**
     * Sends only when Unity's activity exists and, on API 17 and later where isDestroyed can be
     * checked, is not destroyed; otherwise the message is dropped.
     */
    private static void sendMessage( String gameObject, String method, String parameter)
    {
        if(UnityPlayer.currentActivity != null){
            if((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !UnityPlayer.currentActivity.isDestroyed()){
                UnityPlayer.UnitySendMessage(gameObject, method, parameter);
            }
        }
    }
    /**
     * Uses the scheme only when Unity can't take the message; with no scheme either, the result is
     * not delivered. The built URI has the given scheme, authority cmd, path avatar and the file
     * path as its path query parameter.
     */
    private void onSuccess(String path)
    {
        isCompleted = true;
        if(UnityPlayer.currentActivity != null
                && ((Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) || !UnityPlayer.currentActivity.isDestroyed())){
            UnityPlayer.UnitySendMessage("AndroidPhotoChooser", "OnSuccess", path != null ? path : "");
        }else if(mScheme != null && !mScheme.isEmpty()){
            // Unity is gone; hand the result back through the app's URI scheme
            Intent i = new Intent(Intent.ACTION_VIEW, new Uri.Builder().scheme(mScheme).authority("cmd").appendPath("avatar").appendQueryParameter("path", path).build());
            startActivity(i);
        }
        
        finish();
    }

    /**
     * Starts the chooser from Unity's current activity, which must be non-null when this is
     * called.
     */
    public static void choosePhoto(String name, String scheme)
    {
        Intent intent = new Intent(UnityPlayer.currentActivity, PhotoChooser.class);
        intent.putExtra("use_camera", false);
        intent.putExtra("name", name);
        intent.putExtra("scheme", scheme);
        UnityPlayer.currentActivity.startActivity(intent);
    }

    /**
     * Casts Unity's current activity to MainActivity to reach its permission manager. The camera
     * chooser starts only when nothing comes back ungranted (a null or empty array); otherwise
     * OnFail is sent with a reason text.
     */
    public static void takePhoto(final String name, final String scheme)
    {
        ((MainActivity)UnityPlayer.currentActivity).getPermissionManager().requestPermissions(new String[]{
                Manifest.permission.CAMERA
        }, new PermissionManager.PermissionResult() {
            @Override
            public void onResult(String[] ungranted) {
                if(ungranted == null || ungranted.length < 1){
                    Intent intent = new Intent(UnityPlayer.currentActivity, PhotoChooser.class);
                    intent.putExtra("use_camera", true);
                    intent.putExtra("name", name);
                    intent.putExtra("scheme", scheme);
                    UnityPlayer.currentActivity.startActivity(intent);
                }else{
                    sendMessage("AndroidPhotoChooser", "OnFail", "Permission not granted.");
                }
            }
        });
    }

}
