/*
 * Wraps the four card readers of the POS SDK (magnetic stripe, contact IC, contactless and Mifare)
 * behind per-type flags, so one call can wait for whichever card arrives first. The flags are set
 * through the constructors or setters. detect or detect_new then opens each selected reader and
 * starts a thread that polls them in a fixed order until a card is seen, the timeout passes or
 * ifStop is set. The result goes to the EventListener as onCardDetected or onError. The reader of
 * the detected card is left open, so the APDU, GET DATA and track helpers can then work with it.
 */
package com.tormerix.services;

import android.support.annotation.NonNull;
import android.util.Log;

import com.tormerix.define.ApduResult;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.BCDHelper;
import com.tormerix.utils.GlobalTransData;
import com.bw.jni.ContactlessLedDisplay;
import com.pos.sdk.cardreader.PosCardReaderInfo;
import com.pos.sdk.cardreader.PosCardReaderManager;
import com.pos.sdk.cardreader.PosIccCardReader;
import com.pos.sdk.cardreader.PosMagCardReader;
import com.pos.sdk.cardreader.PosMifareCardReader;
import com.pos.sdk.cardreader.PosPiccCardReader;
import com.pos.sdk.emvcore.PosEmvCoreManager;
import com.pos.sdk.utils.PosByteArray;

public class CardReader
{
    /**
     * These flags decide which readers detect opens and polls, and which ones the stop methods
     * close.
     */
    private boolean ifMagCard = false;
    private boolean ifIccCard = false;
    private boolean ifPiccCard = false;
    private boolean ifM1Card = false;

    /**
     * Start of the current detect run in milliseconds; the polling thread compares it against
     * timeout on every pass.
     */
    private long beginTime = 0;
    /**
     * In seconds; the loop multiplies it by 1000. Zero makes isTimeout never fire, and a negative
     * value fires on the first pass.
     */
    private int timeout = 60;    //默认60s

    private PosMagCardReader magCardReader = null;
    private PosIccCardReader iccCardReader = null;
    private PosPiccCardReader piccCardReader = null;
    private PosMifareCardReader mifareCardReader = null;

    /**
     * Replaced on every detect call; the polling thread reports through whatever listener is
     * stored here.
     */
    private PosEmvCoreManager.EventListener listener = null;
    /**
     * Written by stopDetect and remove on the caller's side and read once per pass by the polling
     * thread, which returns when it sees true.
     */
    private boolean ifStop = false;

