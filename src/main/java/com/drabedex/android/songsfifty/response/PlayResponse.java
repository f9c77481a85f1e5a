/*
 * Holds the play record entity from a play-report reply; the field is package-visible as well as
 * reachable through its accessors.
 */
package com.drabedex.android.songsfifty.response;

import com.ffcs.android.api.FFCSResponse;
import com.drabedex.android.songsfifty.domain.PlayRecordEntity;

/**
 * 上报播放记录的响应实体
 */
public class PlayResponse extends FFCSResponse {
	PlayRecordEntity playEntity;

	public PlayRecordEntity getPlayEntity() {
		return playEntity;
	}

	public void setPlayEntity(PlayRecordEntity playEntity) {
		this.playEntity = playEntity;
	}
}
