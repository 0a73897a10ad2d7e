package com.zenlavex.irhost.util;

import com.mirinix.irhost.R;

/**
 * A utility class.
 * 
 */
public class SceneUtil {

	/**
	 * Get the scene image ID.
	 * 
	 * @param picId
	 *            the picture ID.
	 * @param isLight
	 *            the picture is light, <b>true</b> is light, <b>false</b> is
	 *            normal.
	 * @return the scene image resource ID.
	 */
	public static int getScenePicId(int picId, boolean isLight) {
		// picId values 1 to 6 each select a scene icon. Any other value falls back to the home
		// icon.
		int scenePicId = R.drawable.icon_scene_home_normal;
		if (isLight) {
			switch (picId) {
			case 1:
				scenePicId = R.drawable.icon_scene_home_normal;
				break;
			case 2:
				scenePicId = R.drawable.icon_scene_out_normal;
				break;
			case 3:
				scenePicId = R.drawable.icon_scene_getup_normal;
				break;
			case 4:
				scenePicId = R.drawable.icon_scene_meeting_normal;
				break;
			case 5:
				scenePicId = R.drawable.icon_scene_reading_normal;
				break;
			case 6:
				scenePicId = R.drawable.icon_scene_visiting_normal;
				break;
			default:
				scenePicId = R.drawable.icon_scene_home_normal;
				break;
			}
		} else {
			switch (picId) {
			case 1:
				scenePicId =  R.drawable.icon_scene_home_normal;
				break;
			case 2:
				scenePicId =  R.drawable.icon_scene_out_normal;
				break;
			case 3:
				scenePicId =  R.drawable.icon_scene_getup_normal;
				break;
			case 4:
				scenePicId =  R.drawable.icon_scene_meeting_normal;
				break;
			case 5:
				scenePicId =  R.drawable.icon_scene_reading_normal;
				break;
			case 6:
				scenePicId =  R.drawable.icon_scene_visiting_normal;
				break;
			default:
				scenePicId =  R.drawable.icon_scene_home_normal;
				break;
			}
		}
		return scenePicId;
	}

	/**
	 * Get the scene image ID.
	 * 
	 * @param picId
	 *            the picture ID.
	 * @return the scene image resource ID.
	 */
	public static int getScenePicId(int picId) {
		// Same mapping as the two-argument version: 1 to 6 pick an icon, anything else gives home.
		int scenePicId = R.drawable.icon_scene_home_normal;
		switch (picId) {
		case 1:
			scenePicId = R.drawable.icon_scene_home_normal;
			break;
		case 2:
			scenePicId = R.drawable.icon_scene_out_normal;
			break;
		case 3:
			scenePicId = R.drawable.icon_scene_getup_normal;
			break;
		case 4:
			scenePicId = R.drawable.icon_scene_meeting_normal;
			break;
		case 5:
			scenePicId = R.drawable.icon_scene_reading_normal;
			break;
		case 6:
			scenePicId = R.drawable.icon_scene_visiting_normal;
			break;
		default:
			scenePicId = R.drawable.icon_scene_home_normal;
			break;
		}
		return scenePicId;
	}
}
