/*
 * Holds app-wide constants and shared mutable state: a file name prefix, storage folder paths
 * built from Tools.getSDPath() when the class loads, a shared song list and a download flag.
 */
package com.drabedex.android.songsfifty.util;

import com.drabedex.android.songsfifty.domain.SongEntity;

import java.util.ArrayList;
import java.util.List;

public class Contast {

	public static final String PREFIX_FILE_NAME = "fifty_";
	public static final String FOLDER_NAME = "/qinbao/video/";
	public static final String FOLDER_ICON = "/qinbao/icons/";
	public static final String FOLDER_FILE = Tools.getSDPath() + FOLDER_NAME;
	public static final String FOLDER_IMAGE = Tools.getSDPath() + FOLDER_ICON;
	public static List<SongEntity> songList= new ArrayList<SongEntity>();
	public static boolean isDownLoadStatu;
}
