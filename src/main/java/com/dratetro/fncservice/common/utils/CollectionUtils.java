package com.dratetro.fncservice.common.utils;

import java.util.Map;

public class CollectionUtils {
	
	/**
	 * Like toString of Map but every key=value pair is wrapped in braces
	 * @param map - map to convert to string
	 * @return String representation of map
	 */
	public static String toString(Map<Object, Object> map){
		StringBuilder elements=new StringBuilder();
		for(Map.Entry<Object, Object> entry:map.entrySet()){
			// A comma goes before every pair but the first, so {a=1, b=2} gives Map{{a=1},{b=2}}
			// and an empty map gives Map{}.
			if (elements.length()>0){
				elements.append(',');
			}
			elements.append("{").append(entry.getKey()).append("=").append(entry.getValue()).append("}");
		}
		String result="Map{"+elements+"}";
		return result;
	}

}