    /**
     * 可以根据使用场景，调用setMag()、setIcc()以及setPicc()设置压根感应的卡类型
     */
    public CardReader()
    {
        // Every constructor fetches the readers through GlobalTransData.getInstance().mContext, so
        // that context has to be set before a CardReader is built.
        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    public int getTimeout()
    {
        return timeout;
    }

    /**
     * 默认为60s，后续可以通过此函数进行设置
     * @param timeout 单位：s
     */
    public void setTimeout(int timeout)
    {
        // The polling thread reads this field on every pass, so a change also alters the deadline
        // of a detect that is already running.
        this.timeout = timeout;
    }

    /**
     * 清除卡槽清除
     */
    public void resetCards()
    {
        LogUtil.si(getClass(), "resetCards>>>");

        // The stop methods close only readers whose flag is set, so clearing the flags while
        // readers are open leaves those readers unclosed.
        ifMagCard = false;
        ifIccCard = false;
        ifPiccCard = false;
        ifM1Card = false;
    }

    public void setMag(boolean ifMag)
    {
        LogUtil.si(getClass(), "设置支持磁条卡");
        LogUtil.si(getClass(), "Set up the support magnetic stripe card");
        this.ifMagCard = ifMag;
    }

    public void setIcc(boolean ifIcc)
    {
        LogUtil.si(getClass(), "设置支持IC卡");
        LogUtil.si(getClass(), "Set up the support IC card");
        this.ifIccCard = ifIcc;
    }

    public void setPicc(boolean ifPicc)
    {
        LogUtil.si(getClass(), "设置支持PICC卡");
        LogUtil.si(getClass(), "Set up support for PICC card");
        this.ifPiccCard = ifPicc;
    }

    public void setM1(boolean ifM1)
    {
        LogUtil.si(getClass(), "设置支持M1卡");
        LogUtil.si(getClass(), "Set up the M1 card");
        this.ifM1Card = ifM1;
    }

    /**
     * 可以通过次函数设置压根支持的卡类型，参数用true,false表示
     * @param ifMag     磁条卡
     * @param ifIcc     IC卡
     * @param ifPicc    PICC卡
     * @param ifM1      M1卡
     */
    public CardReader(boolean ifMag, boolean ifIcc, boolean ifPicc, boolean ifM1)
    {
        this.ifMagCard = ifMag;
        this.ifIccCard = ifIcc;
        this.ifPiccCard = ifPicc;
        this.ifM1Card = ifM1;

        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * 可以通过次函数设置压根支持的卡类型，参数用true,false表示
     * @param ifMag     磁条卡
     * @param ifIcc     IC卡
     * @param ifPicc    PICC卡
     * @param ifM1      M1卡
     */
    public CardReader(boolean ifMag, boolean ifIcc, boolean ifPicc, boolean ifM1, int timeout)
    {
        this.ifMagCard = ifMag;
        this.ifIccCard = ifIcc;
        this.ifPiccCard = ifPicc;
        this.ifM1Card = ifM1;
        // Seconds, as in setTimeout.
        this.timeout = timeout;

        ifStop = false;
        magCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMagCardReader();
        iccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getIccCardReader();
        piccCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getPiccCardReader();
        mifareCardReader = PosCardReaderManager.getDefault(GlobalTransData.getInstance().mContext).getMifareCardReader();
    }

    /**
     * 开启压根
     * @param listen    压根事件监听接口，回调结果会返回此参数
     * @return          返回0表示压根开启成功
     */
    public int detect(@NonNull PosEmvCoreManager.EventListener listen)
    {
        // Each call overwrites the previous listener, so a second detect redirects the callbacks
        // of any thread that is still running.
        listener = listen;

        // With no type selected, mag, ICC and PICC are switched on, but M1 is not. The flags stay
        // switched on after this call.
        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card)    //没有需要找的卡，使用默认选项
        {
            LogUtil.si(getClass(), "没有需要找的卡，使用默认选项");
            LogUtil.si(getClass(), "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }

        ifStop = false;
        // The deadline is counted from here, before the readers are opened, so slow opens eat into
        // the timeout.
        beginTime = System.currentTimeMillis();

        if (ifMagCard)
        {
            LogUtil.si(getClass(), "打开mag");
            LogUtil.si(getClass(), "Open the mag") ;
            magCardReader.open();
        }
        if (ifIccCard)
        {
            LogUtil.si(getClass(), "打开icc");
            LogUtil.si(getClass(), "Open the ICC") ;
            iccCardReader.open();
        }
        if (ifPiccCard)
        {
            LogUtil.si(getClass(), "打开picc");
            LogUtil.si(getClass(), "Open the picc") ;
            // The LED display is signalled before the contactless reader opens; the timeout path
            // below calls closeAll on the same display.
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if (ifM1Card)
        {
            LogUtil.si(getClass(), "打开m1");
            LogUtil.si(getClass(), "Open the m1") ;
            mifareCardReader.open();
        }

        // Detection is asynchronous: the caller gets 0 at once, and the outcome arrives on the
        // listener from this thread.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // These counters live only for this run; they track repeated multi-card codes from
                // the contactless reader.
                int ret = -1;
                int mutilPiccCount = 0;
                long currentMutilPiccTime = 0;
                long lastMutilPiccTime = 0;
                // The loop has no sleep, so its pace is set by the reader detect calls. Each pass
                // checks the types in the order mag, ICC, PICC, M1, so when two cards are present
                // in the same pass, the earlier type wins.
                while (true)
                {
                    if (ifMagCard)
                    { //检测是否为磁条卡
                        if(magCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到磁条卡");
                            LogUtil.si(getClass(), "Detect the magnetic stripe card") ;
                            // Only the other readers are closed, which keeps the magnetic reader
                            // open so getMagData can read the tracks.
                            stopIcc();
                            stopM1();
                            stopPicc();
                            listener.onCardDetected(null, 4);//磁条卡:4
                            return;
                        }
                    }
                    if (ifIccCard)
                    {
                        if (iccCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到ICC卡");
                            LogUtil.si(getClass(), "Detect the ICC card") ;
                            stopMag();
                            stopM1();
                            stopPicc();
                            listener.onCardDetected(null, 1);//ICC卡:1
                            return;
                        }
                    }
                    if (ifPiccCard)
                    {
                        // The return code is kept, not just compared with 0, because two specific
                        // non-zero codes are counted below.
                        ret = piccCardReader.detect(Integer.toString(1));
                        LogUtil.se(getClass(), "piccCardReader.detect():" + ret);
                        if (0 == ret)
                        {
                            LogUtil.si(getClass(), "检测到PICC卡");
                            LogUtil.si(getClass(), "The PICC card is detected") ;
                            stopMag();
                            stopIcc();
                            stopM1();
                            listener.onCardDetected(null, 2);//PICC卡:2
                            return;
                        }
                        else
                        {
                            //多张非接卡：短时间内多次出现则报错
                            if ((62332 == ret) || (62532 == ret))
                            {
                                mutilPiccCount += 1;
                                LogUtil.se(getClass(), "piccCardReader.detect() mutilPiccCount:" + mutilPiccCount);
                                currentMutilPiccTime = System.currentTimeMillis();
                                LogUtil.se(getClass(), "piccCardReader.detect() currentMutilPiccTime:" + currentMutilPiccTime);
                                LogUtil.se(getClass(), "piccCardReader.detect() lastMutilPiccTime:" + lastMutilPiccTime);
                                // Trace: codes at t=1000, 1300 and 1600 ms give count 3 and a gap
                                // of 300 ms, which is under 500, so the error is reported. With a
                                // gap of 700 ms the time is stored and polling continues.
                                if ((mutilPiccCount > 2) && ((currentMutilPiccTime - lastMutilPiccTime) < 500))
                                {
                                    listener.onError(null, 83, 83);
                                    return;
                                }
                                lastMutilPiccTime = currentMutilPiccTime;
                            }
                        }
                    }
                    if (ifM1Card)
                    {
                        if (mifareCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到M1卡");
                            LogUtil.si(getClass(), "The M1 card is detected") ;
                            stopMag();
                            stopIcc();
                            stopPicc();
                            listener.onCardDetected(null, 8);//M1卡:8
                            return;
                        }
                    }

                    // The deadline is checked only after all card checks in a pass, so a card
                    // found in the final pass still wins. With the 60 s default the error fires
                    // once more than 60000 ms have passed. Values above 2147483 s overflow the int
                    // multiplication.
                    if (isTimeout(beginTime, timeout * 1000))
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }

                    // In detect the thread closes the readers itself, so remove(), which only sets
                    // ifStop, still ends with every selected reader closed.
                    if (ifStop)
                    {
                        stopDetect();
                        return;
                    }
                }
            }
        }).
                start();
        // The return value does not reflect whether any reader actually opened.
        return 0;
    }

