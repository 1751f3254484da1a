/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing.
 */
package com.pos.sdk.emvcore;

/** One application the terminal supports (AID parameters). */
public class PosEmvAppList implements Cloneable {
	/** 0-padded. */
	public byte[] AppName = new byte[33];
	public byte[] AID = new byte[17];
	public byte AidLen;
	/** 1 = the card's AID must equal AID; else it may extend it. */
	public byte SelFlag;
	public byte TargetPer;
	public byte MaxTargetPer;
	public byte FloorLimitCheck;
	public byte RandTransSel;
	public byte VelocityCheck;
	public int FloorLimit;
	public int Threshold;
	public byte[] TACDenial = new byte[6];
	public byte[] TACOnline = new byte[6];
	public byte[] TACDefault = new byte[6];
	/** [0] = length, then the DOL. */
	public byte[] dDOL = new byte[256];
	public byte[] tDOL = new byte[256];
	public byte[] Version = new byte[3];
	public byte OnlinePinSpt;
	public byte ucECTSIFlg;
	public byte ucECTSIVal;
	public byte ucECTTLFlg;
	public int ulECTTLVal;
	public byte IfContactlessTransMoneyLimitExist;
	public int ContactlessTransMoneyLimit;
	public byte IfTermDoCvmMoneyLimitExist;
	public int TermDoCvmMoneyLimit;
	public byte IfContactlessOfflineTransMoneyLimitExist;
	public int ContactlessOfflineTransMoneyLimit;
	public int TermLeastTransLimit;
	public byte[] Capability = new byte[3];
	public byte useTC;
	public byte[] ExCapability = new byte[5];
	public byte useATC;

	public PosEmvAppList() {
	}

	/** A copy for a card's application: its full AID and its label. */
	PosEmvAppList forCard(byte[] aid, byte[] label) {
		try {
			PosEmvAppList app = (PosEmvAppList) clone();
			app.AID = java.util.Arrays.copyOf(aid, Math.max(aid.length, AID.length));
			app.AidLen = (byte) aid.length;
			app.AppName = new byte[AppName.length];
			if (label != null) {
				System.arraycopy(label, 0, app.AppName, 0, Math.min(label.length, AppName.length - 1));
			}
			return app;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
