/*
 * Converts a Monitor to a JSON object holding its name, a numeric type code and its reason, and
 * back again. toCode and toErrorType keep the enum-to-code table in both directions: 2000 for
 * UNKNOWN, 21xx for the MONITOR_ reasons and 22xx for the READER_ reasons.
 */
package io.bidmachine.analytics.internal.store;

import io.bidmachine.analytics.internal.model.Monitor;

import kotlin.NoWhenBranchMatchedException;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ErrorJsonMapper {

    public static final JSONObject toJson(Monitor monitor) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", monitor.getName());
        json.put("type", toCode(monitor.getType()));
        json.put("reason", monitor.getReason());
        return json;
    }

    /**
     * Name and type must be present, since getString and getInt throw otherwise, while a missing
     * reason becomes an empty string through optString. Any failure returns null instead of
     * throwing, and toSession then builds the session with no monitor.
     */
    public static final Monitor asMonitor(JSONObject json) {
        try {
            return new Monitor(json.getString("name"), toErrorType(json.getInt("type")), json.optString("reason"));
        } catch (Throwable e) {
            return null;
        }
    }

    private static final int toCode(Monitor.ErrorReason reason) {
        switch (reason) {
            case UNKNOWN:
                return 2000;

            case MONITOR_INVALID:
                return 2100;
            case MONITOR_NO_CONTENT:
                return 2101;
            case MONITOR_BAD_CONTENT:
                return 2102;

            case READER_INVALID:
                return 2200;
            case READER_NO_CONTENT:
                return 2201;
            case READER_BAD_CONTENT:
                return 2202;
            case READER_NO_ACCESS:
                return 2203;

            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * Any code not listed, 2000 included, falls back to UNKNOWN, so stored codes this table does
     * not know still decode instead of failing.
     */
    private static final Monitor.ErrorReason toErrorType(int code) {
        switch (code) {
            case 2100:
                return Monitor.ErrorReason.MONITOR_INVALID;
            case 2101:
                return Monitor.ErrorReason.MONITOR_NO_CONTENT;
            case 2102:
                return Monitor.ErrorReason.MONITOR_BAD_CONTENT;

            case 2200:
                return Monitor.ErrorReason.READER_INVALID;
            case 2201:
                return Monitor.ErrorReason.READER_NO_CONTENT;
            case 2202:
                return Monitor.ErrorReason.READER_BAD_CONTENT;
            case 2203:
                return Monitor.ErrorReason.READER_NO_ACCESS;

            default:
                return Monitor.ErrorReason.UNKNOWN;
        }
    }
}
