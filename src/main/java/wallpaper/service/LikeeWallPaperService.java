/*
 * Plays a video file as a live wallpaper and reports to a companion app's content provider whether
 * each newly chosen file was set successfully. The file name is kept in the "wall_paper" shared
 * preferences, is refreshed from the provider in onCreate and from the start intent in
 * onStartCommand, and the matching video is copied through a provider file descriptor to one fixed
 * local file. The inner engine plays that local file muted and looping on the wallpaper surface,
 * pausing on hide and on a double tap. The fields oldFileName and autoLoadFileName, shared by
 * notifySetSuccess and notifySetFail, decide which results are sent so each file name is reported
 * at most once.
 */
package wallpaper.service;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.service.wallpaper.WallpaperService;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;

import kotlin.Unit;
import app.device2.AppHelper;
import app.listener.CompletionHandler;
import app.service.ServiceLocator;
import app.log.GlobalLogger;
import app.log.LogFacade;
import app.lifecycle.impl.Playback;

public final class LikeeWallPaperService extends WallpaperService {
  /**
   * Set true in onCreate and false in onDestroy, so it tracks whether a service instance is alive.
   */
  public static boolean isRunning;
  /**
   * Holds only the most recently created engine; onStartCommand restarts playback on this one.
   */
  public WallPaperEngine engine;
  public final String logTag = "LikeeWallPaperService_TAG";
  /**
   * Last file name for which a success or failure was sent; both notify methods skip a name equal
   * to it.
   */
  public String oldFileName = "";
  /**
   * File name that was loaded automatically rather than chosen; both notify methods stay silent
   * for it.
   */
  public String autoLoadFileName = "";
  public final String[] likeePackageNames =
      {"video.like", "video.like.huawei", "video.like.samsung", "video.like.alpha"};

  public final String getWallPaperFileName() {
    Context context = getApplicationContext();
    SharedPreferences sharedPreferences = context.getSharedPreferences("wall_paper", Context.MODE_PRIVATE);
    // Returns "" when nothing is stored yet, so callers never see null.
    String fileName = sharedPreferences.getString("wall_paper_file_name", "");
    return fileName != null ? fileName : "";
  }

  // Builds the provider authority of the first installed app package.
  public final Uri getProviderUri() {
    String packageName = "";
    for (String candidate : likeePackageNames) {
      Context context = getApplicationContext();
      boolean installed = false;
      if (candidate != null && candidate.length() != 0) {
        try {
          PackageManager packageManager = context.getPackageManager();
          installed = packageManager.getPackageInfo(candidate, 0) != null;
        } catch (Exception e) {
          LogFacade.error(logTag, "getPackageVersion package " + candidate + " not found.");
        }
      }

      if (installed) {
        LogFacade.info(logTag, "getTargetLikeeAppId: -->" + candidate);
        packageName = candidate;
        break;
      }
    }

    // If none of the packages is installed, packageName stays empty and the authority is only the
    // ".wallpaper.main.provider" suffix.
    return Uri.parse("content://" + packageName + ".wallpaper.main.provider");
  }

