/*
 * Copies the bundled raw database resource into the app's database directory when no copy exists
 * yet, then starts Sugar ORM on the application. initDb runs the copy first, so the ORM finds the
 * file already in place. getDB copies a named file from that same directory to the root of
 * external storage.
 */
package com.daldarix.util;

import android.annotation.SuppressLint;
import android.os.Environment;

import com.orm.SugarContext;
import com.daldarix.R;
import com.daldarix.ui.WTBApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@SuppressLint("SdCardPath")
public class DBUtil {

	private final String DB_NAME = "wtb.db";
	/**
	 * Computed when the object is built, so WTBApplication.getInstance() must already return the
	 * application by then; the trailing slash lets file names be appended directly.
	 */
	private final String DB_PATH = WTBApplication.getInstance().getDatabasePath(DB_NAME).getParent() + "/";

	/*
	 * 移动数据库文件到手机上，实现数据库本地化，即离线数据库使用。
	 */
	public void initDb(){
		// The copy has to finish before SugarContext.init; reversing these would start the ORM
		// before wtb.db exists.
		moveDB();
		SugarContext.init(WTBApplication.getInstance());
	}

	/*
	 * 数据库文件不存在时,从raw资源拷贝到手机的数据库目录
	 */
	private void moveDB() {
		String DB_FILE = DB_PATH + DB_NAME;

		File dir = new File(DB_PATH);
		// mkdir creates only the last directory level and its result is not checked; a failure
		// shows up later when the output stream is opened.
		if (!dir.exists()) {
			dir.mkdir();
		}

		File file = new File(DB_FILE);
		// An existing file is never overwritten, so a changed raw resource reaches only installs
		// that have no wtb.db yet.
		if (!file.exists()) {
			InputStream is = WTBApplication.getInstance().getResources().openRawResource(R.raw.wtb);
			FileOutputStream fos = null;
			byte[] buffer = new byte[1024];

			try {
				fos = new FileOutputStream(DB_FILE);
				int count = 0;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				// 拷贝中断, 删掉不完整的库, 下次启动重新拷贝
				file.delete();
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	/*
	 * 拷贝数据库到外部存储根目录
	 */
	public void getDB(String dbName){
		// For example, getDB("wtb.db") writes the external storage root plus "/wtb.db". If the
		// source is missing, the FileNotFoundException is caught by the IOException handler and
		// nothing is written.
		File inputFile = new File(DB_PATH + dbName);  
		FileInputStream fis = null;
		FileOutputStream fos = null;
		try {
			fis = new FileInputStream(inputFile);
			fos = new FileOutputStream(new File
					(Environment.getExternalStorageDirectory().getPath()
							+ "/" + dbName));  
			byte[] buffer = new byte[1024];
			int len;
			while((len=fis.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				// Flushing after each 1024-byte chunk pushes every block to the file as it is
				// copied.
				fos.flush();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}  
			}  
			if (fos != null) {  
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
