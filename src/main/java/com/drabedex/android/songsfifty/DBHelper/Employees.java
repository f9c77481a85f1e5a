/*
 * Holds constants for a content provider under AUTHORITY. Employee gives the URI for
 * download_info, its list and item MIME types, a default sort order and column names matching the
 * download_info table in DBHelper. The private constructors keep both classes from being
 * instantiated.
 */
package com.drabedex.android.songsfifty.DBHelper;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public final class Employees {

    public static final String AUTHORITY = "com.drabedex.provider.Employees";

    private Employees() {
    }

    public  static final class Employee implements BaseColumns {

        /**
         * The path segment is the download_info table name, so a request to this URI targets that
         * table.
         */
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
                + "/download_info");
        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
                + "/vnd.amaker.download_infos";
        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
                + "/vnd.amaker.download_infos";

        /**
         * Sorts rows with the highest thread number first.
         */
        public static final String DEFAULT_SORT_ORDER = "thread_id DESC";

        /**
         * These strings must match the column names in DBHelper's CREATE statement exactly,
         * including the spelling of compelete_size.
         */
        public static final String thread_id = "thread_id";
        public static final String start_pos = "start_pos";
        public static final String end_pos = "end_pos";
        //已经下载完额数据量
        public static final String compelete_size = "compelete_size";
        public static final String url = "url";

        private Employee() {
        }

    }

}
