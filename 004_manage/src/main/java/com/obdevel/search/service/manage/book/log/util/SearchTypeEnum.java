/*
 * Selects which monthly log indexes a search covers; getSearchTypeEnum maps codes 0 to 3 to the
 * constants and any other code to null.
 */
package com.obdevel.search.service.manage.book.log.util;

public enum SearchTypeEnum {
	NOW,//当前月检索
	RENCENTLY,//本月之前的2个月检索
	HISTORY,//历史数据或除去当前月及其之前两个月的全部检索
	ALL;//全部检索
	
	public static SearchTypeEnum getSearchTypeEnum(int i){
		switch(i){
		case 0:
			return NOW;
		case 1:
			return RENCENTLY;
		case 2:
			return HISTORY;
		case 3:
			return ALL;
		}
		
		return null;
	}
}
