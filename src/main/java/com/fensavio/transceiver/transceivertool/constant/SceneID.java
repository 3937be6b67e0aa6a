/*
 * Named scenes, each with a lowercase string id returned by getSceneID, such as "main_ui" for
 * MAIN_UI.
 */
package com.fensavio.transceiver.transceivertool.constant;

/**
 * 任务执行的场景
 */
public enum SceneID {
    START("start"),
    MAIN_UI("main_ui");

    private final String sceneID;

    SceneID(String sceneID) {
        this.sceneID = sceneID;
    }

    public String getSceneID() {
        return sceneID;
    }
}
