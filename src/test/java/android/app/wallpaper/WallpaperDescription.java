package android.app.wallpaper;

/**
 * Test-only placeholder for the Android 16 class that Robolectric 4.18.1's ShadowWallpaperManager
 * names in its fields and methods: without it the shadow cannot load on SDK 35 (NoClassDefFoundError
 * as soon as a WallpaperManager is made). Nothing calls it on SDK 35.
 */
public final class WallpaperDescription {
}
