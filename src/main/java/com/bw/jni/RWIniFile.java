/*
 * Reads, writes and manages plain text files of lines. An instance holds one output stream:
 * WriteFileInit opens it, the addElement overloads write records to it, and WriteFileEnd flushes,
 * syncs and closes it. The static helpers take a path on each call and share no state: an
 * existence check, reading all lines, appending a line, emptying a file and creating one. Errors
 * are mostly printed and turned into -1, false or null rather than thrown.
 */
package com.bw.jni;

import com.tormerix.log.LogUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public  class RWIniFile {

	/**
	 * Null until WriteFileInit succeeds, and set back to null by WriteFileEnd; while it is null,
	 * addElement writes nothing.
	 */
	private FileOutputStream file = null;

	private static String TAG = "";

	public static boolean FileIsExit(String fileName) {

        File f=new File(fileName);
		if (f.exists()){
			return true;
		}else{
            return false;
        }


	}

    /**
     * With isAppend false an existing file is truncated. Returns 0 on success and -1 if the stream
     * cannot be opened.
     */
    public int WriteFileInit(String fileName, boolean isAppend) {
        LogUtil.si(this.getClass(), "");
        try {
            File f = new File(fileName);
            file = new FileOutputStream(f, isAppend);
            LogUtil.si(this.getClass(), file + "");
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

	public int addElement(String content) {
		// Records end with "\r" only, not "\r\n", and are encoded with the platform default
		// charset. Returns 0 even when the write fails or no stream is open.
		String wrdata = content + "\r";
		try {
			if (file != null) {
				file.write(wrdata.getBytes());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public int addElement(String tag, String value) {
		// Tag and value are joined with nothing between them, so "a" and "b" give "ab\r".
		String wrdata = tag + "" + value + "\r";
		try {
			if (file != null) {
				file.write(wrdata.getBytes());
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

		return 0;
	}

    public void WriteFileEnd() {
        try {

            if (file != null) {
                file.flush();
                // Forces the bytes onto the storage device before closing.
                file.getFD().sync();
                file.close();
                file = null;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

	// Returns null when the file does not exist.
	private ArrayList<String> ReadIniFile(String fileName) {
		BufferedReader reader = null;
		File file = null;
		String tempLine = null;
		ArrayList<String> _listStr = new ArrayList<String>();
		try {
			file = new File(fileName);
			if (file != null) {
				reader = new BufferedReader(new FileReader(file));
			}
			// readLine splits on "\r", "\n" or "\r\n", so records written by addElement come back
			// one per line.
			while ((tempLine = reader.readLine()) != null) {
				_listStr.add(tempLine);
			}
			reader.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			// On other read errors, the lines read so far are returned instead of null.
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return _listStr;
	}
	
	public static  List<String> getFileData(String fileName){
		RWIniFile _rwIniFile = new RWIniFile();
		ArrayList<String> _listStr = _rwIniFile.ReadIniFile(fileName);
		if (_listStr == null) {
			return null;
		} else {
			return _listStr;
		}
	}

	public static int AddItemToFile(String content, String fileName) {
        FileWriter fileWriter = null;
        try {
			// Appends, and creates the file if it is absent. Returns -1 only if the file cannot be
			// opened; a failed write still returns 0.
			fileWriter = new FileWriter(fileName, true);
			String tempLine = content + "\r\n";
			fileWriter.write(tempLine);
            return 0;
		} catch (FileNotFoundException e){
			return -1;
		}catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return 0;
	}
	
	public static void clearInfoForFile(String fileName) {
		File file =new File(fileName);
		try {
			if(!file.exists()) {
				file.createNewFile();
			}
			// Opening without append truncates the file to zero length.
			FileWriter fileWriter =new FileWriter(file);
			fileWriter.write("");
			fileWriter.flush();
			fileWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true only when a new file was created. Parent directories are made first when
	 * missing.
	 */
	public static boolean createFile(String destFileName) {
		File file = new File(destFileName);
		if(file.exists()) {
			System.out.println(""+destFileName+"");
			return false;
		}
		if (destFileName.endsWith(File.separator)) {
			System.out.println(""+destFileName+"");
			return false;
		}
		if(file.getParentFile() != null && !file.getParentFile().exists()) {
			System.out.println("");
			if(!file.getParentFile().mkdirs()) {
				System.out.println("");
				return false;
			}
		}
		try {
			if (file.createNewFile()) {
				System.out.println(""+destFileName+"");
				return true;
			} else {
				System.out.println(""+destFileName+"");
				return false;
			}
		} catch (IOException e) {
			e.printStackTrace();
			System.out.println(""+destFileName+""+e.getMessage());
			return false;
		}
	}


	public void FileClose()
	{
		try {
			// Unlike WriteFileEnd, this leaves the field set and does no flush or sync.
			if (file != null)
				file.close();

		} catch (IOException e) {
			e.printStackTrace();
		}


	}

}
