// Empty stand-in for an Android 16 class that Robolectric's wallpaper shadow names; SDK 35 lacks it.
package android.app.wallpaper;

/**
 * Its package and name must stay as they are for the shadow's references to resolve.
 */
public class WallpaperDescription {
}
