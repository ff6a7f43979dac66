/*
 * Orders channel objects by name without regard to case. The raw difference from
 * compareToIgnoreCase is reduced to -1, 0 or 1, so "abc" against "ABD" gives -1.
 */
package com.zennolor.avc.diga.digaplayer;

import java.util.Comparator;

/** 
 * @class
 *  Server チャンネル名比較用コンパレータ.
 * 
 */

public class ChannelListComparable implements Comparator<TunerChannelObject>{
	
	/** 
	 * ２オブジェクト比較.
	 * 
	 * @params[TunerChannelObject] lChannelObj 比較対象１
	 * @params[TunerChannelObject] rChannelObj 比較対象２
	 * @return[int] int 結果
	 */
	@Override
	public int compare(TunerChannelObject lChannelObj, TunerChannelObject rChannelObj) {
		
		int result =  lChannelObj.getChannel_name().compareToIgnoreCase(rChannelObj.getChannel_name());

		if (result < 0) {
			return -1;
		} else if (result > 0) {
			return 1;
		}
		else {
			return 0;
		}
	}	
}
