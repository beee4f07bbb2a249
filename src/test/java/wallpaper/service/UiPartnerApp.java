/*
 * Plays the partner app's provider for the wallpaper service. install registers the partner's
 * package and sets the provider up under AUTHORITY, then returns the instance so tests can set
 * fileName, likeeStartTs and files, which later calls read. call answers query_likee_filename from
 * those fields and records every other method in notices. getType and openFile look a name up in
 * files, and the rest of the provider does nothing.
 */
package wallpaper.service;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The partner app (outside the program) as the wallpaper service sees it: its package "video.like"
 * is installed, and its provider content://video.like.wallpaper.main.provider names the wallpaper
 * video (query_likee_filename), answers getType with the content URI of a file, opens that file,
 * and takes the service's notify_wallpaper_success / notify_wallpaper_fail calls.
 */
public final class UiPartnerApp extends ContentProvider {

    public static final String PACKAGE = "video.like";
    public static final String AUTHORITY = PACKAGE + ".wallpaper.main.provider";

    /** The file the partner app currently names as the wallpaper. */
    public String fileName = "";
    /**
     * Sent back as wall_paper_likee_start_ts by query_likee_filename; 0 unless a test sets it.
     */
    public long likeeStartTs = 0;
    /**
     * Maps the name the service asks for (a URI's last path segment) to the file on disk.
     */
    public final Map<String, File> files = new HashMap<>();
    /** The service's notices: "<method> <file name>[ <reason>]". */
    public final List<String> notices = new ArrayList<>();

    public static UiPartnerApp install(Context context) {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PACKAGE;
        // Registers package video.like so that package manager lookups find it; the provider is
        // then created and bound to AUTHORITY.
        shadowOf(context.getPackageManager()).installPackage(info);
        return Robolectric.setupContentProvider(UiPartnerApp.class, AUTHORITY);
    }

    /** Adds a video file named name with the given bytes. */
    public File addVideo(File dir, String name, byte[] bytes) throws IOException {
        // For name wp1.mp4 in the cache folder this writes cache/partner-wp1.mp4, while files
        // keeps the key wp1.mp4.
        File file = new File(dir, "partner-" + name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        // A second call with the same name replaces the earlier file.
        files.put(name, file);
        return file;
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("query_likee_filename".equals(method)) {
            Bundle result = new Bundle();
            result.putString("wall_paper_file_name", fileName);
            // A fixed update time, the same on every query.
            result.putLong("wall_paper_file_update_ts", 1700000000000L);
            result.putLong("wall_paper_likee_start_ts", likeeStartTs);
            return result;
        }
        // Any other method counts as a notice and needs non-null extras. For notify_wallpaper_fail
        // with name missing.mp4 and reason invalid_path the notice is "notify_wallpaper_fail
        // missing.mp4 invalid_path"; with no reason it ends after the name.
        String reason = extras.getString("wall_paper_fail_reason");
        notices.add(method + " " + extras.getString("wall_paper_file_name") + (reason == null ? "" : " " + reason));
        return null;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        return files.containsKey(name) ? "content://" + AUTHORITY + "/file/" + name : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // The same lookup as getType; an unknown name throws FileNotFoundException with the URI as
        // its message.
        File file = files.get(uri.getLastPathSegment());
        if (file == null) {
            throw new FileNotFoundException(uri.toString());
        }
        // Opened read-only, whatever mode is asked for.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
