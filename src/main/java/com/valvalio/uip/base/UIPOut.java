/*
 * Holds the result of one UIP call in a map, with the header at key 0 and the body at key 1, as
 * filled by UIPIn.callUIP.
 */
package com.valvalio.uip.base;

import java.util.Map;

public final class UIPOut {
	
	private Map<Integer, Object> reMap;
    
	public Map<Integer, Object> getReMap() {
		return reMap;
	}
	public Object  getBodyInfoMap(){
		return reMap.get(1);
	}
	public Object  getHeaderInfoMap(){
		return reMap.get(0);
	}
	public void setReMap(Map<Integer, Object> reMap) {
		this.reMap = reMap;
	}

}