  public final ParcelFileDescriptor getParcelFileDescriptor() throws FileNotFoundException {
    Uri providerUri = getProviderUri();
    // Without a reachable provider there is nothing to open, so the caller gets null and copies
    // nothing.
    if (!isProviderAvailable(providerUri)) {
      LogFacade.error(logTag, "getParcelFileDescriptor invalid,return");
      return null;
    }

    String fileName = getWallPaperFileName();
    LogFacade.info(logTag, "getParcelFileDescriptor FileName -->" + fileName);
    // The provider's getType answer for the appended file name is used as a file URI string rather
    // than as a MIME type.
    String type = getContentResolver().getType(Uri.withAppendedPath(providerUri, fileName));
    LogFacade.info(logTag, "getParcelFileDescriptor -->" + type);
    // Both an empty answer and the literal text "null" count as no path.
    if (!TextUtils.isEmpty(type) && !TextUtils.equals("null", type)) {
      if (type != null) {
        Uri fileUri = Uri.parse(type);
        if (fileUri != null) {
          return getContentResolver().openFileDescriptor(fileUri, "r");
        }
      }
      return null;
    }

    LogFacade.info(logTag, "getParcelFileDescriptor --> invalid path");
    Context context = getApplicationContext();
    SharedPreferences sharedPreferences = context.getSharedPreferences("wall_paper", Context.MODE_PRIVATE);
    String lastCopied = sharedPreferences.getString("last_copy_wall_paper_file_name", "");
    // When the name matches the one copied last time, the local copy already holds this video, so
    // no failure is reported.
    if (TextUtils.equals(lastCopied != null ? lastCopied : "", fileName)) {
      LogFacade.info(logTag, "getParcelFileDescriptor --> this file has been set last name, just read the file.");
    } else {
      notifySetFail("invalid_path");
    }
    return null;
  }

  public final void initWallPaperFile() {
    // The descriptor may be null; try-with-resources skips closing a null resource, and a non-null
    // one is closed after the copy.
    try (ParcelFileDescriptor descriptor = getParcelFileDescriptor()) {
      if (descriptor == null) {
        return;
      }

      File file = new File(getWallPaperFilePath());
      FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
      boolean copied = AppHelper.copyDescriptorToFile(file, fileDescriptor);
      // The copied name is recorded only on success, which lets getParcelFileDescriptor later
      // accept a missing provider path for this same name.
      if (copied) {
        String fileName = getWallPaperFileName();
        Context context = getApplicationContext();
        SharedPreferences.Editor editor = context.getSharedPreferences("wall_paper", Context.MODE_PRIVATE).edit();
        editor.putString("last_copy_wall_paper_file_name", fileName);
        editor.apply();
      }

      LogFacade.info(logTag, "copyFile Result: " + copied);
    } catch (Exception e) {
      LogFacade.error(logTag, "initWallPaperFile Exception", e);
    }
  }

  public final void saveWallPaperFileName(String fileName) {
    Context context = getApplicationContext();
    SharedPreferences.Editor editor = context.getSharedPreferences("wall_paper", Context.MODE_PRIVATE).edit();
    editor.putString("wall_paper_file_name", fileName);
    editor.apply();
  }

  public final void notifySetSuccess(boolean force) {
    String newFileName = getWallPaperFileName();
    LogFacade.info(logTag, "notifyWallpaperSetSuccess -->" + newFileName);
    // force bypasses only the already-reported check, not the auto-loaded check, so a forced call
    // for the auto-loaded name still sends nothing.
    if (TextUtils.equals(oldFileName, newFileName) && !force) {
      LogFacade.info(logTag, "tryNotifyWallpaperSetSuccess same oldWallPaperFileName, return");
    } else if (!TextUtils.equals(autoLoadFileName, newFileName)) {
      WallpaperInfo wallpaperInfo = WallpaperManager.getInstance(this).getWallpaperInfo();
      boolean isCurrentWallpaper;
      if (wallpaperInfo != null) {
        ComponentName component = wallpaperInfo.getComponent();
        String serviceName = wallpaperInfo.getServiceName();
        LogFacade.info(logTag, "notifyWallpaperSetSuccess dump-->" + component + ", " + serviceName);
        // Success is reported only while this service is the active live wallpaper, compared by
        // its fully qualified service name.
        isCurrentWallpaper =
            TextUtils.equals(wallpaperInfo.getServiceName(), "wallpaper.service.LikeeWallPaperService");
      } else {
        LogFacade.info(logTag, "notifyWallpaperSetSuccess dump null");
        isCurrentWallpaper = false;
      }

      if (!isCurrentWallpaper) {
        return;
      }

      // The name is marked as reported before the provider call, so a failed call is not retried
      // for the same name.
      oldFileName = newFileName;

      try {
        Uri providerUri = getProviderUri();
        if (!isProviderAvailable(providerUri)) {
          LogFacade.error(logTag, "tryNotifyWallpaperSetSuccess invalid,return");
          return;
        }

        Bundle extras = new Bundle();
        extras.putString("wall_paper_file_name", newFileName);
        getContentResolver().call(providerUri, "notify_wallpaper_success", null, extras);
      } catch (Exception e) {
        LogFacade.error(logTag, "notifyWallpaperSetSuccess provider error", e);
      }
    } else {
      LogFacade.info(logTag, "tryNotifyWallpaperSetSuccess same autoLoadPaperFileName, return");
    }
  }

