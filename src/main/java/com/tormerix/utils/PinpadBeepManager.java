/*
 * Plays a keypad click sound from a lazily created singleton. InitRadio must run before beep,
 * because it creates the SoundPool, with one stream on the system audio stream, and loads the
 * click file. beep then uses both the pool and the stored sample id.
 */
package com.tormerix.utils;

import android.media.AudioManager;
import android.media.SoundPool;

import com.tormerix.log.LogUtil;

public class PinpadBeepManager {
	private static PinpadBeepManager instance = null;
	
	private SoundPool mSoundPool = null;
	private int id = 0;
	private static final float DEFAULT_VOLUME = 1.0f;
	private static final int NORMAL_PRIORITY = 2000;
	private static final int DEFAULT_LOOP = 0;
	
	private PinpadBeepManager(){
		
	}
	
	public static PinpadBeepManager getInstance(){
		if(instance == null){
			instance = new PinpadBeepManager();
		}
		return instance;
	}
	
	public void InitRadio() {
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
		// The returned id is kept for beep; loading is asynchronous, and the listener below only
		// logs completion.
		id =mSoundPool.load("/sdcard/tormerix/radio/click.wav", NORMAL_PRIORITY);
		LogUtil.si(getClass(), "载入密码键盘音频  id = " + id);
		LogUtil.si(getClass(), "Load the password keyboard audio  id = " + id);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {	
			@Override
			public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
				LogUtil.si(getClass(), "载入密码键盘音频完成!");
				LogUtil.si(getClass(), "Load password keyboard audio complete!");
			}
		});
	}
	
	int ret = 0;
	
	public void beep() {
		LogUtil.si(getClass(), "播放音频  id = " + id);
		LogUtil.si(getClass(), "Playback of audio  id = " + id);
	   // Plays once (loop 0) at full volume on both channels and normal speed; ret is the stream
	   // id, and 0 means playback failed.
	   ret =  mSoundPool.play(id, DEFAULT_VOLUME, DEFAULT_VOLUME, NORMAL_PRIORITY, DEFAULT_LOOP, 1.0f);
	   LogUtil.si(getClass(), "播放音频  ret = " + ret);
	   LogUtil.si(getClass(), "Playback of audio  ret = " + ret);
	}
}
