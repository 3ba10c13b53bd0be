/*
 * Declares session storage: single and batch insert, batch update and delete, and lookups that
 * match a named field against one value, capped by a limit, or against a list of values.
 */
package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Session;

import java.util.List;

public interface EventQuery {

    Object insertSession(Session value);

    Object insertSessions(List<Session> values);

    Object updateSessions(List<Session> values);

    Object deleteSessions(List<Session> values);

    Object findSessions(String field, String value);

    Object findSessionsLimited(String field, String value, int limit);

    Object findSessionsIn(String field, List<String> values);
}
