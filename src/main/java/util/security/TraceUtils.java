package util.security;

import android.os.SystemClock;

import i0.j_2;
import i0.k_2;
import i0.l;
import i0.x_2;

import java.util.ArrayList;

import l0.m_2;
import l0.o_2;
import l0.p_2;
import l0.q_2;

import app.report2.LoadReport;
import app.report2.LoadReportMapper;

public final class TraceUtils {
    public static final j_2 config;

    // 为 LoadReport 注册类型适配器
    static {
        k_2 builder = new k_2();
        LoadReportMapper mapper = new LoadReportMapper();
        if ((Object) mapper instanceof l) {
            builder.d.put(LoadReport.class, (l) (Object) mapper);
        }
        ArrayList factories = builder.e;
        o0.a_2 token = new o0.a_2<>(LoadReport.class);
        boolean exactType = token.b == token.a;
        factories.add(new m_2.b_2(mapper, token, exactType));
        if ((Object) mapper instanceof x_2) {
            o0.a_2 treeToken = new o0.a_2<>(LoadReport.class);
            x_2 adapter = (x_2) (Object) mapper;
            q_2 factory = o_2.a;
            factories.add(new p_2(treeToken, adapter));
        }
        config = builder.a();
    }

    public static final void measureTime(z0.a_2 utils) {
        SystemClock.elapsedRealtime();
        utils.a();
        SystemClock.elapsedRealtime();
    }
}
