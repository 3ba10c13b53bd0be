/*
 * Declares ad storage operations: single and batch insert and update, batch delete, and lookups by
 * id and status, by key, or by key within given statuses; every method returns Object.
 */
package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Ad;

import java.util.List;

public interface EventDao {

    Object insertAd(Ad value);

    Object updateAd(Ad value);

    Object findAd(String id, Ad.AdStatus status);

    Object findAds(String key);

    Object insertAds(List<Ad> values);

    Object updateAds(List<Ad> values);

    Object deleteAds(List<Ad> values);

    Object replaceAds(List<String> ids, List<Ad.AdStatus> statuses);

    Object findAdsInStates(String key, List<Ad.AdStatus> statuses);
}
