package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Event;

public interface EventSink {

    Object insert(Event value);

    Object delete(String id);

    Object deleteBefore(long timestamp);
}
