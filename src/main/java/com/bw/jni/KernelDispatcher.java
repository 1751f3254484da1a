/*
 * Runs card transactions on a background thread and loads the native kernel's configuration. The
 * thread blocks on a queue of StartKernel requests. For each request it sets the static
 * in-progress flag, passes the request's built bytes to the IKernelFun, then clears the flag.
 * initParams and initParamsNew are separate public entry points, and run never calls them. Each
 * pushes into BwKernel, one native call at a time: the request's entry-point data, terminal info,
 * kernel config, the per-scheme parameter sets, the AID and CAPK lists, exception files and
 * revocation data. quit sets a flag and interrupts the thread, so a blocked take ends the loop.
 */
package com.bw.jni;

import android.util.Log;

import com.tormerix.log.LogUtil;
import com.bw.jni.entity.AidListKernel;
import com.bw.jni.entity.AmexParameter;
import com.bw.jni.entity.CapkListKernel;
import com.bw.jni.entity.ConfigKernel;
import com.bw.jni.entity.DiscoverParameter;
import com.bw.jni.entity.DiscoverParameterNew;
import com.bw.jni.entity.ExceptionFileListKernel;
import com.bw.jni.entity.JcbParameter;
import com.bw.jni.entity.MastrtParameter;
import com.bw.jni.entity.MirParameter;
import com.bw.jni.entity.PureParameter;
import com.bw.jni.entity.QuicsParameter;
import com.bw.jni.entity.QvsdcParameter;
import com.bw.jni.entity.RevocationIPKListKernel;
import com.bw.jni.entity.RuPayParameter;
import com.bw.jni.entity.StartKernel;
import com.bw.jni.entity.TerminalInfoKernel;
import com.bw.jni.util.BCDHelper;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Extends Thread so that one instance processes one queued request at a time; start() must be
 * called before any queued request is handled.
 */
public class KernelDispatcher extends Thread {

    private static final String TAG = "KernelDispatcher";
    /**
     * 交易队列
     */
    public final BlockingQueue<StartKernel> mQueue;

    /**
     * Used for telling us to die
     */
    private volatile boolean mQuit = false;

    /**
     * Passes a kernel callback's type, output buffer and length straight to the IKernelFun and
     * returns its string unchanged. It uses mKernelFun with no null check, so it depends on a
     * non-null function object having been given to a constructor.
     */
    public String CallbackProcessKernel(int type, byte[] outData, int len){
        return mKernelFun.CallbackProcessKernel(type, outData, len);
    }
    /**
     * Static, so it is shared by every dispatcher instance. run sets it to true just before a
     * request goes to the kernel and back to false after the call returns, so other threads can
     * tell whether a transaction is running.
     */
    public static volatile boolean mTransactionProgress = false;
    private IKernelFun mKernelFun;
    private IKernelView mKernelView;

    /**
     * Default setup: a queue of capacity 1, so only one request can wait while another runs. Once
     * it holds one, put blocks and offer returns false. No view is attached.
     */
    public KernelDispatcher(IKernelFun mFun) {
        this(new ArrayBlockingQueue<StartKernel>(1), mFun, null);
    }

