/*
 * Wraps an Intent and substitutes a new empty Intent when given null.
 */
package com.tormerix.define;

import android.content.Intent;

public class BaseDecoration {
    protected Intent intent = null;
    public BaseDecoration(Intent intent){
        if(intent==null){
            intent = new Intent();
        }
        this.intent = intent;
    }
    public Intent getIntent(){return intent;}
}