  @Override
  public final void onCreate() {
    LogFacade.info(logTag, "Service onCreate --> " + this + ", thread: " + Thread.currentThread().getName());
    isRunning = true;

    // Provider errors are caught so the service still copies whatever name is stored and starts.
    try {
      Uri providerUri = getProviderUri();
      if (!isProviderAvailable(providerUri)) {
        // With no provider, the stored name is treated as auto-loaded, so no result is reported
        // for it later.
        autoLoadFileName = getWallPaperFileName();
        LogFacade.error(logTag, "readWallPaperFileFromLikee invalid,return");
      } else {
        Bundle result = getContentResolver().call(providerUri, "query_likee_filename", null, new Bundle());
        String fileNameFromMain = "";
        if (result != null) {
          String name = result.getString("wall_paper_file_name");
          if (name != null) {
            fileNameFromMain = name;
          }
        }

        // The update timestamp is only logged.
        long updateTs = result != null ? result.getLong("wall_paper_file_update_ts") : 0L;
        long likeeStartTs = result != null ? result.getLong("wall_paper_likee_start_ts", 0L) : 0L;

        // A start timestamp in [1, 1000] marks the current file as auto-loaded.
        if (likeeStartTs >= 1L && likeeStartTs < 1001L) {
          autoLoadFileName = getWallPaperFileName();
        }

        LogFacade.info(logTag,
            "readWallPaperFileFromLikee --> fileNameFromMain: " + fileNameFromMain + ", fileNameUpdateTs: "
                + updateTs + ", likeeStartTs: " + likeeStartTs);
        if (!TextUtils.isEmpty(fileNameFromMain)) {
          // An empty name from the provider leaves the stored name unchanged.
          saveWallPaperFileName(fileNameFromMain);
        }
      }
    } catch (Exception e) {
      LogFacade.error(logTag, "readWallPaperFileFromLikee", e);
    }

    // The copy runs after the stored name may have been replaced, so it fetches the provider's
    // current file.
    initWallPaperFile();
    Playback playback = ServiceLocator.load(Playback.class);
    // Paired with playback.resume() in onDestroy.
    playback.stop();
    super.onCreate();
  }

