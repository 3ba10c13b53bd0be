/*
 * Converts plain Java values to protobuf wrapper messages. toStruct and toListValue call each
 * other to turn nested maps and lists into Struct and ListValue trees, picking each leaf's kind by
 * its runtime type and dropping members whose conversion throws; the String-based methods go
 * through UTF-8 bytes.
 */
package io.bidmachine.analytics.internal.proto;

import com.explorestack.protobuf.BoolValue;
import com.explorestack.protobuf.ByteString;
import com.explorestack.protobuf.BytesValue;
import com.explorestack.protobuf.ListValue;
import com.explorestack.protobuf.StringValue;
import com.explorestack.protobuf.Struct;
import com.explorestack.protobuf.Timestamp;
import com.explorestack.protobuf.Value;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public abstract class ProtoValues {

    /**
     * 1500 ms gives seconds 1 and nanos 500 * 1000000 = 500000000; the remainder times a million
     * stays under 1e9 in size, so the int cast cannot overflow.
     */
    public static final Timestamp toTimestamp(long millis) {
        return Timestamp
                .newBuilder()
                .setSeconds(millis / 1000)
                .setNanos((int) (millis % 1000 * 1000000))
                .build();
    }

    public static final StringValue toStringValue(String value) {
        return StringValue
                .newBuilder()
                .setValue(value)
                .build();
    }

    public static final BoolValue toBoolValue(boolean value) {
        return BoolValue
                .newBuilder()
                .setValue(value)
                .build();
    }

    /**
     * Keys become their String.valueOf text, so Integer 1 and String "1" land in one field, and
     * the later one in iteration order wins.
     */
    public static final Struct toStruct(Map map) {
        Struct.Builder builder = Struct.newBuilder();
        for (Object item : map.entrySet()) {
            Map.Entry entry = (Map.Entry) item;
            Object key = entry.getKey();
            Object value = entry.getValue();
            try {
                // Lists and maps recurse, a Boolean becomes a bool, any other Number a double, and
                // everything else, null included, its String.valueOf text, so null is stored as
                // "null".
                builder.putFields(
                        String.valueOf(key),
                        (value instanceof List ? Value.newBuilder().setListValue(toListValue((List) value))
                        : value instanceof Map ? Value.newBuilder().setStructValue(toStruct((Map) value))

                        : value instanceof Boolean ? Value.newBuilder().setBoolValue(((Boolean) value).booleanValue())
                        : value instanceof Number ? Value.newBuilder().setNumberValue(((Number) value).doubleValue())

                        : Value.newBuilder().setStringValue(String.valueOf(value))).build()
                );
            } catch (Throwable e) {
                // an entry that fails to convert is skipped
            }
        }
        return builder.build();
    }

    /**
     * Keeps list order; a nested map or list that skipped some of its own members is still added,
     * only partly filled.
     */
    public static final ListValue toListValue(List list) {
        ListValue.Builder builder = ListValue.newBuilder();
        for (Object item : list) {
            try {
                builder.addValues(
                        (item instanceof List ? Value.newBuilder().setListValue(toListValue((List) item))
                        : item instanceof Map ? Value.newBuilder().setStructValue(toStruct((Map) item))

                        : item instanceof Boolean ? Value.newBuilder().setBoolValue(((Boolean) item).booleanValue())
                        : item instanceof Number ? Value.newBuilder().setNumberValue(((Number) item).doubleValue())

                        : Value.newBuilder().setStringValue(String.valueOf(item))).build()
                );
            } catch (Throwable e) {
                // an element that fails to convert is skipped
            }
        }
        return builder.build();
    }

    public static final BytesValue toBytesValue(String value) throws IOException {
        return toBytesValue(toByteString(value));
    }

    /**
     * ByteString.readFrom declares IOException, which is why both String-based methods declare it.
     */
    public static final ByteString toByteString(String value) throws IOException {
        return ByteString.readFrom(new ByteArrayInputStream(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static final BytesValue toBytesValue(ByteString value) {
        return BytesValue.newBuilder().setValue(value).build();
    }
}
