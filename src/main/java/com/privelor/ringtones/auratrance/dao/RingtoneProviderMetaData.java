/*
 * Holds the ringtones provider's collection URI and the column names it exposes.
 */
package com.privelor.ringtones.auratrance.dao;

import android.net.Uri;

public class RingtoneProviderMetaData {
	public static final class RingtoneTableMetaData {
		public static final Uri CONTENT_URI =
				Uri.parse("content://com.privelor.ringtones.auratrance.provider.ringtone/ringtones");

		/**
		 * Column order here fixes the cursor column indexes whenever this array is passed as a
		 * projection.
		 */
		public static final String[] PROJECTION = new String[]{"_id", "raw_id", "image_id", "is_saved",
				"name", "is_favorite", "is_playing", "is_new"};
	}
}
