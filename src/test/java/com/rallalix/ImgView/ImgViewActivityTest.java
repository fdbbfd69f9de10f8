/*
 * Robolectric tests launch ImgViewActivity from the package's launch intent and check it through
 * its ViewPager, its button bar, toasts, logs and the shadowed wallpaper. Every test calls start()
 * first, because it sets controller, activity and pager, the fields all helpers share. swipe() and
 * idle() advance the main looper's clock so that posted work and animations run before assertions.
 * shows() finds the child laid out at the current page and compares its bitmap with a picture
 * resource. Interstitial counts are read from log lines written under the "InterstitialAd" tag.
 */
package com.rallalix.ImgView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.rallalix.showgirl.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ImgViewActivityTest {
	private ActivityController<ImgViewActivity> controller;
	private ImgViewActivity activity;
	private ViewPager pager;

	private void start() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.rallalix.showgirl");
		// Confirms that the launch intent resolves to ImgViewActivity, so each test starts from
		// that entry.
		assertEquals(ImgViewActivity.class.getName(), launch.getComponent().getClassName());
		// visible() attaches the window so views get laid out; shows() depends on real getLeft and
		// getWidth values.
		controller = Robolectric.buildActivity(ImgViewActivity.class, launch).setup().visible();
		activity = controller.get();
		pager = (ViewPager) activity.findViewById(R.id.viewPager);
	}

	private void swipe(int pages) {
		// The move is relative: from page 2000, swipe(-1) lands on 1999, which shows picture 1999
		// % 20 = 19.
		pager.setCurrentItem(pager.getCurrentItem() + pages);
		// One second lets the pager's scroll finish and any posted loading run.
		idle(Duration.ofSeconds(1));
	}

	private void idle(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
	}

	/** Whether the page shown holds the given picture. */
	private boolean shows(int picture) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			ImageView view = (ImageView) pager.getChildAt(i);
			// Pages sit side by side at page * width, so the child whose left edge equals
			// currentItem * width is the one on screen.
			if (view.getLeft() == pager.getCurrentItem() * pager.getWidth()) {
				// A view with no drawable yet counts as not showing the picture; item001 + picture
				// assumes the picture ids are consecutive.
				return view.getDrawable() != null && ((BitmapDrawable) view.getDrawable()).getBitmap()
						.sameAs(ImgViewActivity.readBitMap(activity, R.drawable.item001 + picture));
			}
		}
		// No child sits at that offset.
		return false;
	}

	private void tap() {
		long now = SystemClock.uptimeMillis();
		// A down and an up at the same point 50 ms apart make a tap.
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		pager.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
	}

	private boolean background(int resId) {
		// getDrawable returns a new drawable on each call, so the constant states are compared to
		// tell whether both come from the same resource.
		return activity.findViewById(R.id.button1).getBackground().getConstantState()
				== activity.getDrawable(resId).getConstantState();
	}

	@Test
	public void startsFromLauncher() {
		start();
		// The first page is 100 * 20 = 2000, and 2000 % 20 = 0 gives picture 0.
		assertEquals(100 * 20, pager.getCurrentItem());
		assertTrue(shows(0));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.buttonbar).getVisibility());
	}

	@Test
	public void browsesBothWaysAndWallpaperFollowsPage() {
		start();
		int[] moves = { 1, 1, 1, -1, -1, -1, -1 };
		// Each entry is page % 20 after the matching move: 2001, 2002, 2003, 2002, 2001, 2000,
		// then 1999 gives 19.
		int[] pictures = { 1, 2, 3, 2, 1, 0, 19 };
		for (int i = 0; i < moves.length; i++) {
			swipe(moves[i]);
			assertTrue("picture " + pictures[i], shows(pictures[i]));
			activity.findViewById(R.id.button1).performClick();
			// The saved file name is girl00, then the picture number, then 1.jpg, e.g.
			// girl0011.jpg for picture 1.
			assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/girl00" + pictures[i] + "1.jpg"));
		}
	}

	@Test
	public void enoughPageChangesFillEveryView() {
		start();
		for (int i = 0; i < 10; i++) {
			swipe(1);
		}
		// No later page change loads anything, so each picture shown now was loaded before.
		for (int picture = 0; picture < 20; picture++) {
			// Moves by the target minus the current picture, e.g. from page 2010 to picture 3 is 3
			// - 10 = -7, landing on 2003.
			swipe(picture - pager.getCurrentItem() % 20);
			assertTrue("picture " + picture, shows(picture));
		}
	}

	@Test
	public void interstitialShowsAtThe35thAnd70thPageChangeOnly() {
		start(); // its move to page 2000 is the first page change
		// Slot c holds the interstitial count after page change c; slots 0 and 1 stay unused.
		int[] shownAfter = new int[106];
		for (int change = 2; change <= 105; change++) {
			swipe(1);
			shownAfter[change] = ShadowLog.getLogsForTag("InterstitialAd").size();
		}
		// No show happens at change 105, although it is a multiple of 35.
		assertEquals(0, shownAfter[34]);
		assertEquals(1, shownAfter[35]);
		assertEquals(1, shownAfter[69]);
		assertEquals(2, shownAfter[70]);
		assertEquals(2, shownAfter[105]);
	}

	@Test
	public void setsWallpaperAndTogglesButton() {
		start();
		swipe(1);
		activity.findViewById(R.id.button1).performClick();
		File file = new File(Environment.getExternalStorageDirectory(), "Gallery/girl0011.jpg");
		assertTrue(file.length() > 0);
		// The toast is the wallpaper string, one space, then the saved path.
		assertEquals(" " + file.getPath(), ShadowToast.getTextOfLatestToast()
				.substring(activity.getString(R.string.wallpaper).length()));
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity)).getBitmap(WallpaperManager.FLAG_SYSTEM);
		// The wallpaper bitmap is sized to the display.
		assertEquals(dm.widthPixels, wallpaper.getWidth());
		assertEquals(dm.heightPixels, wallpaper.getHeight());
		assertTrue(background(R.drawable.btn_a));

		// With the file deleted, the next click must put back btn1 and leave the file present.
		file.delete();
		activity.findViewById(R.id.button1).performClick();
		assertTrue(background(R.drawable.btn1));
		assertTrue(file.length() > 0);

		activity.findViewById(R.id.button1).performClick();
		swipe(1);
		// After another click and a page change, the button shows btn1.
		assertTrue(background(R.drawable.btn1));
	}

	@Test
	public void slideshowMovesOnePageEveryTwoSecondsUntilTouched() {
		start();
		View bar = activity.findViewById(R.id.buttonbar);
		activity.findViewById(R.id.button2).performClick();
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(activity.getString(R.string.autoplay), ShadowToast.getTextOfLatestToast());
		// 2100 ms leaves a margin past the 2 s period.
		idle(Duration.ofMillis(2100));
		assertEquals(2001, pager.getCurrentItem());
		idle(Duration.ofSeconds(2));
		assertEquals(2002, pager.getCurrentItem());

		// Stopped and started again within 2 s: still one page every 2 s.
		idle(Duration.ofSeconds(1));
		tap();
		assertEquals(View.VISIBLE, bar.getVisibility());
		activity.findViewById(R.id.button2).performClick();
		// Restarted 1 s into a period: 1900 ms moves nothing, so the 2 s count begins again at the
		// click.
		idle(Duration.ofMillis(1900));
		assertEquals(2002, pager.getCurrentItem());
		idle(Duration.ofSeconds(2));
		assertEquals(2003, pager.getCurrentItem());
		idle(Duration.ofSeconds(2));
		assertEquals(2004, pager.getCurrentItem());

		tap();
		idle(Duration.ofSeconds(4));
		assertEquals(2004, pager.getCurrentItem());
		// A tap shows a hidden bar even while no slideshow runs.
		bar.setVisibility(View.INVISIBLE);
		tap();
		assertEquals(View.VISIBLE, bar.getVisibility());

		// Leaving the activity while it plays ends the slideshow.
		activity.findViewById(R.id.button2).performClick();
		// Destroying the activity while it plays must leave the page at 2004.
		controller.pause().stop().destroy();
		idle(Duration.ofSeconds(4));
		assertEquals(2004, pager.getCurrentItem());
	}

	@Test
	public void exitDialogExitsRatesAndShowsMoreApps() {
		start();
		int[] buttons = { DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE };
		// Neutral opens this app's store page, negative a publisher search, and positive starts
		// nothing and finishes the activity.
		String[] opened = { "market://details?id=com.rallalix.showgirl", "market://search?q=pub:Sample Studio", null };
		for (int i = 0; i < buttons.length; i++) {
			activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(activity.getString(R.string.cancel_tittle), shadowOf(dialog).getTitle());
			dialog.getButton(buttons[i]).performClick();
			// Zero-length idle runs the callbacks the click posted.
			idle(Duration.ZERO);
			Intent started = shadowOf(activity).getNextStartedActivity();
			assertEquals(opened[i], started == null ? null : started.getDataString());
			assertEquals(opened[i] == null, activity.isFinishing());
		}
	}
}
