/*
 * Drives the terminal beeper through the PosAccessoryManager singleton and stores beep settings.
 * The constructor caches that manager and records its SP version in the GlobalTransData singleton.
 * One beep overload sounds a single tone directly. The other plays a timed series on a background
 * thread. Both validate every argument through validateMinNumber before any hardware call.
 */
package com.tormerix.services;

import android.content.Context;
import android.support.annotation.NonNull;
import android.webkit.JavascriptInterface;

import com.tormerix.base.application.BaseService;
import com.tormerix.define.Property;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.GlobalTransData;
import com.pos.sdk.accessory.PosAccessoryManager;

public class BeeperBinder extends BaseService
{

    private PosAccessoryManager mPosAccessoryManager;

    public BeeperBinder(@NonNull Context c)
    {
        LogUtil.si(getClass(), "获取BeeperBinder");
        LogUtil.si(getClass(), "Get BeeperBinder");
        this.androidContext = c;
        // The manager is cached once here and both beep overloads reuse it.
        mPosAccessoryManager = PosAccessoryManager.getDefault();
        GlobalTransData.getInstance().spVersion = PosAccessoryManager.getDefault().getSpVersion();
        LogUtil.si(getClass(), "spVersion = " + GlobalTransData.getInstance().spVersion);
    }

    /**
     * Only writes the values into the Property singleton; neither beep overload in this class
     * reads them back.
     */
    public void setSuccBeep(int time, int frequency)
    {
        Property.getInstance().setBeepFreq(frequency);
        Property.getInstance().setBeepTime(time);
    }

    @JavascriptInterface
    public void beep(int time, int frequency, int voice) throws Exception
    {
        LogUtil.si(getClass(), "beep");
        // All checks run before setBeep, so a rejected argument throws to the caller and no tone
        // is played.
        validateMinNumber(time, "time", 0);
        validateMinNumber(frequency, "frequency", 0);
        validateMinNumber(voice, "voice", 0);
        mPosAccessoryManager.setBeep(true, frequency, time);
    }

    public void beep(final int ontime, final int offtime, final int number, final int frequency, int voice) throws Exception
    {
        LogUtil.si(getClass(), "beep");
        validateMinNumber(ontime, "ontime", 0);
        validateMinNumber(offtime, "offtime", 0);
        validateMinNumber(number, "number", 0);
        validateMinNumber(frequency, "frequency", 0);
        validateMinNumber(voice, "voice", 0);

        // The series runs on its own thread, so the method returns as soon as validation passes,
        // and failures inside the loop are only printed, never thrown.
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                try
                {
                    for (int i = 0; i < number; i++)
                    {
                        mPosAccessoryManager.setBeep(true, frequency, ontime);
                        // A pause follows every beep but the last; for number 3 the sequence is
                        // beep, sleep, beep, sleep, beep, and number 0 plays nothing.
                        if (i < number - 1)
                        {
                            Thread.sleep(offtime);
                        }
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }

            }
        }.start();


    }

}