  @Override
  public final int onStartCommand(Intent intent, int flags, int startId) {
    LogFacade.info(logTag, "onStartCommand, wall_paper_update");

    String newFileName = null;
    if (intent != null) {
      newFileName = intent.getStringExtra("wall_paper_file_name");
    }
    if (newFileName == null) {
      newFileName = "";
    }

    // Only a non-empty name that differs from the stored one triggers a new copy and a player
    // restart.
    if (!TextUtils.isEmpty(newFileName) && !TextUtils.equals(newFileName, getWallPaperFileName())) {
      LogFacade.info(logTag, "onStartCommand, wall_paper_update setNewFileName: " + newFileName);
      saveWallPaperFileName(newFileName);
      initWallPaperFile();
      WallPaperEngine currentEngine = this.engine;
      if (currentEngine != null) {
        // Each step re-reads the engine's mediaPlayer and skips when it is null.
        try {
          MediaPlayer player = currentEngine.mediaPlayer;
          if (player != null) {
            player.reset();
          }

          // reset also drops the surface, so the engine's surface is set again.
          player = currentEngine.mediaPlayer;
          if (player != null) {
            player.setSurface(currentEngine.getSurfaceHolder().getSurface());
          }

          player = currentEngine.mediaPlayer;
          if (player != null) {
            player.setDataSource(getWallPaperFilePath());
          }

          player = currentEngine.mediaPlayer;
          if (player != null) {
            player.prepare();
          }

          player = currentEngine.mediaPlayer;
          if (player != null) {
            player.start();
          }

          // Marks the engine as playing, so later surface and visibility callbacks resume rather
          // than rebuild the player.
          currentEngine.playState = 2;
        } catch (Exception e) {
          currentEngine.clearWallpaper(getApplicationContext());
          notifySetFail("media_reset:" + e.getMessage());
          String message = e.getMessage();
          e.printStackTrace();
          LogFacade.error(logTag, "path error e:" + message + " stack:" + Unit.INSTANCE);
        }

        // Also runs after a failure; notifySetFail has then set oldFileName to this name or found
        // it auto-loaded, so this call returns without sending anything.
        notifySetSuccess(false);
      }
    } else {
      LogFacade.info(logTag, "invalid bundle filename, null or same : " + newFileName);
      if (!TextUtils.isEmpty(newFileName) && TextUtils.equals(newFileName, getWallPaperFileName())) {
        // Re-sending the same name forces a fresh success report even though it was reported
        // before.
        notifySetSuccess(true);
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  public final boolean isProviderAvailable(Uri uri) {
    // Acquiring a client only tests whether the authority resolves; the client is released at
    // once.
    ContentProviderClient client = getContentResolver().acquireContentProviderClient(uri);
    GlobalLogger.debug(logTag, "plugin acquireContentProvider: " + client);
    boolean result = client != null;
    // ContentProviderClient.close exists from Android N; older versions use release.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      if (client != null) {
        client.close();
      }
    } else if (client != null) {
      client.release();
    }

    return result;
  }

  public final String getWallPaperFilePath() {
    // Every wallpaper is copied to this one path, so a new copy overwrites the previous video.
    return getApplication().getFilesDir().getAbsolutePath() + File.separator + "current_wall_paper.mp4";
  }

  public final void notifySetFail(String reason) {
    String newFileName = getWallPaperFileName();
    LogFacade.info(logTag, "notifyWallpaperSetFail " + reason + "-->" + newFileName);
    // Unlike notifySetSuccess there is no force flag; a name already reported, as success or
    // failure, is never reported again.
    if (TextUtils.equals(oldFileName, newFileName)) {
      LogFacade.info(logTag, "notifyWallpaperSetFail same oldWallPaperFileName, return");
    } else if (!TextUtils.equals(autoLoadFileName, newFileName)) {
      oldFileName = newFileName;

      try {
        Uri providerUri = getProviderUri();
        if (!isProviderAvailable(providerUri)) {
          LogFacade.info(logTag, "notifyWallpaperSetFail invalid,return");
          return;
        }

        Bundle extras = new Bundle();
        // The name sent is the stored one, read again, together with the reason text from the
        // caller.
        extras.putString("wall_paper_file_name", getWallPaperFileName());
        extras.putString("wall_paper_fail_reason", reason);
        getContentResolver().call(providerUri, "notify_wallpaper_fail", null, extras);
      } catch (Exception e) {
        LogFacade.error(logTag, "notifyWallpaperSetFail provider error", e);
      }
    } else {
      LogFacade.info(logTag, "notifyWallpaperSetFail same autoLoadPaperFileName, return");
    }
  }

  @Override
  public final WallpaperService.Engine onCreateEngine() {
    // Replaces the engine field, so an older engine (for example a preview) no longer receives
    // onStartCommand updates.
    return engine = new WallPaperEngine();
  }

  @Override
  public final void onDestroy() {
    isRunning = false;
    Playback playback = ServiceLocator.load(Playback.class);
    // Undoes the playback.stop() made in onCreate.
    playback.resume();
    LogFacade.info(logTag, "Service onDestroy " + this);
    super.onDestroy();
  }

  @Override
  public final void onLowMemory() {
    super.onLowMemory();
    LogFacade.info(logTag, "onLowMemory: ");
  }

  @Override
  public final void onTrimMemory(int level) {
    super.onTrimMemory(level);
    LogFacade.info(logTag, "onLowMemory: " + level);
  }

  public final class WallPaperEngine extends WallpaperService.Engine {
    public MediaPlayer mediaPlayer;
    public MotionEvent lastTouchEvent;
    // 1 = idle, 2 = playing, 3 = paused, 4 = stopped
    public int playState;

    public WallPaperEngine() {
      super();
      // A new engine starts idle, so its first onSurfaceCreated runs a full setup.
      this.playState = 1;
    }

    public final void clearWallpaper(Context context) {
      try {
        // Clearing resets the wallpaper to the system default; a failure is only logged.
        WallpaperManager.getInstance(context).clear();
      } catch (Exception e) {
        e.printStackTrace();
        LogFacade.error(logTag, "error: " + e.getMessage());
      }
    }

    public final void pauseVideo() {
      LogFacade.info(logTag, "pause");
      MediaPlayer player = mediaPlayer;
      // Only a player that is actually playing moves to state 3; otherwise playState is left as it
      // was.
      if (player != null && player.isPlaying()) {
        player = mediaPlayer;
        if (player != null) {
          player.pause();
        }
        playState = 3;
      }
    }

    public final void resumeVideo() {
      LogFacade.info(logTag, "resume");
      MediaPlayer player = mediaPlayer;
      // Only a player that was set up (playing or paused) is started; an idle one waits for
      // onSurfaceCreated.
      if (player != null && (playState == 2 || playState == 3) && !player.isPlaying()) {
        player = mediaPlayer;
        if (player != null) {
          player.start();
        }
        playState = 2;
      }
    }

    @Override
    public final void onCreate(SurfaceHolder surfaceHolder) {
      LogFacade.info(logTag, "onCreate " + this);
      (mediaPlayer = new MediaPlayer()).setVolume(0.0F, 0.0F);
      MediaPlayer player = mediaPlayer;
      if (player != null) {
        player.setLooping(true);
      }

      player = mediaPlayer;
      if (player != null) {
        player.setOnCompletionListener(new CompletionHandler(this));
      }
    }

    @Override
    public final void onDestroy() {
      super.onDestroy();
      LogFacade.info(logTag, "onDestroy " + this);
      MediaPlayer player = mediaPlayer;
      // The stopped state 4 is set only when the player was playing at destroy time.
      if (player != null && player.isPlaying()) {
        player = mediaPlayer;
        if (player != null) {
          player.stop();
        }

        player = mediaPlayer;
        if (player != null) {
          player.release();
        }

        mediaPlayer = null;
        playState = 4;
        LogFacade.info(logTag, "stop");
      }
      // A paused or never started player is released too.
      if (mediaPlayer != null) {
        mediaPlayer.release();
        mediaPlayer = null;
      }
    }

    @Override
    public final void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
      super.onSurfaceChanged(holder, format, width, height);
      // Only logs; a size change does not touch the player.
      LogFacade.info(logTag, "onSurfaceCreated");
    }

    @Override
    public final void onSurfaceCreated(SurfaceHolder holder) {
      super.onSurfaceCreated(holder);
      LogFacade.info(logTag, "onSurfaceCreated");
      // States 1 and 4 fall through to a full setup from the copied file. State 2 keeps playing
      // and state 3 resumes, each on the new surface.
      if ((playState == 2 || playState == 3) && mediaPlayer != null) {
        mediaPlayer.setSurface(holder != null ? holder.getSurface() : null);
      }
      if (playState == 2) {
        LogFacade.info(logTag, "wallpaper video is playing");
      } else if (playState == 3) {
        resumeVideo();
        LogFacade.info(logTag, "wallpaper video continue play");
      } else {
        try {
          String path = getWallPaperFilePath();
          // With no copied file there is nothing to play, so the wallpaper is cleared and no
          // result is reported.
          if (!new File(path).exists()) {
            LogFacade.info(logTag, "file not exists");
            clearWallpaper(getApplicationContext());
            return;
          }

          MediaPlayer player = mediaPlayer;
          if (player != null) {
            // reset returns the player to its idle state so a data source can be set again,
            // whatever its previous state.
            player.reset();
          }

          player = mediaPlayer;
          if (player != null) {
            player.setSurface(holder != null ? holder.getSurface() : null);
          }

          player = mediaPlayer;
          if (player != null) {
            player.setDataSource(getWallPaperFilePath());
          }

          player = mediaPlayer;
          if (player != null) {
            // start is registered as the prepared listener, so playback begins once the player
            // reports it is prepared.
            player.setOnPreparedListener(MediaPlayer::start);
          }

          player = mediaPlayer;
          if (player != null) {
            player.prepare();
          }

          // Reached only when every step succeeded; an exception leaves playState unchanged.
          playState = 2;
        } catch (Exception e) {
          clearWallpaper(getApplicationContext());
          notifySetFail("media_play:" + e.getMessage());
          String message = e.getMessage();
          e.printStackTrace();
          LogFacade.error(logTag, "path error e:" + message + " stack:" + Unit.INSTANCE);
        }

        // Runs after both outcomes; after a failure notifySetFail has already marked the name, so
        // no success is sent for it.
        notifySetSuccess(false);
      }
    }

    // A quick second tap close to the previous one toggles play/pause.
    @Override
    public final void onTouchEvent(MotionEvent event) {
      super.onTouchEvent(event);
      if (event != null && event.getAction() == MotionEvent.ACTION_DOWN) {
        // Copies of events are kept because the framework may recycle the original after dispatch.
        MotionEvent secondDown = MotionEvent.obtain(event);
        MotionEvent firstUp = this.lastTouchEvent;
        if (firstUp != null) {
          boolean isDoubleTap = false;
          // The gap is measured from the previous ACTION_UP to this ACTION_DOWN, at most 200 ms.
          if (secondDown.getEventTime() - firstUp.getEventTime() <= 200L) {
            int dx = (int) firstUp.getX() - (int) secondDown.getX();
            int dy = (int) firstUp.getY() - (int) secondDown.getY();
            // Coordinates are truncated to int and the squared distance must stay under 10000,
            // i.e. under 100 px; e.g. up at (50,50) and down at (110,130) gives dx=-60, dy=-80,
            // 3600+6400=10000, which is not a double tap.
            isDoubleTap = dy * dy + dx * dx < 10000;
          }

          if (isDoubleTap) {
            if (playState == 2) {
              // Only the playing and paused states toggle; idle or stopped players ignore double
              // taps.
              pauseVideo();
            } else if (playState == 3) {
              resumeVideo();
            }
          }
        }
      } else if (event != null && event.getAction() == MotionEvent.ACTION_UP) {
        // Only the last ACTION_UP is kept as the first tap of a possible double tap.
        this.lastTouchEvent = MotionEvent.obtain(event);
      }
    }

    @Override
    public final void onVisibilityChanged(boolean visible) {
      super.onVisibilityChanged(visible);
      LogFacade.info(logTag, "onVisibilityChanged visible:" + visible);
      if (visible) {
        // resumeVideo does nothing for an idle or stopped player, so the first display waits for
        // onSurfaceCreated to set up playback.
        resumeVideo();
        Playback playback = ServiceLocator.load(Playback.class);
        playback.start();
      } else {
        pauseVideo();
      }
    }
  }
}
