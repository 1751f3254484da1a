package com.tormerix.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileOperate {

	/** Moves every entry of folder src into folder dst, then removes src. */
	public static void MoveFolder(String src, String dst) throws IOException {
		File from = new File(src);
		// listFiles gives null when src is not a directory or cannot be read.
		File[] entries = from.listFiles();
		if (entries == null)
			throw new IOException("Cannot list " + src);
		for (File f : entries) {
			// renameTo reports failure by returning false. A failure stops the loop, so entries
			// already moved stay in dst.
			if (!f.renameTo(new File(dst, f.getName())))
				throw new IOException("Cannot move " + f + " to " + dst);
		}
		// Only an emptied folder can be deleted; the result is not checked.
		from.delete();
	}

	/** Copies the asset assetName to dstDir + dstName, creating dstDir. */
	public static void copyFileToSD(Context context, String assetName, String dstDir, String dstName) throws IOException {
		new File(dstDir).mkdirs();
		try (InputStream in = context.getAssets().open(assetName);
				OutputStream out = new FileOutputStream(dstDir + dstName)) {
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) > 0)
				out.write(buf, 0, n);
		}
	}
}
