/*
 * Holds the schema for two local SQLite tables of share data. Each has an autoincrement _ID from
 * BaseColumns, a required share_id text column and one more required text column.
 */
package com.linecorp.toss.core.database;

import android.provider.BaseColumns;

/**
 * 
 * sqlite 데이터베이스를 위한 클래스이다.
 *
 */
public final class DataBases{  
        
    public static final class CreateShareFriendInfoDB implements BaseColumns{
        public static final String SHARE_ID = "share_id";
        public static final String NAME = "name";
        public static final String _TABLENAME = "share_friend_info";
        public static final String _CREATE =
            "create table "+_TABLENAME+"("
            +_ID+" integer primary key autoincrement, "
            +SHARE_ID+" text not null , "
            +NAME+" text not null);";
    }
    
    /**
     * count is declared as text, so counts are stored and returned as strings and compare as text
     * in SQL.
     */
    public static final class CreateShareFriendCountDB implements BaseColumns{
        public static final String SHARE_ID = "share_id";
        public static final String COUNT = "count";
        public static final String _TABLENAME = "share_friend_count";
        public static final String _CREATE =
            "create table "+_TABLENAME+"("
            +_ID+" integer primary key autoincrement, "
            +SHARE_ID+" text not null , "
            +COUNT+" text not null);";
    }
}
