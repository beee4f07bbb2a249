/*
 * Content provider that stores no data and does its work in call, where a caller can ask whether
 * the wallpaper service is running or hand it a wallpaper file name. The table operations check
 * the uri, log, and return null or 0. call always returns a Bundle, the caller's extras or a new
 * one, with a boolean result added; a file name is sent to the service by starting it with an
 * Intent, and only while the service's static isRunning flag is set.
 */
package wallpaper.provider;

import runtime.ParamChecks;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.log.GlobalLogger;
import app.log.LogFacade;

import wallpaper.service.LikeeWallPaperService;

public final class WallPaperPluginProvider extends ContentProvider
{

    /**
     * Method names and the Bundle key that call accepts, fixed by the constructor and compared
     * exactly.
     */
    public final String statusMethodName;
    public final String syncFileNameMethodName;
    public final String fileNameKey;

    /**
     * Deletes nothing; the table operations only validate the uri and report no rows.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        ParamChecks.checkParam("uri", uri);
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        ParamChecks.checkParam("uri", uri);
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues)
    {
        ParamChecks.checkParam("uri", uri);
        // Values are only logged, never stored; null values log as "null".
        String valuesText = contentValues == null ? null : contentValues.toString();
        GlobalLogger.debug("WallPaperPluginProvider", "insert: uri = " + uri + " ,values = " + valuesText);
        return null;
    }

    @Override
    public boolean onCreate()
    {
        GlobalLogger.debug("WallPaperPluginProvider", " create");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        ParamChecks.checkParam("uri", uri);
        GlobalLogger.debug("WallPaperPluginProvider", "query : Uri = " + uri);
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs)
    {
        ParamChecks.checkParam("uri", uri);
        String valuesText = contentValues == null ? null : contentValues.toString();
        GlobalLogger.debug("WallPaperPluginProvider", "update: uri = " + uri + " ,values = " + valuesText);
        return 0;
    }

    /**
     * Unknown method names get the extras back unchanged.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras)
    {
        ParamChecks.checkParam("method", method);
        LogFacade.info("WallPaperPluginProvider", "function call --> method = " + method + ", arg = " + arg);
        // A caller that passes no extras still gets the results back.
        if (extras == null)
            extras = new Bundle();

        if (ParamChecks.areEqual(method, statusMethodName))
        {
            // Answers with the service's static isRunning flag.
            if (LikeeWallPaperService.isRunning)
            {
                if (extras != null)
                    extras.putBoolean("service_running", true);
            }
            else if (extras != null)
                extras.putBoolean("service_running", false);
        }
        else if (ParamChecks.areEqual(method, syncFileNameMethodName))
        {
            // A missing or null value counts as empty.
            String fileName = "";
            if (extras != null)
            {
                String value = extras.getString(fileNameKey);
                if (value != null)
                    fileName = value;
            }
            LogFacade.info("WallPaperPluginProvider", "function call --> fileName = " + fileName);
            if (TextUtils.isEmpty(fileName))
            {
                GlobalLogger.error("WallPaperPluginProvider", "function call --> null fileName");
                // Returns without adding "sync_service_filename_result".
                return extras;
            }
            // If the service isn't running nothing is started and no result is added.
            if (LikeeWallPaperService.isRunning)
            {
                LogFacade.info("WallPaperPluginProvider", "function call --> doSetWallPagerService");
                boolean success = true;
                // The Intent carries the file name under the same key it arrived with.
                Intent intent = new Intent();
                intent.putExtra(fileNameKey, fileName);
                Context context = getContext();
                ParamChecks.checkNotNull(context);
                intent.setClass(context, LikeeWallPaperService.class);
                // A throwing startService is logged and reported as a false result instead of
                // reaching the caller.
                try
                {
                    Context serviceContext = getContext();
                    if (serviceContext != null)
                        serviceContext.startService(intent);
                }
                catch (Exception e)
                {
                    LogFacade.error("WallPaperPluginProvider", "doSetWallPaperService exception --> " + e);
                    success = false;
                }
                LogFacade.info("WallPaperPluginProvider", "function call --> sync_service_file_name: " + success);
                if (extras != null)
                    extras.putBoolean("sync_service_filename_result", success);
            }
        }

        return extras;
    }

    public WallPaperPluginProvider()
    {
        statusMethodName = "get_service_status";
        syncFileNameMethodName = "sync_service_file_name";
        fileNameKey = "wall_paper_file_name";
    }
}
