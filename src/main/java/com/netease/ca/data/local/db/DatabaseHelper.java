/*
 * Creates the SQLite file contactAssist.db at schema version 1 with five tables. The server table
 * pairs raw contact ids with server ids and versions, and history stores per-sync add, update and
 * delete counts for phones and emails. The pinyin table holds names with pinyin and first letters,
 * backup lists backups with count, position and owning account, and syncaccount keeps each
 * account's device id, sync key and policy key.
 */
package com.netease.ca.data.local.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 管理应用数据库的类。
 * 通过getWritableDatabase与getReadableDatabase方法可以获取可读或可写数据库对象。
 * 当首次获取数据库对象时，系统会自动调用onCreate与onUpgrade方法初始化或者更新数据库。
 *
 */
public final class DatabaseHelper extends SQLiteOpenHelper {

    //数据库版本
    private static final int DATABASE_VERSION = 1;

    /**
     * 数据库帮助类构造函数
     * @param context 当前上下文
     */
    public DatabaseHelper(Context context) {
        super(context, "contactAssist.db", null, DATABASE_VERSION);
    }

    /**
     * SQLiteOpenHelper calls this only when the file does not yet exist and runs it inside a
     * transaction, so if one statement fails, all five table creations roll back.
     */
    @Override
    public final void onCreate(SQLiteDatabase db) {
        //创建server表
        db.execSQL("create table server (id integer primary key autoincrement, " +
                "raw_contact_id integer, " +
                "server_id text, " +
                "version integer, " +
                "sync_account_id integer)");
        //创建history表
        db.execSQL("create table history (id integer primary key autoincrement, title text, " +
                "phone_add integer, " +
                "phone_update integer, " +
                "phone_delete integer, " +
                "email_add integer, " +
                "email_update integer, " +
                "email_delete integer, " +
                "server_time intetger, " +
                "total_sync integer, " +
                "operation text, " +
                "sync_account_id integer)");
        //创建pinyin表
        db.execSQL("create table pinyin (id integer primary key autoincrement, " +
                "raw_contact_id integer, " +
                "name text, " +
                "first_letter text, " +
                "pinyin text)");
        //创建backup表
        db.execSQL("create table backup (id integer primary key autoincrement, " +
                "title text, " +
                "count integer, " +
                "position text, " +
                "account_name text, " +
                "account_type text)");
        //创建syncaccount表
        db.execSQL("create table syncaccount (id integer primary key autoincrement, " +
                "account_name text, " +
                "account_type text, " +
                "mail_account text, " +
                "deviceid text, " +
                "synckey text, " +
                "policykey text)");
    }

    /**
     * onCreate never runs again on an existing file, so any change to the tables above needs a
     * higher DATABASE_VERSION and matching steps here.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
