/*
 * Wraps a local SQLite file, addressbook.db: it creates both share tables on first open, then
 * inserts and queries rows by share_id. Callers must call open before any insert, query or close,
 * since all of them use mDB, which stays null until some instance has opened it. mDB is static, so
 * every instance shares the last opened handle, and close on any instance closes it for all of
 * them.
 */
package com.linecorp.toss.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import com.linecorp.toss.core.database.DataBases.CreateShareFriendCountDB;
import com.linecorp.toss.core.database.DataBases.CreateShareFriendInfoDB;

public class DbOpenHelper {
    private static final String DATABASE_NAME = "addressbook.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * Null until open runs, and reassigned by every call to open.
     */
    public static SQLiteDatabase mDB;
    private Context context;
    private DatabaseHelper mDBHelper;

    @SuppressWarnings("unused")
	private class DatabaseHelper extends SQLiteOpenHelper{
        public DatabaseHelper(Context context, String name,CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
        // 최초 DB를 만들때 한번만 호출된다. 테이블 생성
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CreateShareFriendInfoDB._CREATE);
            db.execSQL(CreateShareFriendCountDB._CREATE);
        }
        // 버전이 올라갈 때 호출된다.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade keeps no data: both tables are dropped and recreated empty whenever
            // DATABASE_VERSION rises.
            db.execSQL("DROP TABLE IF EXISTS "+CreateShareFriendInfoDB._TABLENAME);
            db.execSQL("DROP TABLE IF EXISTS "+CreateShareFriendCountDB._TABLENAME);
            onCreate(db);
        }
    }
    public DbOpenHelper(Context context){
        this.context = context;
    }
    // DB를 읽거나 쓰기 위해 OpenHelper 객체를 통해서만 가능하다.
    public DbOpenHelper open() throws SQLException{
        mDBHelper = new DatabaseHelper(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase creates the file and runs onCreate on first use, or runs onUpgrade
        // when the stored version is lower.
        mDB = mDBHelper.getWritableDatabase();
        return this;
    }
    public void close(){
        mDB.close();
    }
    /**
     * 공유한 친구 정보
     * @param share_id
     * @param name
     */
    public long insertShareFriendInfo(String share_id, String name){
        ContentValues values = new ContentValues();
        values.put(CreateShareFriendInfoDB.SHARE_ID, share_id);
        values.put(CreateShareFriendInfoDB.NAME, name);
        // Returns the new row's id, or -1 when the insert fails.
        return mDB.insert(CreateShareFriendInfoDB._TABLENAME, null, values);
    }
    
    /**
     * 공유한 친구 카운트
     * @param share_id
     * @param count
     */
    public long insertShareFriendCount(String share_id, String count){
        ContentValues values = new ContentValues();
        values.put(CreateShareFriendCountDB.SHARE_ID, share_id);
        values.put(CreateShareFriendCountDB.COUNT, count);
        return mDB.insert(CreateShareFriendCountDB._TABLENAME, null, values);
    }
    
    public Cursor getShareFriendInfo(String share_id) {
        // share_id is bound through the ? placeholder rather than concatenated into the SQL; the
        // caller owns the returned cursor and must close it.
        Cursor c = mDB.rawQuery( "select * from " + CreateShareFriendInfoDB._TABLENAME + " where " + CreateShareFriendInfoDB.SHARE_ID + "=?", new String[] { share_id });
        return c;
    }
    
    public Cursor getShareFriendCount(String share_id) {
        Cursor c = mDB.rawQuery( "select * from " + CreateShareFriendCountDB._TABLENAME + " where " + CreateShareFriendCountDB.SHARE_ID + "=?", new String[] { share_id });
        return c;
    }
}
