/*
 * Stand-in for the terminal's own device SDK (EMV core), not the real thing.
 */
package com.pos.sdk.emvcore;

/** Terminal parameters of the EMV core. */
public class PosEmvParam implements Cloneable {
	public byte[] Capability = new byte[3];
	public byte[] ExCapability = new byte[5];
	public byte[] TermId = new byte[8];
	public byte[] MerchId = new byte[15];
	public byte[] CountryCode = new byte[2];
	public byte[] MerchCateCode = new byte[2];
	/** GB2312, 0-terminated. */
	public byte[] MerchName = new byte[128];
	public byte[] TransCurrCode = new byte[2];
	public byte TerminalType;
	public byte TransCurrExp;
	public byte ReferCurrExp;
	public int ReferCurrCon;

	public PosEmvParam() {
	}

	PosEmvParam copy() {
		try {
			PosEmvParam p = (PosEmvParam) clone();
			p.Capability = Capability.clone();
			p.ExCapability = ExCapability.clone();
			p.TermId = TermId.clone();
			p.MerchId = MerchId.clone();
			p.CountryCode = CountryCode.clone();
			p.MerchCateCode = MerchCateCode.clone();
			p.MerchName = MerchName.clone();
			p.TransCurrCode = TransCurrCode.clone();
			return p;
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
