package com.zenlavex.irhost.infrared;

import android.content.Context;

import java.io.File;

/**
 * Where downloaded IR code files are kept: one file per code set, named as on the server.
 */
public class InfraredHelper {

	/** File name of a code file URL: its last path segment, e.g. "AC_123.db" */
	public static String parseFileName(String url) {
		return url.substring(url.lastIndexOf('/') + 1);
	}

	/** Creates the download directory if it is missing. */
	public void initDir(Context context) {
		new File(getDir(context)).mkdirs();
	}

	public String getDir(Context context) {
		return context.getFilesDir().getAbsolutePath() + "/infrared";
	}

	public String getPath(Context context, String url) {
		return getDir(context) + "/" + parseFileName(url);
	}
}
