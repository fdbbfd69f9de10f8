/*
 * An Android screen that pages through a fixed set of bundled drawable images and loads their
 * bitmaps into ImageViews. It can also save the current image as a JPEG under an app-named folder
 * on external storage and set it as wallpaper. A Handler runs a timed slideshow, and the screen
 * shows a banner ad plus an interstitial every 35 page changes. The autoPlay flag is shared by the
 * display button, the touch handler and the Handler loop: the button sets it, a tap clears it, and
 * each queued step checks it. createView records the index that setWallpaper later reads.
 */
package com.rallalix.ImgView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rallalix.showgirl.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
public class ImgViewActivity extends Activity implements ViewPager.OnPageChangeListener {
	private ViewPager viewPager;
	private ViewPagerAdapter mPagerAdapter;

	/**
	 * Base resource id; onCreate adds the offset i to it for each image, so with three images the
	 * ids are firstImg, firstImg+1 and firstImg+2.
	 */
	private int firstImg = R.drawable.item001;
	private int[] imgIdArray; // image resource ids
	private List<View> mListViews; // views shown by the ViewPager
	private int mImgCount = 0; // number of images
	private int mImgShowCnt = 0; // number of page changes so far
	private int mAdShowCnt = 0; // number of interstitials shown so far

	private LinearLayout buttonBar;
	private Button mSetWallpaperBtn;
	private Button mDisplayBtn;
	private AdView adViewAdmob;
	private InterstitialAd interstitial;

	/**
	 * Root of external storage; saveFile writes under ROOT/app_name/ and setWallpaper's toast
	 * prints the same path.
	 */
	private String ALBUM_PATH = Environment.getExternalStorageDirectory()
			.getAbsolutePath();

	/**
	 * Assigned only in createView and read by setWallpaper to choose both the resource to decode
	 * and the saved file name.
	 */
	private int activeImg = 0; // index of the image currently shown

	/**
	 * Bookkeeping for createView: how many views have been filled, and how far filling has moved
	 * up from index 1 and down from the last index.
	 */
	private int activeImgCnt = 0;
	private int leftImgCnt = 0;
	private int rightImgCnt = 0;

	private boolean autoPlay = false; // whether the slideshow is running
	/**
	 * Selects which of two backgrounds the wallpaper button shows; onPageSelected resets it to
	 * false.
	 */
	private boolean btnFlag = false;

	private static int mtimeSpan = 2 * 1000; // slideshow interval in milliseconds
	/**
	 * Cached once in onCreate; createOneView compares each decoded bitmap against these pixel
	 * sizes.
	 */
	private static int screenHeight = 0;
	private static int screenWidth = 0;

	private static String evaluateUri = "market://details?id=";
	private static String moreAppUri = "market://search?q=pub:Sample Studio";
	private static String MY_AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

	/**
	 * Recreated by every autoPlay call; onDestroy removes its pending step messages.
	 */
	Handler handler;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		viewPager = (ViewPager) findViewById(R.id.viewPager);
		buttonBar = (LinearLayout) findViewById(R.id.buttonbar);

		// A non-numeric img_count string throws NumberFormatException here and onCreate fails.
		mImgCount = Integer.parseInt(getString(R.string.img_count));
		imgIdArray = new int[mImgCount];
		// image resources are assumed to have consecutive ids starting at item001
		for (int i = 0; i < mImgCount; i++) {
			imgIdArray[i] = firstImg + i;
		}

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenHeight = dm.heightPixels;
		screenWidth = dm.widthPixels;

		mListViews = new ArrayList<View>();

		// The views start empty; createOneView puts bitmaps into them later.
		for (int i = 0; i < mImgCount; i++) {
			ImageView imageView = new ImageView(this);
			mListViews.add(imageView);
		}

