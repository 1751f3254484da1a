/*
 * Declares how EMV kernel parameters are stored and read back. Each payment scheme gets a save/get
 * pair, and the AID, CAPK, exception-file and revocation-key lists each get a get/delete/save set.
 * Kernel config and terminal info each get a save/get pair, and every kind also has a getter that
 * returns a list of strings. The file-path constants are fixed at the moment the interface is
 * initialized. Each is the application path plus "/EmvParam/" plus a `.dat` name, so
 * implementations and callers share one location per kind of parameter.
 */
package com.bw.jni;

import com.tormerix.define.Property;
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
import com.bw.jni.entity.TerminalInfoKernel;

import java.util.List;

public interface ILoadParam{
	/**
	 * Evaluated once, when the interface is first initialized, and every path constant below is
	 * concatenated from it. If `Property` later reports a different application path, these
	 * strings keep the old value for the life of the class loader.
	 */
	public static final String appPath = Property.getInstance().getAppPath();
	String AID_FILE_PATH_NAME = appPath+"/EmvParam/aid.dat";
	String CAPK_FILE_PATH_NAME = appPath+"/EmvParam/capk.dat";
	String PKI_REVO_FILE_PATH_NAME = appPath+"/EmvParam/rki.dat";
	String EXP_FILE_FILE_PATH_NAME = appPath+"/EmvParam/exp.dat";
	String TERMINAL_INFO_FILE_PATH_NAME = appPath+"/EmvParam/terminal.dat";
	String CONFIG_FILE_PATH_NAME = appPath+"/EmvParam/config.dat";
	
	String QVSDC_FILE_PATH_NAME = appPath+"/EmvParam/qvsdc.dat";
	String QUICS_FILE_PATH_NAME = appPath+"/EmvParam/quics.dat";
	String AMEX_FILE_PATH_NAME = appPath+"/EmvParam/amex.dat";
	String MASTRT_FILE_PATH_NAME = appPath+"/EmvParam/mastrt.dat";
	String DISCOVER_FILE_PATH_NAME = appPath+"/EmvParam/discover.dat";
	String MIR_FILE_PATH_NAME = appPath+"/EmvParam/mir.dat";
	String RUPAY_FILE_PATH_NAME = appPath+"/EmvParam/rupay.dat";
	String PURE_FILE_PATH_NAME = appPath+"/EmvParam/pure.dat";
	String JCB_FILE_PATH_NAME = appPath+"/EmvParam/jcb.dat";

	/**
	 * The second Discover layout, `DiscoverParameterNew`, has its own file, so the two Discover
	 * formats are kept apart and do not overwrite each other.
	 */
	String DISCOVER_FILE_PATH_NAME_NEW = appPath+"/EmvParam/discover2.dat";

	/**
	 * 存储内核qVSDC结构体参数
	 * @param qvsdcParam
	 */
	int SaveQvsdcParam(QvsdcParameter qvsdcParam);
	/**
	 * Read counterpart of `SaveQvsdcParam`; every scheme below follows the same save-then-get
	 * pairing with its own parameter type.
	 */
	QvsdcParameter getQvsdcParameter();
	
	/**
	 * 存储内核qUICS结构体参数
	 * @param quicsParam
	 */
	int SaveQuicsParam(QuicsParameter quicsParam);
	QuicsParameter getQuicsParameter();
	
	/**
	 * 存储内核AMEX结构体参数
	 * @param amexParam
	 */
	int SaveAmexParam(AmexParameter amexParam);
	AmexParameter getAmexParameter();
	
	/**
	 * 存储内核MASTRT结构体参数
	 * @param mastrtParam
	 */
	int SaveMastrtParam(MastrtParameter mastrtParam);
	MastrtParameter getMastrtParameter();
	
	/**
	 * 存储内核DISCOVER结构体参数
	 * @param discoverParam
	 */
	int SaveDiscoverParam(DiscoverParameter discoverParam);
	DiscoverParameter getDiscoverParameter();

