package com.drabevan.midmessenger.util;

import android.os.Environment;

import java.io.File;

/**
 * Avatars kept on external storage under messenger/avatars, beside messenger/stuff.
 */
public class ImageStorage {

	/**
	 * name is used as the file name as given, and getAvatar both checks and writes this same path.
	 */
	public static File getImage(String name) {
		return new File(Environment.getExternalStorageDirectory(), "/messenger/avatars/" + name);
	}

	public static boolean checkifImageExists(String name) {
		return getImage(name).exists();
	}
}
