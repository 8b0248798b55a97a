/*
 * A generic data-access contract over greenDAO for entity M with key K. The boolean methods report
 * success. Several members assume chat rows that carry a channel id and a content id.
 */
package com.belletor.pttlib.db.interfaces;

import java.util.List;

import org.greenrobot.greendao.query.QueryBuilder;

public interface IDatabase<M, K> {

    boolean delete(M m);

    boolean deleteAll();

    boolean deleteByKey(K k);

    boolean deleteByKeyInTx(K... ks);

    void deleteChannelDB(int channel_id);

    void deleteDataOlderThanMillis(long millis);

    boolean deleteList(List<M> arrayList);

    void deleteVideoRecord(int contentid);

    boolean dropDatabase();

    /**
     * getPages and loadPages both select by channel id; only loadPages also takes a page size.
     */
    long getPages(int page, int channelId);

    /**
     * Exposes the DAO's QueryBuilder for queries the other methods do not cover.
     */
    QueryBuilder<M> getQueryBuilder();

    M getRecord(int contentid);

    boolean insert(M m);

    boolean insertList(List<M> arrayList);

    boolean insertOrReplace(M m);

    boolean insertOrReplaceList(List<M> arrayList);

    List<M> loadAll();

    List<M> loadPages(int page, int size, int channelId);

    /**
     * whereCondition is the raw SQL after WHERE. Its ? placeholders are filled from selectionArgs
     * in order.
     */
    List<M> queryRaw(String whereCondition, String... selectionArgs);

    boolean refresh(M m);

    boolean runInTx(Runnable runnable);

    M selectByPrimaryKey(K k);

    boolean update(M m);

    boolean updateInTx(M... ms);

    boolean updateList(List<M> arrayList);
}