	/**
	 * 存储内核DISCOVER结构体参数
	 * @param discoverParamNew
	 */
	int SaveDiscoverNewParam(DiscoverParameterNew discoverParamNew);
	/**
	 * Reads the `DiscoverParameterNew` layout, which is separate from `getDiscoverParameter`, so
	 * callers must choose the getter that matches the format that was saved.
	 */
	DiscoverParameterNew getDiscoverNewParameter();

	/**
	 * 存储内核MIR结构体参数
	 * @param mirParam
	 */
	int SaveMirParam(MirParameter mirParam);
	MirParameter getMirParameter();

	/**
	 * 存储内核RUPAY结构体参数
	 * @param ruPayParam
	 */
	int SaveRuPayParam(RuPayParameter ruPayParam);
	RuPayParameter getRuPayParameter();

	/**
	 * 存储内核PURE结构体参数
	 * @param pureParam
	 */
	int SavePureParam(PureParameter pureParam);
	PureParameter getPureParameter();

	/**
	 * 存储内核JCB结构体参数
	 * @param jcbParam
	 */
	int SaveJcbParam(JcbParameter jcbParam);
	JcbParameter getJcbParameter();

	
	/**
	 * 取内核AID参数
	 */
	AidListKernel getAidLoadParam();
	/**
	 * Delete and save are declared apart from the getter, so replacing the AID list can be done as
	 * delete followed by save. The CAPK, exception-file and revocation sets below have the same
	 * shape.
	 */
	int DeleteAidLoadParam();
	int SaveAidLoadParam(AidListKernel aidList);

	/***
	 * 取内核CAPK参数
	 */
	CapkListKernel getCapkLoadParam();
	int DeleteCapkLoadParam();
	int SaveCapkLoadParam(CapkListKernel capkList);

	/**
	 * 取内核exception参数
	 */
	ExceptionFileListKernel getExceptionFileLoadParam();
	int DeleteExceptionFileParam();
	int SaveExceptionFileLoadParam(ExceptionFileListKernel exceptionFileList);

	/**
	 * 取内核RevocationIPK参数
	 */
	RevocationIPKListKernel getRevocationIPKLoadParam();
	int DeleteRevocationIPKLoadParam();
	int SaveRevocationIPKLoadParam(RevocationIPKListKernel revocationIPKList);

	/**
	 * 存储Kernel参数
	 * @param configKernel
	 */
	int SaveConfigKernel(ConfigKernel configKernel);
	
	/**
	 * 取Kernel参数
	 */
	ConfigKernel getConfigKernel();

	/**
	 * 存储内核终端参数信息
	 * @param terminalInfo
	 */
	int SaveTerminalInfo(TerminalInfoKernel terminalInfo);

	/**
	 * 取内核终端参数信息
	 */
	TerminalInfoKernel getTerminalInfo();

	//获取文件列表
	List<String> getTerminalFileList();				//终端信息文件列表
	/**
	 * Each of these getters returns a list of strings for one kind of parameter; the interface
	 * itself does not say how that list is built.
	 */
	List<String> getConfigFileList();		// config文件列表
	List<String> getAidFileList();			// aid文件列表
	List<String> getCapkFileList();			// capk文件列表
	List<String> getPkiRevoFileList();		// 撤销列表文件列表
	List<String> getExpFileList();			// 例外文件列表
	List<String> getAmexFileList();			//获取内核AMEX结构体参数列表
	List<String> getQuicsFileList();		//获取内核qUICS结构体参数列表
	List<String> getQvsdcFileList();		//获取内核qVSDC结构体参数列表
	List<String> getMastrtFileList();		//内核MASTRT结构体参数列表
	List<String> getDiscoverFileList();		//内核DISCOVER结构体参数列表
	List<String> getMirFileList();			//内核MIR结构体参数列表
	List<String> getRuPayFileList();		//内核RUPAY结构体参数列表
	List<String> getPureFileList();		    //内核PURE结构体参数列表
	List<String> getJcbFileList();		    //内核JCB结构体参数列表
	/**
	 * Belongs to the `DiscoverParameterNew` format, not to the one covered by
	 * `getDiscoverFileList`, even though both trailing comments read the same.
	 */
	List<String> getDiscoverNewFileList();	//内核DISCOVER结构体参数列表


}
