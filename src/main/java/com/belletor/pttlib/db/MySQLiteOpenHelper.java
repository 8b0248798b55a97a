/*
 * Opens the database through greenDAO's DaoMaster.OpenHelper unchanged. It defines no upgrade step
 * of its own.
 */
package com.belletor.pttlib.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.belletor.pttlib.db.autogen.DaoMaster;

public class MySQLiteOpenHelper extends DaoMaster.OpenHelper {

    public MySQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }
}
