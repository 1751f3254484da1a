/*
 * Holds the flags that describe a single kernel command: its type, detection and restart switches,
 * second-tap and exit markers, and the kernel type. Detection and transaction restart default to
 * on, and every other flag starts false, zero or null.
 */
package com.bw.jni;

import com.bw.jni.entity.KernelType;

public class KernelCommand {
	private int CommandType;
	private boolean DetectRun = true;
	private boolean RestartTransact = true;
	private int DetectMold;
	private	boolean SecondTAP = false;
	private boolean OnClickExit = false;
	private KernelType mKernelType;
	public int getCommandType() {
		return CommandType;
	}
	public void setCommandType(int commandType) {
		CommandType = commandType;
	}
	public void setDetectRun(boolean isDetectRun) {
		this.DetectRun = isDetectRun;
	}
	/**
	 * A command type of 0 means no command is pending; any other value counts as one.
	 */
	public boolean isCommand() {
		if(CommandType!=0) {
			return true;
		}
		return false;
	}
	public boolean isDetectRun() {
		return DetectRun;
	}
	public boolean isRestartTransact() {
		return RestartTransact;
	}
	public void setRestartTransact(boolean restartTransact) {
		this.RestartTransact = restartTransact;
	}
	public int getDetectMold() {
		return DetectMold;
	}
	public void setDetectMold(int detectMold) {
		this.DetectMold = detectMold;
	}
	
	public boolean isSecondTAP() {
		return SecondTAP;
	}
	public void setSecondTAP(boolean secondTAP) {
		this.SecondTAP = secondTAP;
	}
	public boolean isOnClickExit() {
		return OnClickExit;
	}
	public void setOnClickExit(boolean onClickExit) {
		this.OnClickExit = onClickExit;
	}
	public KernelType getKernelType() {
		return mKernelType;
	}
	public void setKernelType(KernelType mKernelType) {
		this.mKernelType = mKernelType;
	}
	
	/**
	 * Declared after the accessors but initialized with the other fields, so it also starts false.
	 */
	private boolean KernelRestart = false;
	
	public boolean isKernelRestart() {
		return KernelRestart;
	}
	public void setKernelRestart(boolean kernelRestart) {
		KernelRestart = kernelRestart;
	}
	
	
}
