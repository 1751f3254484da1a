/*
 * Delivers transaction events to one registered OnPBOCListener, chosen by an integer type code.
 * Callers take the shared instance, register the listener with initCallBack, then call
 * notifyResult to dispatch on a new thread or notifyResultSynchronized to dispatch on the calling
 * thread. Both paths log the type and drop the event when no listener is set or the code is
 * outside 0 to 25. They then cast up to two untyped arguments to what the chosen listener method
 * takes. The error, card-finding and transaction-result events also call AppUtil.TransEnd first.
 */
package com.tormerix.pboc;

import android.content.Intent;
import android.support.annotation.NonNull;

import com.tormerix.aidl.OnPBOCListener;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.AppUtil;

import java.util.List;

public class PbocCallbackHandler
{
	/* callback type */
	public static final int onError 					        = 0;
	public static final int onFindingCard 				        = 1;
	public static final int onStartPBOC 				        = 2;
	public static final int onSelectApplication			        = 3;
	public static final int onConfirmCertInfo			        = 4;
	public static final int onConfirmCardInfo			        = 5;
	public static final int onRequestInputPIN 			        = 6;
	public static final int onAARequestOnlineProcess		    = 7;
	public static final int onTransactionResult 		        = 8;
	public static final int onRequestAmount				        = 9;
	public static final int onReadECBalance				        = 10;
	public static final int onReadCardOfflineRecord		        = 11;
	public static final int onRequestSinature 			        = 12;
	public static final int onContactlessCardType 		        = 13;
	public static final int onFindSelectAid				        = 14;
    public static final int onRuPayContactlessTapCard	        = 15;
    public static final int onContactBeforeGPO                  = 16;
    public static final int onContactBeforeReadRecord           = 17;
    public static final int onContactBeforeGAC1                 = 18;
    public static final int onContactBeforeGAC2                 = 19;
    public static final int onContactlessBeforeGPO              = 20;
    public static final int onContactlessBeforeGAC              = 21;
    public static final int onContactAfterReadRecord            = 22;
    public static final int onContactlessAfterReadRecord        = 23;
    public static final int onContactlessTapCard                = 24;
    public static final int onContactlessDisplayMsg             = 25;

	/**
	 * Created on the first getInstence call and returned to every later caller.
	 */
	private static PbocCallbackHandler instence = null;
	/**
	 * The single listener every event goes to; it stays null until initCallBack runs, and until
	 * then each notify call only logs an error.
	 */
	private OnPBOCListener pboc_callback = null;

	/**
	 * Lazily builds the shared instance, so all callers register and notify through the same
	 * listener field.
	 */
	public static PbocCallbackHandler getInstence(){
		if (instence == null)
			instence = new PbocCallbackHandler();
		return instence;
	}

	/**
	 * Replaces any listener set before; later notifications go only to this one.
	 */
	public void initCallBack(@NonNull OnPBOCListener callback)
	{
		this.pboc_callback = callback;
	}


	/**
	 * Passes null for both arguments, so use it only for types whose case reads no argument, such
	 * as onStartPBOC or onRequestAmount.
	 */
	public void notifyResult(final int type)
	{
		notifyResult(type,null,null);
	}

	/**
	 * Second argument is null; fits types whose case reads only object1, such as onError or
	 * onFindSelectAid.
	 */
	public void notifyResult(final int type,final Object object1)
	{
		notifyResult(type,object1,null);
	}

	public void notifyResultSynchronized(final int type)
	{
		notifyResultSynchronized(type,null,null);
	}

	public void notifyResultSynchronized(final int type,final Object object1)
	{
		notifyResultSynchronized(type,object1,null);
	}

