package com.ZaldaTo.core;

import android.app.Application;
import android.content.Context;

import com.ZaldaTo.common.utils.LogUtils;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;

import java.util.Map;

/**
 * Crash reporting: the reports go to the SDK log, there is no crash server.
 */
public class ACRAUtil {

    public static void init(Application application) {
        // A second ACRA.init in the same process only logs a warning, so no guard is needed here.
        ACRA.init(application, ACRA.getNewDefaultConfig(application));
        try {
            ACRA.getErrorReporter().setReportSender(new LogReportSender());
        } catch (IllegalStateException e) {
            // ACRA.init leaves no ErrorReporter when it rejects its configuration.
            LogUtils.e("ACRA not initialized. " + e.getMessage());
        }
    }

    private static class LogReportSender implements ReportSender {
        @Override
        public void send(Context context, CrashReportData report) throws ReportSenderException {
            StringBuilder sb = new StringBuilder("crash report:\n");
            for (Map.Entry<ReportField, String> entry : report.entrySet()) {
                sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
            }
            LogUtils.e(sb.toString());
        }
    }
}
