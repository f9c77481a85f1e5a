/*
 * Callback through which a task reports its AsyncUpdateType code and one of the result codes
 * declared here.
 */
package com.drabedex.android.songsfifty.task;

public interface AsyncUpdate {
	int FAIL = 0;
	int SUCCESS = 1;
	int CANCEL = 2;
	int PWD_USERNAME = 3;//密码或者用户名错误
	int NO_USERNAME = 4;//没有用户名
	int ERROR = 5;//出错
	int NO_MESSAGE = 6;//没有数据
	int NO_NETWORK = 7;//网络出错
	
	void updateViews(int taskType, int isSuc);
}