	/**
	 * The argument types must match the chosen case, for example onRequestInputPIN expects a
	 * Boolean then an Integer, and onSelectApplication expects a List.
	 */
	public void notifyResult(final int type,final Object object1,final Object object2)
	{
		LogUtil.si(getClass(),"notifyResult:type = " + type);
		if (pboc_callback == null)
		{
			LogUtil.se(getClass(), new Exception("notifyResult 回调监听为空，报错"));
			LogUtil.se(getClass(), new Exception("notifyResult callback listener is null，can error"));
			return;
		}

		// Example: type 26 or -1 is logged as a type error and nothing reaches the listener.
		if ((type > 25) || (type < 0))
		{
			LogUtil.se(getClass(), new Exception("notifyResult the type error，can error"));
			return;
		}
		// Each call starts its own thread and returns at once, so events sent one after another
		// may reach the listener in any order.
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// An exception from a cast or from the listener is caught inside the thread and
				// not passed back to the caller.
				try
				{
					switch (type)
					{
						// For this code, as for onFindingCard and onTransactionResult,
						// AppUtil.TransEnd runs before the listener is told.
						case onError:
							AppUtil.TransEnd();
							pboc_callback.onError((Intent)object1);
							break;
						case onFindingCard:
							AppUtil.TransEnd();
							// Expects an Integer in object1 and an Intent in object2.
							pboc_callback.onFindingCard((Integer)object1,(Intent)object2);
							break;
						case onStartPBOC:
							pboc_callback.onStartPBOC();
							break;
						case onSelectApplication:
							pboc_callback.onSelectApplication((List)object1);
							break;
						case onConfirmCertInfo:
							pboc_callback.onConfirmCertInfo((String)object1,(String)object2);
							break;
						case onConfirmCardInfo:
							pboc_callback.onConfirmCardInfo((Intent)object1);
							break;
						case onRequestInputPIN:
							pboc_callback.onRequestInputPIN((Boolean)object1,(Integer)object2);
							break;
						case onAARequestOnlineProcess:
							pboc_callback.onAARequestOnlineProcess((Intent)object1);
							break;
						case onTransactionResult:
							AppUtil.TransEnd();
							pboc_callback.onTransactionResult((Integer)object1,(Intent)object2);
							break;
						case onRequestAmount:
							pboc_callback.onRequestAmount();
							break;
						case onReadECBalance:
							pboc_callback.onReadECBalance((Intent)object1);
							break;
						case onReadCardOfflineRecord:
							pboc_callback.onReadCardOfflineRecord((Intent)object1);
							break;
						case onRequestSinature:
							pboc_callback.onRequestSinature();
							break;
						case onContactlessCardType:
							pboc_callback.onContactlessCardType((Integer)object1);
							break;
						case onFindSelectAid:
							pboc_callback.onFindSelectAid((String)object1);
							break;
                        // Code 15 maps to the listener's onRupayContactlessSecondTapCard method.
                        case onRuPayContactlessTapCard:
                            pboc_callback.onRupayContactlessSecondTapCard();
                            break;
                        case onContactBeforeGPO:
                            pboc_callback.onContactBeforeGPO();
                            break;
                        case onContactBeforeReadRecord:
                            pboc_callback.onContactBeforeReadRecord();
                            break;
                        case onContactBeforeGAC1:
                            pboc_callback.onContactBeforeGAC1();
                            break;
                        case onContactBeforeGAC2:
                            pboc_callback.onContactBeforeGAC2();
                            break;
                        case onContactlessBeforeGPO:
                            pboc_callback.onContactlessBeforeGPO((Intent)object1);
                            break;
                        case onContactlessBeforeGAC:
                            pboc_callback.onContactlessBeforeGAC((Intent)object1);
                            break;
                        case onContactAfterReadRecord:
                            pboc_callback.onContactAfterReadRecord();
                            break;
                        case onContactlessAfterReadRecord:
                            pboc_callback.onContactlessAfterReadRecord((Intent)object1);
                            break;
                        // Code 24 maps to the listener's onContactlessSecondTapCard method.
                        case onContactlessTapCard:
                            pboc_callback.onContactlessSecondTapCard();
                            break;
                        case onContactlessDisplayMsg:
                            pboc_callback.onContactlessDisplayMsg((Intent)object1);
                            break;
					}
				}
				catch (Exception e)
				{}
			}
		}).start();
	}

	/**
	 * Same checks and casts as notifyResult, but the listener runs on the caller's thread, so this
	 * returns only after the listener method finishes.
	 */
	public void notifyResultSynchronized(final int type, final Object object1, final Object object2)
	{
		LogUtil.si(getClass(),"notifyResult:type = " + type);
		if (pboc_callback == null)
		{
			LogUtil.se(getClass(), new Exception("notifyResult 回调监听为空，报错"));
			LogUtil.se(getClass(), new Exception("notifyResult callback listener is null，can error"));
			return;
		}

		// Codes outside 0 to 25 are logged and dropped, as in the threaded path.
		if ((type > 25) || (type < 0))
		{
			LogUtil.se(getClass(), new Exception("notifyResult the type error，can error"));
			return;
		}

		// Cast or listener exceptions are caught here and not rethrown, so the caller cannot tell
		// whether delivery happened.
		try
		{
			// This switch handles fewer codes than the threaded one: codes 15 to 21 and 24 pass
			// the range check but match no case, so no listener method is called for them.
			switch (type)
			{
				case onError:
					AppUtil.TransEnd();
					pboc_callback.onError((Intent)object1);
					break;
				case onFindingCard:
					AppUtil.TransEnd();
					pboc_callback.onFindingCard((Integer)object1,(Intent)object2);
					break;
				case onStartPBOC:
					pboc_callback.onStartPBOC();
					break;
				case onSelectApplication:
					pboc_callback.onSelectApplication((List)object1);
					break;
				case onConfirmCertInfo:
					pboc_callback.onConfirmCertInfo((String)object1,(String)object2);
					break;
				case onConfirmCardInfo:
					pboc_callback.onConfirmCardInfo((Intent)object1);
					break;
				case onRequestInputPIN:
					pboc_callback.onRequestInputPIN((Boolean)object1,(Integer)object2);
					break;
				case onAARequestOnlineProcess:
					pboc_callback.onAARequestOnlineProcess((Intent)object1);
					break;
				case onTransactionResult:
					AppUtil.TransEnd();
					pboc_callback.onTransactionResult((Integer)object1,(Intent)object2);
					break;
				case onRequestAmount:
					pboc_callback.onRequestAmount();
					break;
				case onReadECBalance:
					pboc_callback.onReadECBalance((Intent)object1);
					break;
				case onReadCardOfflineRecord:
					pboc_callback.onReadCardOfflineRecord((Intent)object1);
					break;
				case onRequestSinature:
					pboc_callback.onRequestSinature();
					break;
				case onContactlessCardType:
					pboc_callback.onContactlessCardType((Integer)object1);
					break;
				case onFindSelectAid:
					pboc_callback.onFindSelectAid((String)object1);
					break;
				// Codes 22, 23 and 25 are the only ones above 14 that this path delivers.
				case onContactAfterReadRecord:
					pboc_callback.onContactAfterReadRecord();
					break;
				case onContactlessAfterReadRecord:
					pboc_callback.onContactlessAfterReadRecord((Intent)object1);
					break;
				case onContactlessDisplayMsg:
					pboc_callback.onContactlessDisplayMsg((Intent)object1);
					break;
			}
		}
		catch (Exception e)
		{}
	}

}
