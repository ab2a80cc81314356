/*
 * Lists numeric video format keys in defaultOrder and gives each one a label of container and
 * quality in keyToName.
 */
package YOUTUBE;

import java.util.HashMap;

public class VideoFormats {
	/**
	 * All 13 keys here have a label in keyToName; 5 and 6 share the same label.
	 */
	public static final Integer[] defaultOrder = new Integer[]{37,22,18,35,34,6,5,17,13,43,44,45,46};

	public final static HashMap<Integer,String> keyToName;

	static {
		keyToName = new HashMap<Integer,String>(defaultOrder.length);
		keyToName.put(37, "mp4 - Full HD ( 1080p )");
		keyToName.put(22, "mp4 - HD ( 720p )");
		keyToName.put(18, "mp4 - SD ( 270p )");
		keyToName.put(35, "flv - High ( 360p )");
		keyToName.put(34, "flv - Low ( 270p )");
		keyToName.put(6, "flv - Low ( 180p )");
		keyToName.put(5, "flv - Low ( 180p )");
		keyToName.put(17, "3gp - Mobile ( 114p )");
		keyToName.put(13, "3gp - Mobile ( -114p )");
		keyToName.put(43, "webm - Low ( 270p )");
		keyToName.put(44, "webm - High ( 360p )");
		keyToName.put(45, "webm - HD ( 720p )");
		keyToName.put(46, "webm - Full HD ( 1080p )");
	}
}
