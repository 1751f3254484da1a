/*
 * Holds the result of one APDU exchange: the response data and the status word, both as
 * PosByteArray. After the no-argument constructor both are null until they are set.
 */
package com.tormerix.define;

import com.pos.sdk.utils.PosByteArray;

public class ApduResult {
    public ApduResult(){}
    
    public ApduResult(PosByteArray rep,PosByteArray sw){
    	this.rep = rep;
    	this.sw = sw;
    }
    private PosByteArray rep = null;
    private PosByteArray sw = null;
    /**
     * 获取数据内容
     */
    public PosByteArray getRep() {
        return rep;
    }
    /**
     * 设置数据内容
     */
    public void setRep(PosByteArray rep) {
        this.rep = rep;
    }
    /**
     * 获取状态字
     */
    public PosByteArray getSw() {
        return sw;
    }
    /**
     * 设置状态字
     */
    public void setSw(PosByteArray sw) {
        this.sw = sw;
    }
}
