package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Session;

import java.util.List;

public interface EventQuery {

    Object insertSession(Session value);

    Object findSessions(String name, String category);

    Object findSessions(String name, String category, int limit);

    Object deleteByIds(List ids);

    Object removeByIds(List ids);

    Object markByIds(List ids);

    Object setByIds(String name, List ids);
}
