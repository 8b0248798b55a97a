/*
 * Generic greenDAO data manager: subclasses supply the DAO through getAbstractDao, and this base
 * wraps its insert, update, delete and query calls. All instances share one static
 * SQLiteOpenHelper and one static DaoSession. initOpenHelper must run first to create the helper.
 * After that, most operations replace the shared session with a fresh one over a readable or
 * writable database before calling the DAO. Write and delete methods return false instead of
 * throwing when a SQLiteException occurs or when given null or empty input. The channel, time and
 * content filters use ChatMessageBeanDao properties whatever M is.
 */
package com.belletor.pttlib.db.base;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.belletor.pttlib.db.MySQLiteOpenHelper;
import com.belletor.pttlib.db.autogen.ChatMessageBeanDao;
import com.belletor.pttlib.db.autogen.DaoMaster;
import com.belletor.pttlib.db.autogen.DaoSession;
import com.belletor.pttlib.db.interfaces.IDatabase;

import java.util.Collection;
import java.util.List;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.query.Query;
import org.greenrobot.greendao.query.QueryBuilder;

/*************************************************************************
 *                                                                        *
 * D A T A M A N A G E R                                                  *
 *                                                                        *
 *************************************************************************/

public abstract class BaseManager<M,K> implements IDatabase<M,K>  {

    /**
     * Shared by every subclass instance. Each open*Db call reassigns it, and closeDbConnections or
     * clearDaoSession sets it to null.
     */
    protected static DaoSession daoSession;
    /**
     * Set only by initOpenHelper. The open*Db methods dereference it, so it must be non-null
     * before any operation that opens a session.
     */
    private static MySQLiteOpenHelper mHelper;
    private static final String DEFAULT_DATABASE_NAME = "ptttrue.db";

    /**
     * Closes the helper's database and clears the session's cached entities, then nulls both so a
     * later initOpenHelper starts from scratch. A field that is already null is skipped.
     */
    public static void closeDbConnections(){
        if(mHelper!=null){
            mHelper.close();
            mHelper = null;
        }

        if(daoSession!=null) {
            daoSession.clear();
            daoSession = null;
        }
    }

    private static MySQLiteOpenHelper getOpenHelper(Context context, String db_name) {
        // Any existing helper and session are closed first, so initializing again with another
        // database name drops the previous connection rather than keeping two open.
        closeDbConnections();
        return new MySQLiteOpenHelper(context, db_name, null);
    }

    private static SQLiteDatabase getReadableDatabase(){
        return mHelper.getReadableDatabase();
    }

    private static SQLiteDatabase getWritableDatabase(){
        return mHelper.getWritableDatabase();
    }

    //初始化
    public static void initOpenHelper(Context context){
        // Opens a writable session at once, so daoSession is usable as soon as this returns. This
        // form uses the default database file name.
        mHelper = getOpenHelper(context, DEFAULT_DATABASE_NAME);
        openWritableDb();
    }
    /**
     * Same as the one-argument form, but with a database file name chosen by the caller.
     */
    public static void initOpenHelper(Context context, String db_name){
        mHelper = getOpenHelper(context, db_name);
        openWritableDb();
    }

    //打开数据库
    protected static void openReadableDb(){
        // A new DaoMaster and session are built on every call, which discards any entities cached
        // in the previous session.
        daoSession = new DaoMaster(getReadableDatabase()).newSession();
    }
    protected static void openWritableDb(){
        daoSession = new DaoMaster(getWritableDatabase()).newSession();
    }

    /**
     * Subclasses return the DAO for entity type M with key type K. Every wrapper below delegates
     * to it after opening a session.
     */
    public abstract AbstractDao<M, K> getAbstractDao();

    /**
     * Unlike closeDbConnections, this leaves mHelper open, so the next open*Db call can build a
     * new session without initializing again.
     */
    public void clearDaoSession(){
        if (daoSession != null) {
            daoSession.clear();
            daoSession = null;
        }
    }

