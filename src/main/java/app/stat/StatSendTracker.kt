/*
 * Tracks pending sends in a map keyed by the event record's key and accumulates statistics into a
 * JSON document, read with loadData and written with saveData. finishSend stamps a pending item
 * with its end time and status, passes it to recordStats, and removes it. recordStats groups
 * counts under the sender and then the pack type. recordError keeps a separate count per exception
 * description. Every entry point is synchronized on the instance, so the load, modify and save
 * steps never interleave.
 */
package app.stat

import android.content.Context
import app.event.EventRecord
import func.Mapper
import org.json.JSONObject
import sg.bigo.sdk.stat.config.Config
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import sg.bigo.sdk.stat.StatClient

class StatSendTracker(context: Context, config: Config, dataSink: Mapper<Map<String, String>, Unit>) : MonitorDataCache(context, config, dataSink) {
    @JvmField val sendItems = ConcurrentHashMap<String, SendItem>()

    @Synchronized
    fun finishSend(data: EventRecord, status: String?, errMsg: String?): Long {
        val item = sendItems.get(data.key())
        if (item != null) {
            item.endTime = System.currentTimeMillis()
            item.status = status
            item.errMsg = errMsg
            recordStats(item)
            sendItems.remove(data.key())
            return item.endTime - item.startTime
        }
        return -1L
    }

    @Synchronized
    fun recordError(throwable: Throwable) {
        val json = loadData()
        val errorObj = json.optJSONObject("error") ?: JSONObject()
        // Produces text such as "IOException:timeout:null". After URL-encoding, identical
        // descriptions share one counter, which starts from 0 when absent.
        val desc = "${throwable.javaClass.simpleName}:${throwable.message}:${throwable.cause}"
        val encodedDesc = URLEncoder.encode(desc.trim(), "UTF-8")
        errorObj.put(encodedDesc, errorObj.optInt(encodedDesc) + 1)
        json.put("error", errorObj)
        saveData(json)
    }

    @Synchronized
    fun recordStats(item: SendItem) {
        val json = loadData()
        val senderObj = json.optJSONObject(item.payload.sender) ?: JSONObject()
        val packObj = senderObj.optJSONObject(item.payload.packType) ?: JSONObject()

        // Other statuses, such as the default "INIT", skip the priority and error counts but still
        // add to total and avg_cost.
        if (item.status == "SUCCESS") {
            countPriority(packObj, item.payload.priority, true)
        } else if (item.status == "FAILED") {
            countPriority(packObj, item.payload.priority, false)

            val errorObj = packObj.optJSONObject("error_map") ?: JSONObject()
            // A null errMsg is counted under the text "null".
            val encodedErr = URLEncoder.encode(item.errMsg.toString(), "UTF-8")
            errorObj.put(encodedErr, errorObj.optInt(encodedErr) + 1)
            packObj.put("error_map", errorObj)
        }

        val total = packObj.optInt("total")
        val currentAvg = packObj.optInt("avg_cost") * total
        val cost = item.endTime - item.startTime
        // This is a running mean with integer division. With total 3, avg_cost 100 and cost 140,
        // the new value is (140 + 300) / 4 = 110. Each update truncates toward zero.
        packObj.put("avg_cost", ((cost + currentAvg) / (total + 1)))
        packObj.put("total", packObj.optInt("total") + 1)

        val eventIds = ArrayList<String>()
        // Empty pieces are dropped and the rest are trimmed, so "a,,b " counts "a" and "b".
        for (id in item.payload.eventIds.split(",")) {
            if (id.length > 0) eventIds.add(id)
        }
        val finalIds = ArrayList<String>(eventIds.size)
        for (id in eventIds) {
            finalIds.add(id.trim())
        }
        if (finalIds.isNotEmpty()) {
            val eventIdMap = packObj.optJSONObject("event_id_map") ?: JSONObject()
            for (id in finalIds) {
                eventIdMap.put(id, eventIdMap.optInt(id) + 1)
            }
            packObj.put("event_id_map", eventIdMap)
        }

        // The nested objects are written back because optJSONObject may have returned new,
        // unattached objects.
        senderObj.put(item.payload.packType, packObj)
        json.put(item.payload.sender, senderObj)
        saveData(json)
    }

    /**
     * status and errMsg default to "INIT". Because this is a data class, equality also compares
     * the mutable endTime, status and errMsg.
     */
    data class SendItem @JvmOverloads constructor(
        val itemId: Int,
        val payload: EventRecord,
        val startTime: Long,
        var endTime: Long,
        var status: String? = "INIT",
        var errMsg: String? = "INIT"
    ) {
        override fun toString(): String =
            "SendItem(id=$itemId, data=$payload, startTime=$startTime, endTime=$endTime, status=$status, errMsg=$errMsg)"
    }

    companion object {
        @JvmStatic
        fun countPriority(counts: JSONObject, priority: Int, success: Boolean) {
            // Buckets the priority against the client's limits: at or above MAX_PRIORITY is max,
            // from NORM_PRIORITY up to MAX_PRIORITY is norm, and from MIN_PRIORITY up to
            // NORM_PRIORITY is min. A priority below MIN_PRIORITY gets its own key, "p_" followed
            // by its value, and the suffix s or f marks success or failure.
            val priorityKey = if (priority >= StatClient.MAX_PRIORITY) {
                if (success) "max_p_s" else "max_p_f"
            } else if (priority in StatClient.NORM_PRIORITY..<StatClient.MAX_PRIORITY) {
                if (success) "norm_p_s" else "norm_p_f"
            } else if (priority in StatClient.MIN_PRIORITY..<StatClient.NORM_PRIORITY) {
                if (success) "min_p_s" else "min_p_f"
            } else {
                "p_$priority"
            }
            val current = counts.optInt(priorityKey)
            counts.put(priorityKey, current + 1)
        }
    }
}
