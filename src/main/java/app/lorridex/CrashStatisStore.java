/*
 * Stores the latest crash statistics message in a private SharedPreferences file, looking the
 * preferences up again on each call.
 */
package app.lorridex;

import android.content.Context;
import android.content.SharedPreferences;

import app.module.AppContext;

/**
 * A tiny wrapper over SharedPreferences to save the statistics data.
 * <p>
 * 一个针对 SharedPreferences 的小封装，用于保存统计数据。
 */
public final class CrashStatisStore {

    public static SharedPreferences getPrefs() {
        return AppContext.getContext().getSharedPreferences("jni_crash_sdk", Context.MODE_PRIVATE);
    }

    /**
     * Write the statistics message into SharedPreferences.
     * <p>
     * 把统计消息写到 SharedPreferences。
     *
     * @param statisMessage the message to write / 要写入的消息
     */
    public static void saveStatisMsg(String statisMessage) {
        try {
            // commit writes synchronously, but its result and any exception are ignored, so a
            // failed save goes unnoticed.
            CrashStatisStore.getPrefs()
                    .edit()
                    .putString("crash_statis_report_msg", statisMessage)
                    .commit();
        } catch (Exception ignored) {
        }
    }
}
