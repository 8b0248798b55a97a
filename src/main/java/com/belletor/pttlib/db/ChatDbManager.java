/*
 * Binds the generic BaseManager operations to the greenDAO table of ChatMessageBean rows, keyed by
 * their Long id.
 */
package com.belletor.pttlib.db;

import com.belletor.pttlib.db.base.BaseManager;

import org.greenrobot.greendao.AbstractDao;

public class ChatDbManager extends BaseManager<ChatMessageBean, Long> {

    /**
     * Reads the shared daoSession on every call, because BaseManager opens a new session before
     * each operation.
     */
    @Override
    public AbstractDao<ChatMessageBean, Long> getAbstractDao() {
        return daoSession.getChatMessageBeanDao();
    }
}
