/*
 * Reads two /proc views of the running process and stores each on the report details as a
 * gzip-base64 custom entry: the text of the maps file and per-target counts of open descriptors.
 * Each read catches its own failures, so one cannot stop the other. The per-target counts come
 * from StatUtils.formatFdCounts.
 */
package app.crash3;

import android.os.Process;
import app.anr.AnrTraceUtils;
import app.module.AppContext;
import app.crash2.CrashDetails;
import app.crash2.CrashInfoBase;
import app.crash.CrashPlugin;
import app.crash.FlagPair;
import app.httpstat.StatUtils;
import android.system.Os;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;
import kotlin.text.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Adds the process memory map and a summary of open file descriptors to a crash report. Each part
 * is gated by its own flag in CrashConfig.javaFlags.
 */
public final class JavaCrashReporter extends AbstractCrashReporter {
   public JavaCrashReporter(CrashPlugin plugin) {
      super(plugin);
   }

   /**
    * A section whose flag is set is always added. If reading fails, that section gets an empty
    * string, gzip-base64 encoded.
    */
   @Override
   public void collectSpecificInfo(CrashInfoBase crash) throws IOException {
      FlagPair flags = plugin.config.javaFlags;
      // The memory map is gated by flags.active, and the descriptor summary below by
      // flags.enabled.
      boolean dumpMemoryMap = flags.active;
      // Starts empty, so the open files entry still has a value when the directory can't be listed
      // or a later step fails.
      String openFiles = "";
      CrashDetails details = crash.info;
      if (dumpMemoryMap) {
         String mapData;
         try {
            // /proc/<pid>/maps lists this process's mapped regions. It is read through an 8 KB
            // buffered reader.
            File mapsFile = new File("/proc/" + Process.myPid() + "/maps");
            Charset charset = Charsets.UTF_8;
            FileInputStream stream = new FileInputStream(mapsFile);
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream, charset), 8192);
            // Stays null after a successful read, so closeFinally then only closes the reader.
            Throwable failure = null;
            try {
               // readText reads to the end of the stream, so the whole map is held in memory as
               // one string.
               mapData = TextStreamsKt.readText(reader);
            } catch (Throwable e) {
               failure = e;
               throw e;
            } finally {
               // closes the reader, keeping the read failure as the primary error
               CloseableKt.closeFinally(reader, failure);
            }
         } catch (Throwable e) {
            if (!AppContext.isDebug) {
               e.printStackTrace();
            }
            // A read failure leaves an empty map rather than dropping the section.
            mapData = "";
         }

         // The memory map key is added even when mapData is empty after a failure.
         details.addCustom("memory map", AnrTraceUtils.gzipBase64(mapData));
      }

      if (flags.enabled) {
         try {
            // listFiles gives null when the fd directory can't be listed. Then openFiles stays
            // empty, but the section is still added.
            File[] files = new File("/proc/" + Process.myPid() + "/fd").listFiles();
            if (files != null) {
               ArrayList<String> targets = new ArrayList<>(files.length);
               // Each fd entry is a symbolic link, so readlink gives the target it points to.
               for (File file : files) {
                  String absolutePath = file.getAbsolutePath();
                  // descriptor links resolve to a path, or to socket:[n] / pipe:[n]
                  String target = Os.readlink(absolutePath);
                  // Each socket or pipe has its own inode in the link text. Collapsing them to one
                  // label lets them be counted together.
                  if (target.contains("socket:[")) {
                     target = "socket";
                  } else if (target.contains("pipe:[")) {
                     target = "pipe";
                  }
                  // Example: targets socket, socket and /dev/null are added as socket twice and
                  // /dev/null once, which formatFdCounts turns into the lines socket:2 and
                  // /dev/null:1.
                  targets.add(target);
               }
               // A readlink failure on any descriptor throws out of the loop before this line, so
               // openFiles then stays empty instead of holding a partial count.
               openFiles = StatUtils.formatFdCounts(targets);
            }
         } catch (Throwable e) {
            if (!AppContext.isDebug) {
               e.printStackTrace();
            }
         }

         details.addCustom("open files", AnrTraceUtils.gzipBase64(openFiles));
      }
   }
}