    /**
     * Same flow as detect, but it has no multi-card check, calls the contactless detect without an
     * argument, and handles a zero timeout and stopping differently.
     */
    public int detect_new(@NonNull PosEmvCoreManager.EventListener listen)
    {

        Log.d("CardReader", "card detect_new");
        listener = listen;

        if (!ifMagCard && !ifIccCard && !ifPiccCard && !ifM1Card)    //没有需要找的卡，使用默认选项
        {
            LogUtil.si(getClass(), "没有需要找的卡，使用默认选项");
            LogUtil.si(getClass(), "There is no need to find the card，using default options");
            ifMagCard = true;
            ifIccCard = true;
            ifPiccCard = true;
        }

        ifStop = false;
        beginTime = System.currentTimeMillis();

        if (ifMagCard)
        {
            LogUtil.si(getClass(), "打开mag");
            LogUtil.si(getClass(), "Open the mag") ;
            magCardReader.open();
        }
        if (ifIccCard)
        {
            LogUtil.si(getClass(), "打开icc");
            LogUtil.si(getClass(), "Open the ICC") ;
            iccCardReader.open();
        }
        if (ifPiccCard)
        {
            LogUtil.si(getClass(), "打开picc");
            LogUtil.si(getClass(), "Open the picc") ;
            ContactlessLedDisplay.EventNameReadyRead();
            piccCardReader.open();
        }
        if (ifM1Card)
        {
            LogUtil.si(getClass(), "打开m1");
            LogUtil.si(getClass(), "Open the m1") ;
            mifareCardReader.open();
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    if (ifMagCard)
                    { //检测是否为磁条卡
                        if(magCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到磁条卡");
                            LogUtil.si(getClass(), "Detect the magnetic stripe card") ;
                            stopIcc();
                            stopM1();
                            stopPicc();
                            listener.onCardDetected(null, 4);//磁条卡:4
                            return;
                        }
                    }
                    if (ifIccCard)
                    {
                        if (iccCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到ICC卡");
                            LogUtil.si(getClass(), "Detect the ICC card") ;
                            stopMag();
                            stopM1();
                            stopPicc();
                            listener.onCardDetected(null, 1);//ICC卡:1
                            return;
                        }
                    }
                    if (ifPiccCard)
                    {
                        // Non-zero results from the contactless reader are ignored here, so
                        // repeated multi-card codes never cut the wait short.
                        if (piccCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到PICC卡");
                            LogUtil.si(getClass(), "The PICC card is detected") ;
                            stopMag();
                            stopIcc();
                            stopM1();
                            listener.onCardDetected(null, 2);//PICC卡:2
                            return;
                        }
                    }
                    if (ifM1Card)
                    {
                        if (mifareCardReader.detect() == 0)
                        {
                            LogUtil.si(getClass(), "检测到M1卡");
                            LogUtil.si(getClass(), "The M1 card is detected") ;
                            stopMag();
                            stopIcc();
                            stopPicc();
                            listener.onCardDetected(null, 8);//M1卡:8
                            return;
                        }
                    }

                    // Unlike in detect, a zero timeout here means a single polling pass followed
                    // by onError(null, 1, 1), without the LED closeAll.
                    if (timeout == 0)
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        return;
                    }
                    if (isTimeout(beginTime, timeout * 1000))
                    {
                        stopDetect();
                        listener.onError(null, 1, 1);
                        ContactlessLedDisplay.closeAll();
                        return;
                    }

                    // The thread returns without closing the readers, so after remove() the caller
                    // must call stopDetect to release them.
                    if (ifStop)
                    {
                        return;
                    }
                }
            }
        }).
                start();
        return 0;
    }

    /**
     * 停止压根，包括压根关闭以及事件通知通道关闭
     */
    public void stopDetect()
    {
        // The flag is raised first so a running polling thread ends on its next pass.
        ifStop = true;
        if (ifMagCard)
        {
            LogUtil.si(getClass(), "关闭mag");
            LogUtil.si(getClass(), "Close the mag") ;
            magCardReader.close();
        }
        if (ifIccCard)
        {
            LogUtil.si(getClass(), "关闭icc");
            LogUtil.si(getClass(), "Close the icc") ;
            iccCardReader.close();
        }
        if (ifPiccCard)
        {
            LogUtil.si(getClass(), "关闭picc");
            LogUtil.si(getClass(), "Close the picc") ;
            // removeCard is called before close on the contactless reader, here and in stopPicc.
            piccCardReader.removeCard();
            piccCardReader.close();
        }
        if (ifM1Card)
        {
            LogUtil.si(getClass(), "关闭m1");
            LogUtil.si(getClass(), "Close the m1") ;
            mifareCardReader.close();
        }
    }

    /**
     *  关闭磁条卡
     */
    public void stopMag()
    {
        // The stop methods each close one reader, and only if its flag is set. The polling thread
        // uses them to shut the readers that did not detect a card.
        if (ifMagCard)
        {
            LogUtil.si(getClass(), "关闭mag");
            LogUtil.si(getClass(), "Close the mag") ;
            magCardReader.close();
        }
    }

    /**
     *  关闭IC卡
     */
    public void stopIcc()
    {
        if (ifIccCard)
        {
            LogUtil.si(getClass(), "关闭icc");
            LogUtil.si(getClass(), "Close the icc") ;
            iccCardReader.close();
        }
    }

    /**
     *  关闭PICC卡
     */
    public void stopPicc()
    {
        if (ifPiccCard)
        {
            LogUtil.si(getClass(), "关闭picc");
            LogUtil.si(getClass(), "Close the picc") ;
            piccCardReader.removeCard();
            piccCardReader.close();
        }
    }

    /**
     *  关闭M1卡
     */
    public void stopM1()
    {
        if (ifM1Card)
        {
            LogUtil.si(getClass(), "关闭m1");
            LogUtil.si(getClass(), "Close the m1") ;
            mifareCardReader.close();
        }
    }

    /**
     * 发送GET DATA指令获取数据,usually only for common card
     *
     * @param tag Data object to be returned.
     *
     * @return tag data, or null if the apdu exchange failed.
     */
    public byte[] EmvGetDataIcc(int tag)
    {
        byte[] cmdbuf = new byte[4];

        // GET DATA command: class 0x80, instruction 0xCA, then the tag split into two bytes. For
        // example, tag 0x9F36 gives 80 CA 9F 36 and tag 0x42 gives 80 CA 00 42. Bits above 16 are
        // dropped.
        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (tag >> 8);
        cmdbuf[3] = (byte) (tag);
        LogUtil.si(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));

        // A null result means the reader call failed; the card's status word is not checked before
        // the data is extracted.
        ApduResult apduResult = transmitApduToIcc(cmdbuf);
        if (apduResult != null)
        {
            LogUtil.si(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            return extractTagData(apduResult.getRep().buffer);
        }
        return null;
    }

    /**
     * 发送GET DATA指令获取数据,usually only for common card
     *
     * @param tag Data object to be returned.
     *
     * @return tag data, or null if the apdu exchange failed.
     */
    public byte[] EmvGetDataPicc(int tag)
    {
        byte[] cmdbuf = new byte[4];

        cmdbuf[0] = (byte) 0x80;
        cmdbuf[1] = (byte) 0xCA;
        cmdbuf[2] = (byte) (tag >> 8);
        cmdbuf[3] = (byte) (tag);
        LogUtil.si(getClass(), "[EmvGetData]:cmdbuf " + BCDHelper.hex2DebugHexString(cmdbuf, cmdbuf.length));

        ApduResult apduResult = transmitApduToPicc(cmdbuf);
        if (apduResult != null)
        {
            LogUtil.si(getClass(), "[EmvGetData]:apduResult " + BCDHelper.hex2DebugHexString(apduResult.getRep().buffer, apduResult.getRep().len));
            // Same parsing as the contact variant; only the reader used for the exchange differs.
            return extractTagData(apduResult.getRep().buffer);
        }
        return null;
    }

    /**
     * 发送apdu指令
     *
     * @param apdu apdu指令字节流
     * @return ApduResult
     */
    public ApduResult transmitApduToIcc(@NonNull byte[] apdu)
    {
        ApduResult result = null;
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        int ret = iccCardReader.transmitApdu(apdu, rep, sw);
        LogUtil.i(getClass(), "transmitApduToCard = " + ret);
        // Only the reader's return code decides the outcome. A response with an error status word
        // still yields a non-null result, with the status word left in sw for the caller.
        if (ret == 0)
        {
            result = new ApduResult(rep, sw);
        }
        return result;
    }

    /**
     * 发送apdu指令
     *
     * @param apdu apdu指令字节流
     * @return ApduResult
     */
    public ApduResult transmitApduToPicc(@NonNull byte[] apdu)
    {
        ApduResult result = null;
        PosByteArray rep = new PosByteArray();
        PosByteArray sw = new PosByteArray();
        int ret = piccCardReader.transmitApdu(apdu, rep, sw);
        LogUtil.i(getClass(), "transmitApduToCard = " + ret);
        if (ret == 0)
        {
            result = new ApduResult(rep, sw);
        }
        return result;
    }

    /**
     * 获取磁条卡磁道数据
     * @param trackNum 磁道号
     * @return 返回磁道数据
     */
    public byte[] getMagData(int trackNum)
    {
        // The track number goes to the SDK unchanged; a magnetic-stripe detection leaves this
        // reader open for this call.
        return magCardReader.getTraceData(trackNum);
    }


    /**
     *  获取卡的信息
     * @return com.pos.sdk.cardreader.PosCardReaderInfo
     */
    public PosCardReaderInfo getM1cardinfo()
    {
        // Reads from the Mifare reader, which a Mifare detection leaves open.
        return mifareCardReader.getCardReaderInfo();
    }

    /**
     * 关闭压根信息返回通道
     */
    public void remove()
    {
        // Only stops the polling thread. Whether the readers get closed depends on which detect
        // variant started it.
        ifStop = true;
    }

    private byte[] extractTagData(byte[] buffer)
    {
        // The response is taken to start with a two-byte tag and a one-byte length. Anything
        // shorter than 3 bytes, or a length running past the buffer, gives null.
        if (buffer == null || buffer.length < 3)
        {
            return null;
        }
        // The length byte is read unsigned, from 0 to 255. For response 9F 36 02 00 1A, len is 2
        // and the result is 00 1A.
        int len = buffer[2] & 0xFF;
        if (len > buffer.length - 3)
        {
            return null;
        }
        byte[] tagbytes = new byte[len];
        System.arraycopy(buffer, 3, tagbytes, 0, len);
        return tagbytes;
    }

    /**
     * 确认是否超时
     * @param beginTime     起始时间
     * @param timeout       需要超时的时间
     * @return              true:超时，false:未超时
     */
    private boolean isTimeout(long beginTime, int timeout)
    {
        // A zero limit means no timeout at all, which is how detect can wait until stopped.
        if (timeout == 0)
        {
            return false;
        }

        // The comparison is strict. With a 60000 ms limit, 60000 ms elapsed is not yet a timeout,
        // but 60001 ms is.
        if ((System.currentTimeMillis() - beginTime) > timeout)
        {
            return true;
        }
        return false;
    }
}
