/*
 * Plain holder for one scene: an index, a name and a picture id. It has only getters and setters,
 * with no checks.
 */
package com.zenlavex.irhost.bo;

/**
 * A scene: one row of the scene table.
 */
public class Scene {

	private int sceneIndex;
	private String sceneName;
	private int picId;

	public int getSceneIndex() {
		return sceneIndex;
	}

	public void setSceneIndex(int sceneIndex) {
		this.sceneIndex = sceneIndex;
	}

	public String getSceneName() {
		return sceneName;
	}

	public void setSceneName(String sceneName) {
		this.sceneName = sceneName;
	}

	public int getPicId() {
		return picId;
	}

	public void setPicId(int picId) {
		this.picId = picId;
	}
}