    /**
     * The view is forwarded to the kernel function only when it is non-null; a view can be
     * attached later with setPayWaveView.
     */
    public KernelDispatcher(BlockingQueue<StartKernel> queue, IKernelFun mFun, IKernelView mView) {
        mQueue = queue;
        mKernelFun = mFun;
        mKernelView = mView;
        if(mKernelView != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    /**
     * Replaces the stored view and forwards it to the kernel function whenever that function is
     * present, even when the new view is null.
     */
    public void setPayWaveView(IKernelView mView){
        this.mKernelView = mView;
        if(mKernelFun != null) {
            mKernelFun.setKernelView(mKernelView);
        }
    }

    /**
     * 退出此分发器并关闭算法级的系统
     */
    public void quit() {
        // The flag must be set before interrupt. Otherwise the InterruptedException branch in run
        // could see it still false and go back to waiting on the queue instead of returning.
        mQuit = true;
        interrupt();
        // Runs on the caller's thread right after the interrupt. interrupt does not wait for run
        // to leave a request that is already inside the kernel.
        mKernelFun.KernelClear();
    }

    @Override
    public void run() {
        // Lowers this thread to background priority so transaction work does not compete with the
        // UI thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        // Loops until an interrupt arrives while mQuit is set; each pass handles one request.
        while (true) {
            StartKernel request = null;
            try {
                // Take a request from the queue.
                request = mQueue.take();
            } catch (InterruptedException e) {
                // We may have been interrupted
                // because it was time to quit.
                if (mQuit) {
                    // Only an interrupt raised after quit ends the thread.
                    return;
                }
                // An interrupt without mQuit is treated as spurious, and the loop goes back to
                // waiting for the next request.
                continue;
            }
            try {
                if (request == null) {
                    Log.e(TAG, "request == null");
                    continue;
                }
                //人机交互返回值
                byte[] out = new byte[1024];
                // The flag is raised only around the kernel call, so time spent blocked in take
                // never counts as a transaction in progress.
                mTransactionProgress = true;
                // Blocks this thread until the kernel function returns, so the next queued request
                // waits until this one finishes.
                StartKernel(request, out);
                mTransactionProgress = false;
            } catch (Exception e) {
                // Any exception from a single request is printed and logged, and the loop
                // continues with the next request, so one failing transaction does not stop the
                // thread.
                e.printStackTrace();
                Log.e(TAG, "Exception");
            }
        }
    }

    /**
     * 交易之前初始化算法参数
     */
    public void initParams(StartKernel request) {
        System.out.println("initParams");
        // A single LoadParam instance supplies every parameter object used below.
        ILoadParam mLoadParam = LoadParam.getInstance();
        // The request is handed to the kernel function before any native initialisation, so
        // callbacks during setup can see the current transaction.
        mKernelFun.setKernelTrans(request);
        // The entry-point data is built and sent outside any try block, so a failure here aborts
        // the whole method before any other parameter is loaded.
        byte[] buffer = request.build();
        LogUtil.si(getClass(), "BwKernel.InitialEntryPoint");
        BwKernel.InitialEntryPoint(buffer.length, buffer);
        LogUtil.si(getClass(), "BwKernel.InitialEntryPoint over");

        // Each block below follows the same pattern: fetch an object from LoadParam, build() it to
        // bytes, then pass the length and the bytes to the matching native call. Every block has
        // its own try, so a failing set is printed and the remaining sets still load.
        try {
            TerminalInfoKernel mTerminalInfoKernel = mLoadParam.getTerminalInfo();
            buffer = mTerminalInfoKernel.build();
            LogUtil.si(getClass(), "BwKernel.InitialTerminalInfo");
            BwKernel.InitialTerminalInfo(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialTerminalInfo over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ConfigKernel mConfigKernel = mLoadParam.getConfigKernel();
            buffer = mConfigKernel.build();
            LogUtil.si(getClass(), "BwKernel.InitialKernelConfig");
            BwKernel.InitialKernelConfig(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialKernelConfig over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            QuicsParameter mQuicsParameter = mLoadParam.getQuicsParameter();
            buffer = mQuicsParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialQpbocParameter");
            BwKernel.InitialQpbocParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialQpbocParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            QvsdcParameter mQvsdcParameter = mLoadParam.getQvsdcParameter();
            buffer = mQvsdcParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialQvsdcParameter");
            BwKernel.InitialQvsdcParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialQvsdcParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AmexParameter mAmexParameter = mLoadParam.getAmexParameter();
            buffer = mAmexParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialAmexParameter");
            BwKernel.InitialAmexParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialAmexParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }
		
		try {
            MastrtParameter mastrtParameter = mLoadParam.getMastrtParameter();
            buffer = mastrtParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialMastrtParameter");
            BwKernel.InitialMastrtParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialMastrtParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            MirParameter mMirParameter = mLoadParam.getMirParameter();
            buffer = mMirParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialMirParameter");
            BwKernel.InitialMirParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialMirParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DiscoverParameter discoverParameter = mLoadParam.getDiscoverParameter();
            buffer = discoverParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialDiscoverParameter");
            BwKernel.InitialDiscoverParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialDiscoverParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DiscoverParameterNew discoverParamNew = mLoadParam.getDiscoverNewParameter();
            // This set is built from the transaction amount. It is skipped when either the
            // parameter object or the request's amount is null, and in that case no native call is
            // made for it.
            if(discoverParamNew != null && request.getTransAmt() != null){
                buffer = discoverParamNew.build(request.getTransAmt());

                LogUtil.si(getClass(), "BwKernel.InitialDiscoverNewParameter");
                BwKernel.InitialDiscoverNewParameter(buffer.length, buffer);
                LogUtil.si(getClass(), "BwKernel.InitialDiscoverNewParameter over");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RuPayParameter ruPayParameter = mLoadParam.getRuPayParameter();
            buffer = ruPayParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialRuPayParameter");
            BwKernel.InitialRuPayParameter(buffer.length,buffer);
            LogUtil.si(getClass(), "BwKernel.InitialRuPayParameter Over");
        }catch (Exception e) {
            e.printStackTrace();
        }
        try {
            PureParameter pureParameter = mLoadParam.getPureParameter();
            buffer = pureParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialPureParameter");
            BwKernel.InitialPureParameter(buffer.length,buffer);
            LogUtil.si(getClass(), "BwKernel.InitialPureParameter Over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            JcbParameter jcbParameter = mLoadParam.getJcbParameter();
            buffer = jcbParameter.build();
            LogUtil.si(getClass(), "BwKernel.InitialJcbParameter");
            BwKernel.InitialJcbParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialJcbParameter over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            AidListKernel mAidListKernel = mLoadParam.getAidLoadParam();
            LogUtil.si(getClass(), "BwKernel.InitialAidList");
            // The AID list is passed as the list returned by all() rather than as a byte buffer.
            // Unlike the CAPK, exception and revocation lists, it is sent even when empty.
            BwKernel.InitialAidList(mAidListKernel.all());
            LogUtil.si(getClass(), "BwKernel.InitialAidList over");
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
            // A native call is made only when at least one CAPK entry exists; an empty list
            // produces no call.
            if(mCapkListKernel.all().size() != 0) {
                LogUtil.si(getClass(), "BwKernel.InitialCapkList");
                BwKernel.InitialCapkList(mCapkListKernel.all());
                LogUtil.si(getClass(), "BwKernel.InitialCapkList over");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ExceptionFileListKernel mExceptionFileKernel = mLoadParam.getExceptionFileLoadParam();
            // The exception list is built into bytes and sent only when it has entries.
            if(mExceptionFileKernel.all().size() != 0) {
                buffer = mExceptionFileKernel.build();
                LogUtil.si(getClass(), "BwKernel.InitialExceptionFiles");
                BwKernel.InitialExceptionFiles(buffer.length, buffer);
                LogUtil.si(getClass(), "BwKernel.InitialExceptionFiles over");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }

        try {
            RevocationIPKListKernel mRevocationIPKListKernel = mLoadParam.getRevocationIPKLoadParam();
            // Revocation entries are built and sent only when the list has entries, as with CAPKs
            // and exception files.
            if(mRevocationIPKListKernel.all().size() != 0) {
                buffer = mRevocationIPKListKernel.build();
                LogUtil.si(getClass(), "BwKernel.InitialIssuerPublicRevocation");
                BwKernel.InitialIssuerPublicRevocation(buffer.length, buffer);
                LogUtil.si(getClass(), "BwKernel.InitialIssuerPublicRevocation over");
            }
        }catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("initParams over");
    }

    /**
     * Loads the kernel in the same order as initParams, but the first six sets come from stored
     * strings rather than parameter objects. For each, only the first entry of the file list is
     * converted with BCDHelper.StrToBCD, and a null or empty list skips that native call. There
     * are no try blocks here, so an exception in any step stops the remaining loads and propagates
     * to the caller.
     */
    public void initParamsNew(StartKernel request) {
        ILoadParam mLoadParam = LoadParam.getInstance();
        mKernelFun.setKernelTrans(request);
        byte[] buffer = request.build();
        LogUtil.si(getClass(), "BwKernel.InitialEntryPoint");
        BwKernel.InitialEntryPoint(buffer.length, buffer);
        LogUtil.si(getClass(), "BwKernel.InitialEntryPoint over");

        List<String> list = mLoadParam.getTerminalFileList();
        // Only element 0 of the list is used; any further entries are ignored.
        if (list != null && list.size() > 0) {
            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialTerminalInfo");
            BwKernel.InitialTerminalInfo(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialTerminalInfo over");
        }
        list = mLoadParam.getConfigFileList();
        if (list != null && list.size() > 0) {
            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialKernelConfig");
            BwKernel.InitialKernelConfig(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialKernelConfig over");
        }

        list = mLoadParam.getQuicsFileList();
        if (list != null && list.size() > 0) {

            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialQpbocParameter");
            BwKernel.InitialQpbocParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialQpbocParameter over");
        }
        list = mLoadParam.getQvsdcFileList();
        if (list != null && list.size() > 0) {

            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialQvsdcParameter");
            BwKernel.InitialQvsdcParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialQvsdcParameter over");
        }
        list = mLoadParam.getAmexFileList();
        if (list != null && list.size() > 0) {

            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialAmexParameter");
            BwKernel.InitialAmexParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialAmexParameter over");
        }
        list = mLoadParam.getMastrtFileList();
        if (list != null && list.size() > 0) {

            buffer = BCDHelper.StrToBCD(list.get(0));
            LogUtil.si(getClass(), "BwKernel.InitialMastrtParameter");
            BwKernel.InitialMastrtParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialMastrtParameter over");
        }

        // From here on the values come from parameter objects, as in initParams, and are used
        // without null checks on the returned objects.
        MirParameter mMirParameter = mLoadParam.getMirParameter();
        buffer = mMirParameter.build();
        LogUtil.si(getClass(), "BwKernel.InitialMirParameter");
        BwKernel.InitialMirParameter(buffer.length, buffer);
        LogUtil.si(getClass(), "BwKernel.InitialMirParameter over");

        DiscoverParameter discoverParameter = mLoadParam.getDiscoverParameter();
        buffer = discoverParameter.build();
        LogUtil.si(getClass(), "BwKernel.InitialDiscoverParameter");
        BwKernel.InitialDiscoverParameter(buffer.length, buffer);
        LogUtil.si(getClass(), "BwKernel.InitialDiscoverParameter over");

        DiscoverParameterNew discoverParamNew = mLoadParam.getDiscoverNewParameter();
        // The amount condition matches initParams: with no amount or no parameter object, this set
        // is not sent.
        if(discoverParamNew != null && request.getTransAmt() != null){
            buffer = discoverParamNew.build(request.getTransAmt());
            LogUtil.si(getClass(), "BwKernel.InitialDiscoverNewParameter");
            BwKernel.InitialDiscoverNewParameter(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialDiscoverNewParameter over");
        }

        RuPayParameter ruPayParameter = mLoadParam.getRuPayParameter();
        buffer = ruPayParameter.build();
        LogUtil.si(getClass(), "BwKernel.InitialRuPayParameter");
        BwKernel.InitialRuPayParameter(buffer.length,buffer);
        LogUtil.si(getClass(), "BwKernel.InitialRuPayParameter Over");

        PureParameter pureParameter = mLoadParam.getPureParameter();
        buffer = pureParameter.build();
        LogUtil.si(getClass(), "BwKernel.InitialPureParameter");
        BwKernel.InitialPureParameter(buffer.length,buffer);
        LogUtil.si(getClass(), "BwKernel.InitialPureParameter Over");

        JcbParameter jcbParameter = mLoadParam.getJcbParameter();
        buffer = jcbParameter.build();
        LogUtil.si(getClass(), "BwKernel.InitialJcbParameter");
        BwKernel.InitialJcbParameter(buffer.length, buffer);
        LogUtil.si(getClass(), "BwKernel.InitialJcbParameter over");

        AidListKernel mAidListKernel = mLoadParam.getAidLoadParam();
        LogUtil.si(getClass(), "BwKernel.InitialAidList");
        BwKernel.InitialAidList(mAidListKernel.all());
        LogUtil.si(getClass(), "BwKernel.InitialAidList over");

        CapkListKernel mCapkListKernel = mLoadParam.getCapkLoadParam();
        // As in initParams, the CAPK list, exception files and revocation data are each sent only
        // when their lists are non-empty.
        if(mCapkListKernel.all().size() != 0) {
            LogUtil.si(getClass(), "BwKernel.InitialCapkList");
            BwKernel.InitialCapkList(mCapkListKernel.all());
            LogUtil.si(getClass(), "BwKernel.InitialCapkList over");
        }

        ExceptionFileListKernel mExceptionFileKernel = mLoadParam.getExceptionFileLoadParam();
        if(mExceptionFileKernel.all().size() != 0) {
            buffer = mExceptionFileKernel.build();
            LogUtil.si(getClass(), "BwKernel.InitialExceptionFiles");
            BwKernel.InitialExceptionFiles(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialExceptionFiles over");
        }


        RevocationIPKListKernel mRevocationIPKListKernel = mLoadParam.getRevocationIPKLoadParam();
        if(mRevocationIPKListKernel.all().size() != 0) {
            buffer = mRevocationIPKListKernel.build();
            LogUtil.si(getClass(), "BwKernel.InitialIssuerPublicRevocation");
            BwKernel.InitialIssuerPublicRevocation(buffer.length, buffer);
            LogUtil.si(getClass(), "BwKernel.InitialIssuerPublicRevocation over");
        }
    }

    /**
     * Starts the kernel with the data built from the request.
     */
    private int StartKernel(StartKernel request, byte[] outData){
        // Builds the request's bytes again and passes them, with outData as the output buffer, to
        // the kernel function. KernelStart's result is not used, and the method always returns 0.
        mKernelFun.KernelStart(request.build(), outData);
        return 0;
    }
}
