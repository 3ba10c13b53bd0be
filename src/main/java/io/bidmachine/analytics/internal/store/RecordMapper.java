/*
 * Maps an Event to an EventEntry. The id and name pass through, the timestamp is also given as a
 * StringDecoder-formatted date, timestampNano adds a derived value, and the source key and payload
 * kind become small integer codes. An enum constant without a listed case throws
 * NoWhenBranchMatchedException.
 */
package io.bidmachine.analytics.internal.store;

import io.bidmachine.analytics.internal.model.Event;
import io.bidmachine.analytics.internal.model.Payload;
import io.bidmachine.analytics.internal.model.SourceKey;
import io.bidmachine.analytics.internal.proto.StringDecoder;

import java.util.Date;

import kotlin.NoWhenBranchMatchedException;
import kotlin.math.MathKt;

public abstract class RecordMapper {

    public static final EventEntry toRecord(Event event) {
        return new EventEntry(
                event.getId(),
                event.getName(),
                StringDecoder.formatDate(new Date(event.getTimestamp())),
                toCode(event.getSourceKey()),
                timestampNano(event),
                toCode(event.getPayload())
        );
    }

    // Timestamp truncated to whole seconds, minus the scaled fractional offset
    private static final long timestampNano(Event event) {
        // With timestamp 1234567 and timeInSeconds 0.000001, nano is 1000 and the result is
        // 1234567 - 567 - 1000 = 1233000; roundToLong throws IllegalArgumentException if the
        // product is NaN.
        long nano = MathKt.roundToLong(event.getTimeInSeconds() * 1000000000L);
        return event.getTimestamp() - event.getTimestamp() % 1000 - nano;
    }

    private static final int toCode(SourceKey sourceKey) {
        switch (sourceKey) {
            case BANNER:
                return 1;
            case INTERSTITIAL:
                return 2;
            case REWARDED:
                return 3;
            case NATIVE:
                return 4;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    private static final int toCode(Payload payload) {
        switch (payload) {
            case PRECISE:
                return 1;
            case ESTIMATED:
                return 2;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }
}
