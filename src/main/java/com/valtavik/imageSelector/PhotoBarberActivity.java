/*
 * Lets the user frame a crop of an image file, then saves the crop as a PNG in the app cache and
 * reports the outcome to Unity. The source path comes from the srcpath extra. A posted task loads
 * a downscaled, EXIF-upright preview into the TouchImageView, places it and wires the cancel and
 * crop buttons. Crop turns the view's crop area back onto the stored file pixels and decodes just
 * that area (the whole file on API 9). A background thread then rotates the crop, writes it and
 * calls success. fail and success both set isCompleted, so later taps and onDestroy send nothing
 * more.
 */
package com.valtavik.imageSelector;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoBarberActivity extends Activity {

	RelativeLayout myContainer;
	View mFrame;
	LinearLayout mButtonsLayout;
	/**
	 * Set by fail and success; once true, the buttons do nothing and onDestroy sends no failure.
	 */
	boolean isCompleted = false;
	/**
	 * Set once a crop is handed to the save thread, so that onDestroy, which follows finish,
	 * doesn't report failure while the file may still be written.
	 */
	boolean isSaving = false;
	/**
	 * EXIF rotation of the source in degrees (0, 90, 180 or 270); the preview is shown turned by
	 * it, and the saved crop is turned by it in SaveBmp.
	 */
	int mRotation = 0;
	String mSrcFilePath;
	TouchImageView imageView;

	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Layouts and views are looked up by name with getIdentifier, so they must exist under
		// these exact names in the app's resources.
		setContentView(getResources().getIdentifier("activity_barber", "layout", getPackageName()));
		

	    myContainer = (RelativeLayout)this.findViewById(getResources().getIdentifier("relativeLayout", "id", getPackageName()));
	    mFrame = findViewById(getResources().getIdentifier("view1", "id", getPackageName()));
	    mButtonsLayout = (LinearLayout) findViewById(getResources().getIdentifier("linearLayout1", "id", getPackageName()));
	    // Posted instead of run in onCreate because DefaultPos reads the container and frame
	    // widths, which stay zero until layout has run.
	    mFrame.postDelayed(new Runnable() {
            public void run() {
            	
            	mFrame.invalidate();
        	    Bundle extras = getIntent().getExtras();
        	    mSrcFilePath = extras.getString("srcpath");
        		try {
        			
        			mRotation = getRotation(mSrcFilePath);
        			WindowManager wm = getWindowManager();
        			// The preview targets half the display width. Example: a 4000x3000 file with
        			// w=540 halves to 2000x1500 and then 1000x750, stops because 500 < 540, and
        			// decodes with sample size 4.
        			int w = wm.getDefaultDisplay().getWidth()/2;
        			GetImgView().setImageBitmap(resizeAndRotateImage(mSrcFilePath, w, w, mRotation));
        		} catch (IOException e) {
        			e.printStackTrace();
        		}
        	    
        	    GetImgView().DefaultPos(myContainer.getWidth(),myContainer.getHeight(),mFrame.getWidth());
            	
        	    ImageView button = (ImageView)findViewById(getResources().getIdentifier("cancenlButton", "id", getPackageName()));
        	    button.setOnClickListener(new View.OnClickListener() {
        	         @Override
        	         public void onClick(View view) {
                        if (!isCompleted)
                        {
                            fail();
                            finish();
                        }
        	        }
        	    });
        	    
        	    button = (ImageView)findViewById(getResources().getIdentifier("button2", "id", getPackageName()));
        	    button.setOnClickListener(new View.OnClickListener() {
        	         @Override
        	         public void onClick(View view) {
                        if (!isCompleted)
                        {
                            // finish runs while the save thread may still be writing; isSaving,
                            // set in Crop, keeps onDestroy from also reporting failure.
                            Crop();
                            finish();
                        }
        	        }
        	    });
            }
        }, 1);
		
        // Docks the buttons for the orientation the activity starts in.
        setOrientation(getResources().getConfiguration());
	}
	

	/**
	 * Decodes the crop area from the original file at full resolution and hands the bitmap to a
	 * new thread, which rotates it, writes it and reports the result. An IOException while
	 * decoding only clears isSaving and sends nothing, so onDestroy reports the failure when the
	 * activity finishes.
	 */
	void Crop() {
		try {
			Bitmap bmp;
			// BitmapRegionDecoder needs API 10, so Gingerbread (API 9) decodes the whole file and
			// cuts the area from it.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.GINGERBREAD) bmp = CropWholeImage( mSrcFilePath , GetImgView().GetCropArea());
			else bmp = CropRegion ( mSrcFilePath , GetImgView().GetCropArea());
			String path = GetCropPath();
			String filename = GetCroppedImageFilename();
			isSaving = true;
		
			final Bitmap   bitmap = bmp;
			Thread        thread = new Thread(new Runnable(){
				
				@Override
				public void run() {
					try {
						SaveBmp(path, filename, bitmap);
						System.gc();
					}
					catch (IOException e) {
						e.printStackTrace();
						
						fail();
					}
				}
			
				
			});
			thread.start();

		} catch (IOException e) {
			isSaving = false;
			e.printStackTrace();
		}
	}
	
	String GetCropPath(){

		return getCacheDir().getAbsolutePath();
		
	}
	
	String GetCroppedImageFilename(){
		// The name is fixed, so each crop overwrites the previous file in the cache directory.
		return "poker_avatar.png";
	}
	
	/**
	 * The crop was cut from the stored, unturned pixels, so it is rotated by mRotation before
	 * writing. PNG is lossless, so the quality of 85 has no effect. success runs on whichever
	 * thread calls this method.
	 */
	void SaveBmp(String _Path, String _FileName, Bitmap _Bmp) throws IOException{
		File dir = new File(_Path);
		if(!dir.exists())
			dir.mkdirs();
		File f = new File(dir , _FileName);
		FileOutputStream fOut = new FileOutputStream(f);
		Bitmap bmp = rotateImage(_Bmp, mRotation);
		
		bmp.compress(Bitmap.CompressFormat.PNG, 85, fOut);
		
		fOut.flush();
		fOut.close();

		success(f.getAbsolutePath());
	}
	
	TouchImageView GetImgView(){
		// Looked up again by id on every call rather than kept in a field.
		return (TouchImageView)findViewById(getResources().getIdentifier("imgViewOrigin", "id", getPackageName()));
	}

	/**
	 * A bounds-only pass reads the stored size, and a second pass decodes with a power-of-two
	 * inSampleSize that keeps both sides at or above the desired size. Passing -1 for either size
	 * keeps a sample size of 1. The sizes are compared with the stored, unrotated dimensions.
	 */
	public static Bitmap resizeAndRotateImage(String path,int desiredWidth,int desiredHeight,int rotation) throws IOException{
	
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, o);
		in.close();
	
		// Find the correct scale value. It should be the power of 2.
		int width_tmp = o.outWidth, height_tmp = o.outHeight;
		int scale = 1;
		if( desiredWidth!= -1 && desiredHeight != -1){
			while (true) {
				// Stops before a halving would take either side under its target, so the result is
				// at least the desired size unless the source was already smaller.
				if (width_tmp / 2 < desiredWidth || height_tmp / 2 < desiredHeight) {
					break;
				}
				width_tmp /= 2;
				height_tmp /= 2;
				scale *= 2;
			}
		}
		
		// Decode with inSampleSize
		BitmapFactory.Options o2 = new BitmapFactory.Options();
		o2.inSampleSize = scale;
		o2.inPreferredConfig = Bitmap.Config.ARGB_8888;
		in = new FileInputStream(path);
		Bitmap image = BitmapFactory.decodeStream(in, null, o2);
		in.close();
	
		// Rotate the bitmap if necessary
		return rotateImage(image, rotation);
	 
	}
	
	/**
	 * Returns the same bitmap for an angle of 0. Otherwise it returns a new, filtered, rotated
	 * copy and leaves the input bitmap as it is.
	 */
	public static Bitmap rotateImage(Bitmap image, int rotationAngle){
		Bitmap bitmap = image;
		if(rotationAngle != 0){
	    	Matrix m = new Matrix();
	    	m.postRotate(rotationAngle);
	    	bitmap = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), m, true);
			System.gc();
		} 
		return bitmap;
	}
	
	/**
	 * Converts the fractional crop area to stored pixels and cuts it from a full-size decode. x
	 * and y are floored at 0, and each side is capped at the image edge, so near an edge the crop
	 * can be narrower or shorter than the side. Example: a 3000x4000 file with x=0.9, y=0.5,
	 * h=0.25 gives x=2700, y=2000, side=1000, w=300 and h=1000.
	 */
	@TargetApi(9)
	Bitmap CropWholeImage( String filePath , TouchImageView.ImgRect _Rect ) throws IOException
	{
		
		Log.d("com.kg.peditor", "whole image");
		BitmapFactory.Options  oBorders = new BitmapFactory.Options();
	    oBorders.inJustDecodeBounds = true;
	    
	    FileInputStream in = new FileInputStream(filePath);
	    BitmapFactory.decodeStream(in, null, oBorders);
	    in.close();
	    
	    int widthTmp = oBorders.outWidth, heightTmp = oBorders.outHeight; 
	    _Rect = toStoredArea(_Rect, widthTmp, heightTmp);
	    
	    int x = Math.max( 0, (int)(_Rect.x*widthTmp)  );
		int y = Math.max( 0, (int)(_Rect.y*heightTmp) );
		// The side is measured against the height only and is used for both directions, so the
		// crop is square in pixels unless an edge cuts it.
		int side = (int)(_Rect.h*heightTmp);
		int w = Math.min( widthTmp-x,  side);
		int h = Math.min( heightTmp-y, side);
		
		// Decodes the whole file at full resolution, with no sample size.
		Bitmap bmp = BitmapFactory.decodeFile(filePath);
		Bitmap result = Bitmap.createBitmap(bmp,  x,  y,  w, h); 
		
		System.gc();
		
	    return result;

	}
	/**
	 * Uses the same pixel mapping as CropWholeImage but decodes only the crop rectangle, so memory
	 * grows with the crop rather than with the whole image.
	 */
	@TargetApi(10)
	Bitmap CropRegion( String filePath , TouchImageView.ImgRect _Rect ) throws IOException 
	{
	
		Log.d("com.kg.peditor", "region");
		BitmapFactory.Options  oBorders = new BitmapFactory.Options();
	    oBorders.inJustDecodeBounds = true;
	    
	    FileInputStream in = new FileInputStream(filePath);
	    BitmapFactory.decodeStream(in, null, oBorders);
	    in.close();
	    
	    int widthTmp = oBorders.outWidth, heightTmp = oBorders.outHeight; 
	    _Rect = toStoredArea(_Rect, widthTmp, heightTmp);
	    
	    BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(filePath, false);
	    
	    BitmapFactory.Options o = new BitmapFactory.Options();
	    o.inPreferredConfig = Bitmap.Config.ARGB_8888;

	    int x = Math.max( 0, (int)(_Rect.x*widthTmp)  );
	    int y = Math.max( 0, (int)(_Rect.y*heightTmp) );
	    int side = (int)(_Rect.h*heightTmp);
	    // Rect takes right and bottom edges, so here w and h are coordinates, not sizes as in
	    // CropWholeImage.
	    int w = x + Math.min( widthTmp-x,  side);
	    int h = y + Math.min( heightTmp-y, side);
	    
	    Rect r = new Rect(  x, y, w, h );
	    Bitmap bmp = decoder.decodeRegion(r, o);
	    // The decoder is recycled once the region is decoded; the returned bitmap stays usable.
	    decoder.recycle();
	    
	    System.gc();
	    
	    return bmp;
	}
	
	/**
	 * The preview shows the image turned by mRotation, so its crop area is turned back here onto
	 * the file's stored pixels, of the given size, in the same fractions: h over the stored height.
	 */
	TouchImageView.ImgRect toStoredArea(TouchImageView.ImgRect shown, int width, int height) {
		TouchImageView.ImgRect stored = new TouchImageView.ImgRect();
		// At 90 or 270 degrees the preview's height is the stored width, so the side in pixels is
		// shown.h times width. Example: a 4000x3000 stored file shown at 90 degrees with
		// shown.h=0.25 gives a 1000 px side and stored.h=0.25*4000/3000≈0.333.
		stored.h = mRotation % 180 == 0 ? shown.h : shown.h * width / height;
		// The same side as a fraction of the stored width; in the example, 0.333*3000/4000=0.25.
		float across = stored.h * height / width;
		switch (mRotation) {
			// At 90 degrees the stored x axis runs down the preview and the stored y axis runs
			// right to left across it, so the stored top edge is found from the shown right edge.
			case 90: stored.x = shown.y; stored.y = 1 - shown.x - stored.h; break;
			// At 180 degrees both axes are flipped, so each start is measured back from the far
			// edge of the crop.
			case 180: stored.x = 1 - shown.x - across; stored.y = 1 - shown.y - stored.h; break;
			case 270: stored.x = 1 - shown.y - across; stored.y = shown.x; break;
			// At 0, or any angle other than 90, 180 or 270, the shown area already matches the
			// stored pixels.
			default: return shown;
		}
		return stored;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Reports failure only when the activity is really finishing (not being recreated for a
		// configuration change), no result has been sent and no save is pending.
		if ( this.isFinishing() && !isCompleted && !isSaving)
		{
            fail();

		}
	}
	
	private void fail()
	{
		isCompleted = true;
		// The first two arguments name the receiving object and method on the Unity side.
		UnityPlayer.UnitySendMessage("HWUtils", "InvokeCropFail", "");
	}
	private void success(String path)
	{
		isCompleted = true;
		UnityPlayer.UnitySendMessage("HWUtils", "InvokeCropSuccess", path);
	}
	

	
	/**
	 * Both parent-edge rules are cleared first, because addRule adds to the rules already set. The
	 * buttons then dock as a column on the right in landscape, or as a row along the bottom
	 * otherwise.
	 */
	private void setOrientation(Configuration newConfig){
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mButtonsLayout.getLayoutParams();
		lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            mButtonsLayout.setOrientation(LinearLayout.VERTICAL);
            lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
            lp.height = RelativeLayout.LayoutParams.MATCH_PARENT;
        } else {
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            mButtonsLayout.setOrientation(LinearLayout.HORIZONTAL);
            lp.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
        }
        mButtonsLayout.setLayoutParams(lp);
	}
	
    /**
     * Maps the EXIF orientation tag to degrees; mirrored or unknown orientations and a missing tag
     * give 0.
     */
    private static int getRotation(String fileName) throws IOException {
        int rotate = 0;
        ExifInterface exifInterface = new ExifInterface(fileName);
        int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
        }
        return rotate;
    }
}
