/*
 * Holds one set of HTTP request statistics for a uri: scalar counters and settings in public
 * fields, plus duration lists and count maps that callers fill directly. incrementCounter bumps
 * counters per key, toMap flattens the scalar and string fields into a string map for reporting,
 * and printStats logs such a map. The object crosses process or component boundaries as a
 * Parcelable. The Parcel constructor reads back the scalar and string fields in exactly the order
 * writeToParcel writes them, and the lists and maps are not carried.
 */
package app.httpstat;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.device2.AppHelper;

import java.util.ArrayList;
import java.util.HashMap;

public final class HttpStat implements Parcelable {
    /**
     * Android rebuilds instances through this creator, which hands the Parcel to the Parcel
     * constructor; newArray only allocates a null-filled array of the given size.
     */
    public static final Parcelable.Creator<HttpStat> CREATOR = new Parcelable.Creator<HttpStat>() {
        @Override
        public final HttpStat createFromParcel(Parcel in) {
            return new HttpStat(in);
        }

        @Override
        public final HttpStat[] newArray(int size) {
            return new HttpStat[size];
        }
    };
    public String uri;
    public byte preConnect;
    public int channel;
    public int strategy;
    public byte net;
    /**
     * Client and server addresses are kept as raw signed ints; toMap widens them to unsigned
     * values.
     */
    public int cIp;
    public int sIp;
    public byte cTotal;
    public byte cTotalNoReply;
    public byte cTotalRetry;
    public byte cTotalRetrySuc;
    public byte cTotalReqToken;
    public byte cTotalReqTokenSuc;
    public byte cNoReplyDnsErr;
    public byte cNoReplyConnectErr;
    public byte cNoReplySslErr;
    public byte cNoReplyTokenErr;
    public byte cNoReplyReadBodyErr;
    public byte cNoReplyOtherErr;
    public String cNoReplyOtherCodes;
    public byte cReply200;
    public byte cReply200ReqToken;
    public String cReplyOthers;
    public String cHostName;
    public byte cDistA;
    public byte cDistB;
    public byte cDistC;
    public byte cDistD;
    public int avgDistA;
    public int avgDistB;
    public int avgDistC;
    public int avgDistD;
    /**
     * Per-bucket duration samples. None of these collections are parceled, so they arrive empty
     * after a Parcel round trip.
     */
    public final ArrayList<Integer> durationsA = new ArrayList<Integer>();
    public final ArrayList<Integer> durationsB = new ArrayList<Integer>();
    public final ArrayList<Integer> durationsC = new ArrayList<Integer>();
    public final ArrayList<Integer> durationsD = new ArrayList<Integer>();
    /**
     * Keyed counts; exceptionCounts is the map that incrementCounter updates.
     */
    public final HashMap<String, Integer> exceptionCounts = new HashMap<String, Integer>();
    public final HashMap<Integer, Integer> codeCounts = new HashMap<Integer, Integer>();
    public final HashMap<String, Integer> hostCounts = new HashMap<String, Integer>();

    public HttpStat() {
    }

    /**
     * Logs every entry of stats as a "[key] value" line between begin and end banners, and reports
     * the summed character length of all values as the size. Each value must be non-null, since
     * its length is read. An empty map logs only the two banners with size 0.
     */
    public static void printStats(HashMap<String, String> stats) {
        StringBuilder sb = new StringBuilder("\n=================begin====================");
        long bytes = 0;
        for (String key : stats.keySet()) {
            sb.append("\n[" + key + "] " + stats.get(key));
            bytes += stats.get(key).length();
        }
        sb.append("\n=================end size:" + bytes + "====================\n");
        AppHelper.forwardInfo("HttpStatUnit", sb.toString());
    }

    /**
     * Adds one to the count for key, starting absent keys at zero: the first call stores 1, the
     * second 2. A null key works too, as HashMap accepts it.
     */
    public final void incrementCounter(String key) {
        int value;
        if (this.exceptionCounts.containsKey(key)) {
            value = this.exceptionCounts.get(key).intValue();
        } else {
            value = 0;
        }
        this.exceptionCounts.put(key, Integer.valueOf(value + 1));
    }