    @Override
    public boolean delete(M m) {
        // Returns true only when m is non-null and the DAO delete completes. A null entity is
        // skipped and a SQLiteException is swallowed, and both give false.
        boolean flag = false;
        try {
            if (m != null) {
                openWritableDb();
                getAbstractDao().delete(m);
                flag = true;
            }
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public boolean deleteAll() {
        boolean flag = false;
        try {
            openWritableDb();
            getAbstractDao().deleteAll();
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public boolean deleteByKey(K k) {
        boolean flag = false;
        try {
            // A key whose toString is empty, such as an empty String, skips the delete and returns
            // false. k itself must be non-null because toString is called on it.
            if (!k.toString().isEmpty()) {
                openWritableDb();
                getAbstractDao().deleteByKey(k);
                flag = true;
            }
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public boolean deleteByKeyInTx(K... ks) {
        boolean flag = false;
        try {
            openWritableDb();
            // All keys are deleted in one transaction. With no keys the call still runs and
            // returns true.
            getAbstractDao().deleteByKeyInTx(ks);
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public void deleteChannelDB(int channel_id) {
        try {

            openWritableDb();


            // Loads every row whose Cid equals channel_id, then deletes them in one transaction.
            // The method returns nothing, so callers cannot tell whether any row matched or a
            // SQLiteException was swallowed.
            QueryBuilder<M> builder = this.getAbstractDao().queryBuilder();
            Query<M> query = builder.where(ChatMessageBeanDao.Properties.Cid.eq(channel_id)
            ).build();
            List<M> rows = query.list();
            this.getAbstractDao().deleteInTx(rows);

        } catch (SQLiteException sqLiteException) {
        }
    }

    @Override
    public void deleteDataOlderThanMillis( long millis) {
        try {

            openWritableDb();

            QueryBuilder<M> builder = this.getAbstractDao().queryBuilder();

            // Strictly older: a row whose Time equals millis is kept. For millis = 1000, a row at
            // 999 is deleted and a row at 1000 stays.
            Query<M> query = builder.where(
                            ChatMessageBeanDao.Properties.Time.lt(millis)
                    ).build();
            List<M> rows = query.list();
            this.getAbstractDao().deleteInTx(rows);

        } catch (SQLiteException sqLiteException) {
        }
    }

    @Override
    public boolean deleteList(List<M> arrayList) {
        boolean flag = false;
        try {
            // A null or empty list returns false without opening a session.
            if (arrayList == null || arrayList.size() == 0)
                return flag;

            openWritableDb();
            getAbstractDao().deleteInTx(arrayList);
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public void deleteVideoRecord(int contentid) {
        try {

            openWritableDb();
            QueryBuilder<M> builder = this.getAbstractDao().queryBuilder();
            // Removes every row with this Contentid, not just the first one.
            Query<M> query = builder.where(ChatMessageBeanDao.Properties.Contentid.eq(contentid)
            ).build();
            List<M> rows = query.list();
            this.getAbstractDao().deleteInTx(rows);

        } catch (SQLiteException sqLiteException) {
        }
    }

    @Override
    public boolean dropDatabase(){
        boolean flag = false;
        try {
            // Only opens a new writable session, and returns true unless that throws.
            openWritableDb();
            flag = true;
        } catch(Exception e) {
        }
        return flag;
    }

    @Override
    public long getPages(int page, int channelId) {
        // Counts the rows for channelId in whatever session is current, without opening a new one.
        long count = this.getAbstractDao().queryBuilder()
                .where(ChatMessageBeanDao.Properties.Cid.eq(channelId))
                .count();

        // Gives the zero-based index of the last page, with page used as the page size. At 10 per
        // page, 25 rows give 2. 20 rows also give 2, which drops to 1 because the last page is
        // exactly full. 0 rows give 0.
        long maxpage = count / page;
        if (maxpage > 0 && count % page == 0) {
            maxpage = maxpage - 1;
        }
        return maxpage;
    }

    @Override
    public QueryBuilder<M> getQueryBuilder() {
        // The builder comes from the DAO obtained after a new readable session is opened. Callers
        // add their own conditions and run it.
        openReadableDb();
        return getAbstractDao().queryBuilder();
    }

    @Override
    public M getRecord(int contentid) {
        M m = null;
        try {


            // Returns the first row the query yields for this Contentid. It returns null when
            // nothing matches or a SQLiteException occurs.
            openWritableDb();
            QueryBuilder<M> builder = this.getAbstractDao().queryBuilder();
            Query<M> query = builder.where(ChatMessageBeanDao.Properties.Contentid.eq(contentid)
            ).build();

            List<M> result = query.list();
            if (result.size() != 0) {
                m = result.get(0);
            }
        } catch (SQLiteException sqLiteException) {
        }
        return m;
    }

    @Override
    public boolean insert(M m) {
        boolean result = false;

        try {
            if (m != null) {
                openWritableDb();
                getAbstractDao().insert(m);
                result = true;
            }

        } catch (SQLiteException localSQLiteException) {
        }
        return result;
    }

    @Override
    public boolean insertList(List<M> arrayList) {
        boolean flag = false;
        try {
            if (arrayList == null || arrayList.size() == 0)
                return flag;

            openWritableDb();
            // The list is inserted in one transaction, so a failure part way rolls back the whole
            // list and returns false.
            getAbstractDao().insertInTx(arrayList);
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public boolean insertOrReplace(M m) {
        boolean result = false;
        try {
            if (m != null) {
                openWritableDb();
                // Replaces any existing row with the same key instead of failing on the conflict.
                getAbstractDao().insertOrReplace(m);
                result = true;
            }

        } catch (SQLiteException localSQLiteException) {
        }
        return result;
    }

    @Override
    public boolean insertOrReplaceList(List<M> arrayList) {
        boolean flag = false;
        try {
            if (arrayList == null || arrayList.size() == 0)
                return flag;

            openWritableDb();
            getAbstractDao().insertOrReplaceInTx(arrayList);
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public List<M> loadAll() {
        openReadableDb();
        return getAbstractDao().loadAll();
    }

    @Override
    public List<M> loadPages(int page, int size, int channelId) {
        openReadableDb();
        // page is zero-based: page 2 with size 10 skips 20 rows and returns up to the next 10 rows
        // for channelId.
        return getAbstractDao().queryBuilder()
                .where(ChatMessageBeanDao.Properties.Cid.eq(channelId))
                .offset(page * size)
                .limit(size).list();

    }

    @Override
    public List<M> queryRaw(String whereCondition, String... selectionArgs) {
        openReadableDb();
        // whereCondition is appended to the DAO's SELECT statement, and selectionArgs are bound to
        // its ? placeholders.
        return getAbstractDao().queryRaw(whereCondition, selectionArgs);
    }

    public Query<M> queryRawCreate(String where, Object... selectionArg) {
        openReadableDb();
        // Returns a reusable Query instead of a list. Its parameters can be set again on it before
        // listing.
        return getAbstractDao().queryRawCreate(where, selectionArg);
    }

    public Query<M> queryRawCreateListArgs(String where, Collection<Object> selectionArgList) {
        openReadableDb();
        return getAbstractDao().queryRawCreateListArgs(where, selectionArgList);
    }

    @Override
    public boolean refresh(M m) {
        boolean result = false;
        try {
            if (m != null) {
                openWritableDb();
                // Reloads m's fields from its stored row, overwriting any changes in the object
                // that were not saved.
                getAbstractDao().refresh(m);
                result = true;
            }

        } catch (SQLiteException localSQLiteException) {
        }
        return result;
    }

    @Override
    public boolean runInTx(Runnable runnable) {
        boolean flag = false;
        try {

            openWritableDb();
            // The runnable runs inside the session transaction. A SQLiteException from it rolls
            // the transaction back and gives false.
            daoSession.runInTx(runnable);
            flag = true;

        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }

    @Override
    public M selectByPrimaryKey(K k) {
        M m = null;
        try {

            openReadableDb();
            // Returns null when no row has key k or when a SQLiteException occurs.
            m = getAbstractDao().load(k);

        } catch (SQLiteException sqLiteException) {
        }
        return m;
    }

    @Override
    public boolean update(M m) {
        boolean result = false;
        try {
            if (m != null) {
                openWritableDb();
                getAbstractDao().update(m);
                result = true;
            }

        } catch (SQLiteException localSQLiteException) {
        }
        return result;
    }

    @Override
    public boolean updateInTx(M... ms) {
        boolean result = false;
        try {
            // Only a null array is rejected. An empty array still opens a session and returns
            // true.
            if (ms != null) {
                openWritableDb();
                getAbstractDao().updateInTx(ms);
                result = true;
            }

        } catch (SQLiteException localSQLiteException) {
        }
        return result;
    }

    @Override
    public boolean updateList(List<M> arrayList) {
        boolean flag = false;
        try {
            // Same rule as insertList: a null or empty list gives false, and otherwise all updates
            // run in one transaction.
            if (arrayList == null || arrayList.size() == 0)
                return flag;

            openWritableDb();
            getAbstractDao().updateInTx(arrayList);
            flag = true;
        } catch (SQLiteException sqLiteException) {
        }
        return flag;
    }
}
