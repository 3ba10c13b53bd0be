/*
 * Persists Session objects through SessionQueries for the EventQuery interface. Every write first
 * converts each Session with toEncoded. The find methods that decode use toSession inside
 * mapCatching, so a decoding exception turns into a failed Result. findSessionsIn and
 * loadAllSessions pass the raw query result through. initialize throws rather than returning a
 * failed Result.
 */
package io.bidmachine.analytics.internal.dao

import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.query.SessionQueries
import io.bidmachine.analytics.internal.model.Session
import io.bidmachine.analytics.internal.store.toEncoded
import io.bidmachine.analytics.internal.store.toSession

internal class SqliteSessionStore(private val database: SQLiteDatabase) : EventQuery {
    private val queries by lazy { SessionQueries(database) }

    fun initialize() {
        queries.createTable().getOrThrow()
    }

    override fun insertSession(session: Session): Result<Unit> =
        queries.insert(session.toEncoded())

    override fun insertSessions(sessions: List<Session>): Result<Unit> =
        queries.insertAll(sessions.map { it.toEncoded() })

    override fun updateSessions(sessions: List<Session>): Result<Unit> =
        queries.updateAll(sessions.map { it.toEncoded() })

    override fun deleteSessions(sessions: List<Session>): Result<Unit> =
        queries.deleteAll(sessions.map { it.toEncoded() })

    /**
     * field and value are forwarded unchanged, so the caller decides what is matched.
     */
    override fun findSessions(field: String, value: String): Result<List<Session>> =
        queries.find(field, value).mapCatching { records ->
            records.map { it.toSession() }
        }

    fun loadAllSessions() =
        queries.selectAll()

    /**
     * limit goes to findLimited as given, and decoding runs only on the rows that come back.
     */
    override fun findSessionsLimited(
        field: String,
        value: String,
        limit: Int,
    ): Result<List<Session>> =
        queries.findLimited(field, value, limit).mapCatching { records ->
            records.map { it.toSession() }
        }

    override fun findSessionsIn(field: String, values: List<String>) =
        queries.findIn(field, values)
}
