package android.app.wallpaper;

/**
 * Robolectric 4.18.1's ShadowWallpaperManager names this class from a later SDK than the 35 that
 * runs here, and WallpaperManager fails to load without it. Only its name is needed.
 */
public final class WallpaperDescription {
}
