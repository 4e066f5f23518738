/*
 * Walks a directory tree and collects matching files as FileBean records, each marked as a draft
 * and typed as photo, video or audio by its extension. getFileList recurses through directories
 * and appends one new bean per suffix match to the caller's list.
 */
package com.belbevik.paike.utils;

import android.content.Context;

import com.belbevik.paike.bean.FileBean;
import com.belbevik.paike.data.Const;
import com.belbevik.paike.data.Globle;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ScanFiles {
	public static String ROOT = "belbeVikPaiKe";
	/**
	 * Holds the bean most recently built by getFileList; each match replaces it.
	 */
	FileBean mFileBean = new FileBean();
	Calendar cal = Calendar.getInstance();
	Context mContext = null;
	ImageUtil mImageUtil = null;
	
	public ScanFiles(Context context){
		mContext = context;
		mImageUtil = new ImageUtil(mContext);
	}
	
	/**
	 * Recursively appends to file_list every file under file whose absolute path ends with one of
	 * the suffixes in type, given singly or separated by "|", as in ".jpg|.mp4".
	 */
	public void getFileList(File file, ArrayList<FileBean> file_list, String type) {
		String[] suffixes;
		// Splitting ".jpg|.mp4" gives [".jpg", ".mp4"]; a type without "|" is used whole.
		if (type.contains("|"))
			suffixes = type.split("\\|");
		else
			suffixes = new String[] { type };

		if (file.isDirectory()) {
			// directories whose name contains a dot are skipped
			if (!file.getName().contains(".")) {
				File[] files = file.listFiles();
				if (files != null) {
					for (int i = 0; i < files.length; i++) {
						getFileList(files[i], file_list, type);
					}
				}
			}
		} else if (file.isFile()) {
			// A file that matches several listed suffixes, such as one repeated in type, is added
			// once per match.
			for (int i = 0; i < suffixes.length; i++) {
				if (file.getAbsolutePath().endsWith(suffixes[i])) {
					String filePath = file.getAbsolutePath();
					if (filePath != null) {
						mFileBean = new FileBean();
						mFileBean.setmFileName(file.getName());
						mFileBean.setmFilePath(filePath);
						mFileBean.setmCreateTime(file.lastModified());
						// The type is read from the text after the last dot and compared ignoring
						// case, so "a.JPG" found via ".JPG" is a photo; any other extension leaves
						// the type unset.
						int index = filePath.lastIndexOf(".");
						String filetype = filePath.substring(index, filePath.length());
						String thumb_path = "";
						if(".jpg".equalsIgnoreCase(filetype)){
							mFileBean.setmType(Globle.MATERIAL_TYPE_PHOTO);	
						}
						else if(".mp4".equalsIgnoreCase(filetype)){
							mFileBean.setmType(Globle.MATERIAL_TYPE_VIDEO);
						}
						else if(".amr".equalsIgnoreCase(filetype)){
							mFileBean.setmType(Globle.MATERIAL_TYPE_AUDIO);
						}
						// thumb_path is always the empty string at this point.
						mFileBean.setmThumbPath(thumb_path);
						mFileBean.setmFileState(Const.FILE_STATUS_DRAFT);
						file_list.add(mFileBean);
					}
				}
			}
		}
	}
}
