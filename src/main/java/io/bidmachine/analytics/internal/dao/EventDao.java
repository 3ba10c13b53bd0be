package io.bidmachine.analytics.internal.dao;

import io.bidmachine.analytics.internal.model.Ad;

import java.util.List;

public interface EventDao {

    Object insertAd(Ad value);

    Object updateAd(Ad value);

    Object updateStatus(String id, Ad.AdStatus status);

    Object deleteAd(String id);

    Object deleteByIds(List ids);

    Object removeByIds(List ids);

    Object markByIds(List ids);

    Object setByIds(String name, List ids);

    Object setValuesByIds(List names, List ids);
}
