/*
 * Keeps one JSON record of monitor data in a lazily built StatStorage under the key "data" and
 * sends it at most once per day. loadData parses the stored record; when its updated_ts is not
 * today, it adds cache details, passes the record as a flat map to dataSink, clears the stored
 * copy and returns a fresh record holding only started_ts. saveData stamps updated_ts and writes
 * the record back, so callers load, modify and then save. Both methods lock the instance, but
 * another caller can still run between a load and its save.
 */
package app.stat;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import sg.bigo.sdk.stat.config.Config;

import kotlin.jvm.functions.Function0;
import func.Mapper;

import app.device2.AppHelper;
import runtime.ParamChecks;
import logging.LogPrinter;
import app.httpstat.StatUtils;
import storage.StatStorage;

/**
 * 数据缓存
 */
public abstract class MonitorDataCache {

    //监控数据缓存
    public final Lazy<StatStorage> cache;
    public final Config config;
    /**
     * Optional; if it is null, or if it returns null, cache_count is reported as -1.
     */
    public Function0<Integer> countProvider;
    public final Mapper<Map<String, String>, Unit> dataSink;

    public MonitorDataCache(Context context, Config config, Mapper<Map<String, String>, Unit> dataSink) {
        ParamChecks.checkParameter("config", config);
        this.config = config;
        this.dataSink = dataSink;
        // The storage is only created when cache is first read, not here.
        cache = LazyKt.lazy(new MonitorStorageFactory(this, context));
    }

    //加载数据
    public final synchronized JSONObject loadData() throws JSONException {
        JSONObject record;
        String data = this.cache.getValue().prefs.getString("data", "");
        // A null from getString is treated like the empty default.
        String stored = data != null ? data : "";
        try {
            // An empty or malformed string fails to parse and lands in the catch, giving an empty
            // record instead of an error.
            record = new JSONObject(stored);
        } catch (Throwable ignored) {
            record = new JSONObject();
        }
        // optLong returns 0 when updated_ts is missing, e.g. for a freshly cleared record.
        long updatedTs = record.optLong("updated_ts");
        //上次更新不是当天时上报
        if (!AppHelper.isSameDay(updatedTs)) {
            //数据库缓存数据量
            Integer count = countProvider != null
                    ? countProvider.invoke()
                    : Integer.valueOf(-1);
            record.put("cache_count", count == null ? -1 : count);
            //添加是否启动数据库缓存
            record.put("db_cache_enabled", String.valueOf(config.getDbCacheEnabled()));
            // Logs only when logLevel is at or below Log.INFO, through the stat logger if one is
            // set and otherwise through android Log.
            if (AppHelper.logLevel <= Log.INFO) {
                LogPrinter printer = AppHelper.statLogger;
                String message = "Last Send monitor time(" + updatedTs + ") is not today, Send monitor data: " + record;
                if (printer != null) {
                    printer.info(message);
                } else {
                    Log.i("StatClient", message);
                }
            }
            String json = record.toString();
            ParamChecks.checkValue("jo.toString()", json);
            Map<String, String> map = StatUtils.jsonToMap(json);
            //为空时使用默认值
            if (map == null) map = Collections.emptyMap();
            dataSink.apply(map);//发送数据
            // The new record is returned but only stored once a caller passes it to saveData.
            this.cache.getValue().putString("data", "");//清空
            record = new JSONObject().put("started_ts", System.currentTimeMillis());
            ParamChecks.checkValue("JSONObject().put(KEY_STA\u2026stem.currentTimeMillis())", record);
        } else if (record.optLong("started_ts") == 0) {
            record.put("started_ts", System.currentTimeMillis());
        }
        return record;
    }

    //保存数据
    public final synchronized void saveData(JSONObject data) throws JSONException {
        // Stamping updated_ts here is what makes a later loadData on the same day skip sending.
        data.put("updated_ts", System.currentTimeMillis());
        StatStorage storage = this.cache.getValue();
        String json = data.toString();
        ParamChecks.checkValue("jo.toString()", json);
        storage.putString("data", json);
    }
}
