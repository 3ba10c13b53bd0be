/*
 * Converts a Session to an EncodedEvent for storage and back. The payload map goes through
 * StringDecoder to JSON text, and the optional Monitor goes through ErrorJsonMapper; each is
 * stored as UTF-8 bytes, with empty arrays standing for no payload and no monitor.
 */
package io.bidmachine.analytics.internal.store;

import io.bidmachine.analytics.internal.model.Monitor;
import io.bidmachine.analytics.internal.model.Session;
import io.bidmachine.analytics.internal.proto.StringDecoder;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class EventSerializer {

    public static final EncodedEvent toEncoded(Session session) throws JSONException {
        byte[] payload;
        // An empty map is stored as zero bytes instead of "{}", and toSession turns zero bytes back
        // into an empty map.
        if (session.getPayload().isEmpty()) {
            payload = new byte[0];
        } else {
            payload = StringDecoder.toJson(session.getPayload()).toString().getBytes(StandardCharsets.UTF_8);
        }
        Monitor monitor = session.getMonitor();
        // A missing monitor is written as zero bytes, which toSession reads back as null.
        byte[] extras = monitor == null
                ? new byte[0]
                : ErrorJsonMapper.toJson(monitor).toString().getBytes(StandardCharsets.UTF_8);
        return new EncodedEvent(
                session.getId(),
                session.getName(),
                session.getCategory(),
                session.getTimestamp(),
                payload,
                extras
        );
    }

    public static final Session toSession(EncodedEvent event) throws JSONException {
        Map payload;
        if (event.getPayload().length == 0) {
            payload = Collections.emptyMap();
        } else {
            // Non-empty bytes must hold JSON object text; otherwise the JSONObject constructor
            // throws JSONException out of this method.
            payload = StringDecoder.toMap(new JSONObject(new String(event.getPayload(), StandardCharsets.UTF_8)));
        }
        Monitor monitor;
        if (event.getExtras().length == 0) {
            monitor = null;
        } else {
            // Text that does not parse throws JSONException, but parsed JSON without a valid name
            // or type makes asMonitor return null, so the session loads without its monitor.
            monitor = ErrorJsonMapper.asMonitor(new JSONObject(new String(event.getExtras(), StandardCharsets.UTF_8)));
        }
        return new Session(event.getId(), event.getName(), event.getCategory(), event.getTimestamp(), payload, monitor);
    }
}
