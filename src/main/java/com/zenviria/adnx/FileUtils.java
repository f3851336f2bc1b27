/*
 * Deletes a path recursively, children before parent, because File.delete fails on a non-empty
 * directory.
 */
package com.zenviria.adnx;

import java.io.File;

public class FileUtils {
	//删除文件夹及其中的一切。
	public static void deleteDir(String path) {
		File dir = new File(path);
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child.getPath());
			}
		}
		dir.delete();
	}
}