		mPagerAdapter = new ViewPagerAdapter(mListViews, this);
		viewPager.setAdapter(mPagerAdapter);
		mPagerAdapter.setLoadTag(false);
		viewPager.setOnPageChangeListener(this);
		// The start index is 100 times the image count, so 10 images give item 1000;
		// ViewPagerAdapter decides which view that item maps to.
		viewPager.setCurrentItem(100 * imgIdArray.length);

		// onTouchEvent always returns false, so the pager still receives the gesture and swipes
		// keep working.
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return onTouchEvent(event);
			}
		});

		mSetWallpaperBtn = (Button) findViewById(R.id.button1);
		mSetWallpaperBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The background toggles on every click, but the wallpaper is set on every click
				// whichever state the flag was in.
				if (btnFlag) {
					mSetWallpaperBtn.setBackgroundResource(R.drawable.btn1);
					btnFlag = false;
				} else {
					mSetWallpaperBtn.setBackgroundResource(R.drawable.btn_a);
					btnFlag = true;
				}
				setWallpaper();
			}
		});
		mDisplayBtn = (Button) findViewById(R.id.button2);
		mDisplayBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The flag must be true before autoPlay() runs, because every queued step checks
				// it before advancing.
				autoPlay = true;
				autoPlay();
			}
		});

		// banner ad
		adViewAdmob = (AdView) findViewById(R.id.adViewAdmob);
		// The banner is loaded once here; onResume, onPause and onDestroy pass lifecycle calls on
		// to it.
		AdRequest adRequest = new AdRequest.Builder().build();
		adViewAdmob.loadAd(adRequest);

		// interstitial ad
		interstitial = new InterstitialAd(this);
		interstitial.setAdUnitId(MY_AD_UNIT_ID);
		AdRequest adRequest2 = new AdRequest.Builder().build();
		interstitial.loadAd(adRequest2);

	}

	/**
	 * The banner is resumed before super.onResume, and the visit is then reported to the analytics
	 * agent.
	 */
	public void onResume() {
		if (adViewAdmob != null) {
			adViewAdmob.resume();
		}

		super.onResume();
		MobclickAgent.onResume(this);
	}

	public void onBackPressed() {
		super.onBackPressed();
	}

	public void onPause() {
		if (adViewAdmob != null) {
			adViewAdmob.pause();
		}

		super.onPause();
		MobclickAgent.onPause(this);
	}

	/**
	 * RGB_565 stores 2 bytes per pixel instead of 4 with ARGB_8888, halving bitmap memory; the
	 * stream is closed in finally even if decoding throws, and a failed close is only printed.
	 */
	@SuppressLint("NewApi")
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();

		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	/**
	 * Counts page changes, shows an interstitial every 35 pages (at most twice)
	 * and resets the wallpaper button.
	 */
	@Override
	public void onPageSelected(int index) {

		// With this rule, the 35th and 70th page changes each call displayInterstitial and the
		// 105th does not; the ad count goes up even when no interstitial was loaded.
		mImgShowCnt++;
		if ((mImgShowCnt % 35) == 0) {
			if (mAdShowCnt < 2) {
				displayInterstitial();
				mAdShowCnt++;
			}
		}
		if (mSetWallpaperBtn != null) {
			mSetWallpaperBtn.setBackgroundResource(R.drawable.btn1);
			btnFlag = false;
		}

	}

	/**
	 * On ACTION_UP stops the slideshow, or shows the button bar.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			break;
		}
		// While the slideshow runs, a lift stops it; otherwise it brings back the button bar that
		// autoPlay hid.
		case MotionEvent.ACTION_UP: {
			if (autoPlay) {
				try {
					stopPlay();
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				buttonBar.setVisibility(View.VISIBLE);
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	/**
	 * Shows the exit dialog on the back key.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bReturn = false;
		
		// Returning true marks the back key as consumed, so only the dialog's buttons close the
		// screen; other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(ImgViewActivity.this)
					.setTitle(getString(R.string.cancel_tittle))
					.setMessage(getString(R.string.cancel_msg))
					.setPositiveButton(getString(R.string.cancel_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							})
					.setNeutralButton(getString(R.string.evaluate_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									evaluateApp();
								}
							})
					.setNegativeButton(getString(R.string.moregirls_btn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									getMoreImgApp();
								}
							}).show();
			bReturn = true;
	    } else {
			bReturn = super.onKeyDown(keyCode, event);
	    }
		return bReturn;
	}

	/**
	 * Saves the current image and sets it as wallpaper.
	 */
	private void setWallpaper() {
		try {
			// The image is decoded again from its resource; an IOException from saveFile jumps to
			// the catch, so the wallpaper and toast are skipped.
			Bitmap image = readBitMap(this, imgIdArray[activeImg]);
			// For activeImg 3 the name is "girl0031.jpg".
			saveFile(image, "girl00" + activeImg + "1.jpg");

			WallpaperManager instance = WallpaperManager.getInstance(this);
			int screenWidth = getWindowManager().getDefaultDisplay().getWidth();
			int screenHeight = getWindowManager().getDefaultDisplay()
					.getHeight();
			// The bitmap is stretched to exactly the display size reported here before it is
			// handed to the wallpaper manager.
			instance.suggestDesiredDimensions(screenWidth, screenHeight);
			instance.setBitmap(sBitmap(image, screenWidth, screenHeight));
			
			// The path begins with a space so that it reads apart from the wallpaper message it is
			// appended to.
			String filePath=" " + ALBUM_PATH + "/" + getString(R.string.app_name) + "/girl00" + activeImg + "1.jpg";
			Toast.makeText(this, getString(R.string.wallpaper)+filePath, Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void setWallpaper(InputStream inputStream) throws IOException {
		super.setWallpaper(inputStream);
	}

	/**
	 * Scales each axis on its own, so the aspect ratio is not kept: 800x1200 scaled to 480x800
	 * uses factors 0.6 and about 0.667; the last argument turns on filtering.
	 */
	public Bitmap sBitmap(Bitmap bitmap, int sWidth, int sHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float scaleWidth = ((float) sWidth) / width;
		float scaleHeight = ((float) sHeight) / height;
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);

		return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
	}

	/**
	 * Starts the slideshow.
	 */
	public void autoPlay() {
		// A new Handler is created on every press of the display button; the step an earlier
		// chain has queued is dropped, so one slideshow advances one page every mtimeSpan.
		if (handler != null) {
			handler.removeMessages(0);
		}
		// Each step moves one item forward and queues the next step mtimeSpan later; once autoPlay
		// is false, the next step does nothing and the chain ends.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (autoPlay) {
					viewPager.setCurrentItem(viewPager.getCurrentItem() + 1);
					Message msgAgain = handler.obtainMessage(0);
					sendMessageDelayed(msgAgain, mtimeSpan);
				}
			}
		};

		// The first page turn comes mtimeSpan after the press; the button bar stays hidden until a
		// tap stops the slideshow.
		Message msg = handler.obtainMessage(0);
		handler.sendMessageDelayed(msg, mtimeSpan);
		buttonBar.setVisibility(View.INVISIBLE);
		Toast.makeText(this, getString(R.string.autoplay), Toast.LENGTH_LONG).show();
	}

	/**
	 * Stops the slideshow.
	 */
	public void stopPlay() {
		buttonBar.setVisibility(View.VISIBLE);
		// Queued messages are not removed here; the pending step still runs once but does nothing,
		// because it sees the flag cleared.
		autoPlay = false;
	}

	/**
	 * Opens the store page with more apps.
	 */
	private void getMoreImgApp() {
		// The channel string decides between a store-specific deep link and the generic market
		// search URI.
		if ("Samsung".equals(getString(R.string.umeng_channel))) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("samsungapps://SellerDetail/YOUR_SELLER_ID"));
			startActivity(intent);
		}else{
			Uri uri = Uri.parse(moreAppUri);
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	/**
	 * Opens the store page for rating this app.
	 */
	private void evaluateApp() {
		if ("Samsung".equals(getString(R.string.umeng_channel))) {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("samsungapps://ProductDetail/"+ getPackageName()));
			startActivity(intent);
		}else{
			// Builds the market details URI from this app's package name.
			Uri uri = Uri.parse(evaluateUri + getPackageName());
			Intent it = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(it);
		}
	}

	public void onDestroy() {
		if (adViewAdmob != null) {
			adViewAdmob.destroy();
		}
		// Dropping the pending step stops the slideshow from touching the pager after the activity
		// is destroyed.
		if (handler != null) {
			handler.removeMessages(0);
		}
		super.onDestroy();
	}

	/**
	 * Loads the current image and its neighbours into their views.
	 * 
	 * @param currentItem
	 */
	public void createView(int currentItem) {
		// Fills views in batches; from item 0 with five images, the first call fills 0, 1 and 4
		// (count 3), the second fills 2 and 3 (count 5), and later calls do nothing.
		activeImg = currentItem;
		if (activeImgCnt != mImgCount) {
			if (activeImgCnt == 0) {
				createOneView(currentItem);
				activeImgCnt++;
				createOneView(rightImgCnt + 1);
				createOneView(mImgCount - leftImgCnt - 1);
				rightImgCnt++;
				leftImgCnt++;
				activeImgCnt += 2;
			} else if (activeImgCnt == mImgCount - 1) {
				createOneView(rightImgCnt + 1);
				activeImgCnt++;
			} else {
				createOneView(rightImgCnt + 1);
				createOneView(mImgCount - leftImgCnt - 1);
				rightImgCnt++;
				leftImgCnt++;
				activeImgCnt += 2;
			}
		}
	}

	/**
	 * Picks layout options by comparing the decoded size with the screen; a bitmap of equal width
	 * but different height matches no branch and keeps the default scale type.
	 */
	public void createOneView(int currentItem) {
		ImageView imageView = (ImageView) mListViews.get(currentItem);

		Bitmap image = readBitMap(this, imgIdArray[currentItem]);

		int imgHeight = image.getHeight();
		int imgWidth = image.getWidth();

		if (imgHeight == screenHeight && imgWidth == screenWidth) {
			imageView.setMaxHeight(screenHeight);
			imageView.setMaxWidth(screenWidth);
			imageView.setAdjustViewBounds(true);
			imageView.setImageBitmap(image);
		} else if (imgWidth > screenWidth){
			// For a 1080x1920 screen, 1920 % 16 and 1080 % 9 are both 0, so this takes the
			// FIT_CENTER path.
			if ((screenHeight % 16) == (screenWidth % 9)){
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER); 
			}else{
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
			}
		} else if (imgWidth < screenWidth){
			if ((screenHeight % 16) == (screenWidth % 9)){
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
			}else{
				imageView.setAdjustViewBounds(true);
				imageView.setMaxWidth(imgWidth);
				imageView.setMaxHeight(imgHeight);
				imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE); 
			}
		}
		// Every branch ends up with this bitmap in the view.
		imageView.setImageBitmap(image);
	}

	public void saveFile(Bitmap bm, String fileName) throws IOException {
		String subFolder = ALBUM_PATH + "/" + getString(R.string.app_name) + "/";
		File folder = new File(subFolder);
		// mkdir creates only the last folder, so the storage root must already exist.
		if (!folder.exists()) {
			folder.mkdir();
		}
		File myCaptureFile = new File(subFolder + fileName);
		// FileOutputStream replaces any file of the same name; the JPEG is written at quality 80,
		// and the stream is closed even if compress throws.
		BufferedOutputStream bos = new BufferedOutputStream(
				new FileOutputStream(myCaptureFile));
		try {
			bm.compress(Bitmap.CompressFormat.JPEG, 80, bos);
			bos.flush();
		} finally {
			bos.close();
		}
	}

	public void displayInterstitial() {
		// If the interstitial has not finished loading, the call does nothing.
		if (interstitial.isLoaded()) {
			interstitial.show();
		}
	}
}
