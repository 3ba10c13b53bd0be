/*
 * Adapts Ad objects to the AdQueries layer over one SQLiteDatabase for the EventDao interface.
 * Writes convert each Ad with toRecord before handing it to queries. Reads convert records back
 * with toAd inside mapCatching, so an exception during conversion becomes a failed Result rather
 * than a throw. Statuses always reach the queries as the string form of toStatusValue().
 * initialize throws on a failed table creation instead of returning a Result.
 */
package io.bidmachine.analytics.internal.dao

import android.database.sqlite.SQLiteDatabase
import io.bidmachine.analytics.internal.query.AdQueries
import io.bidmachine.analytics.internal.model.Ad
import io.bidmachine.analytics.internal.model.Ad.AdStatus
import io.bidmachine.analytics.internal.store.toAd
import io.bidmachine.analytics.internal.store.toRecord
import io.bidmachine.analytics.internal.store.toStatusValue

internal class SqliteAdStore(private val database: SQLiteDatabase) : EventDao {
    /**
     * AdQueries is built on first access, and Kotlin's default lazy makes that creation
     * synchronized.
     */
    private val queries by lazy { AdQueries(database) }

    fun initialize() {
        queries.createTable().getOrThrow()
    }

    override fun insertAd(ad: Ad): Result<Unit> =
        queries.insert(ad.toRecord())

    override fun updateAd(ad: Ad): Result<Unit> =
        queries.update(ad.toRecord())

    /**
     * A null record maps to a null Ad, so "not found" is a success holding null.
     */
    override fun findAd(id: String, status: AdStatus): Result<Ad?> =
        queries.find(id, status.toStatusValue().toString()).mapCatching { record ->
            record?.toAd()
        }

    override fun findAds(key: String): Result<List<Ad>> =
        queries.findByKey(key).mapCatching { records ->
            records.map { it.toAd() }
        }

    override fun insertAds(ads: List<Ad>): Result<Unit> =
        queries.insertAll(ads.map { it.toRecord() })

    override fun updateAds(ads: List<Ad>): Result<Unit> =
        queries.updateAll(ads.map { it.toRecord() })

    override fun deleteAds(ads: List<Ad>): Result<Unit> =
        queries.deleteAll(ads.map { it.toRecord() })

    /**
     * Rows matching any id are removed first, then rows in any of the listed statuses; the first
     * failure is returned.
     */
    override fun replaceAds(ids: List<String>, statuses: List<AdStatus>): Result<Unit> {
        // The return inside onFailure exits replaceAds itself, so deleteByStatus never runs after
        // deleteByIds fails.
        queries.deleteByIds(ids).onFailure { return Result.failure(it) }
        queries.deleteByStatus(statuses.map { it.toStatusValue().toString() }).onFailure { return Result.failure(it) }
        return Result.success(Unit)
    }

    /**
     * Unlike findAds, the findIn result is passed back without converting records to Ad.
     */
    override fun findAdsInStates(
        key: String,
        statuses: List<AdStatus>,
    ) =
        queries.findIn(
            key = key,
            values = statuses.map { it.toStatusValue().toString() },
        )

    /**
     * This is not part of EventDao and returns selectAll's result unconverted.
     */
    fun getAllAds() =
        queries.selectAll()
}
