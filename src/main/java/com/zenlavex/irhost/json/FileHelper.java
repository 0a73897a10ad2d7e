package com.zenlavex.irhost.json;

import android.content.Context;

import com.zenlavex.irhost.infrared.InfraredHelper;

import java.io.File;

/**
 * Files the app downloads.
 */
public class FileHelper {

	/** Deletes every downloaded IR code file (the files in InfraredHelper's directory). */
	public static void deleteAllInfraredFild(Context context) {
		File[] files = new File(new InfraredHelper().getDir(context)).listFiles();
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