    /**
     * Flattens the scalar and string fields into report keys with snake_case names, and each
     * counter becomes its signed decimal text. The duration lists and count maps are not included.
     */
    public final HashMap<String, String> toMap() {
        HashMap<String, String> map = new HashMap();
        map.put("uri", this.uri);
        map.put("preConnect", String.valueOf(this.preConnect));
        map.put("channel", String.valueOf(this.channel));
        map.put("strategy", String.valueOf(this.strategy));
        map.put("net", String.valueOf(this.net));
        // Masking with 0xFFFFFFFF reads the int as unsigned 32 bits, so a cIp of -1 is reported as
        // 4294967295 rather than -1.
        map.put("c_ip", String.valueOf(((long) this.cIp) & 4294967295L));
        map.put("s_ip", String.valueOf(((long) this.sIp) & 4294967295L));
        map.put("c_total", String.valueOf(this.cTotal));
        map.put("c_total_noreply", String.valueOf(this.cTotalNoReply));
        map.put("c_total_retry", String.valueOf(this.cTotalRetry));
        map.put("c_total_retry_suc", String.valueOf(this.cTotalRetrySuc));
        map.put("c_total_req_token", String.valueOf(this.cTotalReqToken));
        map.put("c_total_req_token_suc", String.valueOf(this.cTotalReqTokenSuc));
        map.put("c_noreply_dns_err", String.valueOf(this.cNoReplyDnsErr));
        map.put("c_noreply_connect_err", String.valueOf(this.cNoReplyConnectErr));
        map.put("c_noreply_ssl_err", String.valueOf(this.cNoReplySslErr));
        map.put("c_noreply_token_err", String.valueOf(this.cNoReplyTokenErr));
        map.put("c_noreply_readbody_err", String.valueOf(this.cNoReplyReadBodyErr));
        map.put("c_noreply_other_err", String.valueOf(this.cNoReplyOtherErr));
        // uri and these codes go in as they are, so a null field gives a null value, while the two
        // fields below are turned into an empty string when null or empty.
        map.put("c_noreply_other_codes", this.cNoReplyOtherCodes);
        map.put("c_reply_200", String.valueOf(this.cReply200));
        map.put("c_reply_200_req_token", String.valueOf(this.cReply200ReqToken));
        map.put("c_reply_others", TextUtils.isEmpty(this.cReplyOthers) ? "" : this.cReplyOthers);
        map.put("c_host_name", TextUtils.isEmpty(this.cHostName) ? "" : this.cHostName);
        map.put("c_dista", String.valueOf(this.cDistA));
        map.put("c_distb", String.valueOf(this.cDistB));
        map.put("c_distc", String.valueOf(this.cDistC));
        map.put("c_distd", String.valueOf(this.cDistD));
        map.put("avg_dista", String.valueOf(this.avgDistA));
        map.put("avg_distb", String.valueOf(this.avgDistB));
        map.put("avg_distc", String.valueOf(this.avgDistC));
        map.put("avg_distd", String.valueOf(this.avgDistD));
        return map;
    }

    /**
     * 0 signals that the parcel holds no file descriptors.
     */
    @Override
    public final int describeContents() {
        return 0;
    }

    /**
     * Reads fields in the same order and with the same widths as writeToParcel. Any added, removed
     * or reordered field must change both, or every later field is read from the wrong offset.
     */
    public HttpStat(Parcel in) {
        this.uri = in.readString();
        this.preConnect = in.readByte();
        this.channel = in.readInt();
        this.strategy = in.readInt();
        this.net = in.readByte();
        this.cIp = in.readInt();
        this.sIp = in.readInt();
        this.cTotal = in.readByte();
        this.cTotalNoReply = in.readByte();
        this.cTotalRetry = in.readByte();
        this.cTotalRetrySuc = in.readByte();
        this.cTotalReqToken = in.readByte();
        this.cTotalReqTokenSuc = in.readByte();
        this.cNoReplyDnsErr = in.readByte();
        this.cNoReplyConnectErr = in.readByte();
        this.cNoReplySslErr = in.readByte();
        this.cNoReplyTokenErr = in.readByte();
        this.cNoReplyReadBodyErr = in.readByte();
        this.cNoReplyOtherErr = in.readByte();
        this.cNoReplyOtherCodes = in.readString();
        this.cReply200 = in.readByte();
        this.cReply200ReqToken = in.readByte();
        this.cReplyOthers = in.readString();
        this.cHostName = in.readString();
        this.cDistA = in.readByte();
        this.cDistB = in.readByte();
        this.cDistC = in.readByte();
        this.cDistD = in.readByte();
        this.avgDistA = in.readInt();
        this.avgDistB = in.readInt();
        this.avgDistC = in.readInt();
        this.avgDistD = in.readInt();
    }

    /**
     * Writes strings, bytes and ints in a fixed order that the Parcel constructor mirrors; flags
     * are ignored.
     */
    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.uri);
        dest.writeByte(this.preConnect);
        dest.writeInt(this.channel);
        dest.writeInt(this.strategy);
        dest.writeByte(this.net);
        dest.writeInt(this.cIp);
        dest.writeInt(this.sIp);
        dest.writeByte(this.cTotal);
        dest.writeByte(this.cTotalNoReply);
        dest.writeByte(this.cTotalRetry);
        dest.writeByte(this.cTotalRetrySuc);
        dest.writeByte(this.cTotalReqToken);
        dest.writeByte(this.cTotalReqTokenSuc);
        dest.writeByte(this.cNoReplyDnsErr);
        dest.writeByte(this.cNoReplyConnectErr);
        dest.writeByte(this.cNoReplySslErr);
        dest.writeByte(this.cNoReplyTokenErr);
        dest.writeByte(this.cNoReplyReadBodyErr);
        dest.writeByte(this.cNoReplyOtherErr);
        dest.writeString(this.cNoReplyOtherCodes);
        dest.writeByte(this.cReply200);
        dest.writeByte(this.cReply200ReqToken);
        dest.writeString(this.cReplyOthers);
        dest.writeString(this.cHostName);
        dest.writeByte(this.cDistA);
        dest.writeByte(this.cDistB);
        dest.writeByte(this.cDistC);
        dest.writeByte(this.cDistD);
        dest.writeInt(this.avgDistA);
        dest.writeInt(this.avgDistB);
        dest.writeInt(this.avgDistC);
        dest.writeInt(this.avgDistD);
    }
}
