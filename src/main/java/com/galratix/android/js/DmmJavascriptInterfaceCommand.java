/*
 * Handles one named command, with its parameter map, sent from page JavaScript.
 */
package com.galratix.android.js;

import java.util.Map;

/**
 * ページのJavascriptから呼び出されるコマンドの処理。
 */
public interface DmmJavascriptInterfaceCommand {

	void execute(String command, Map<String, Object> params);
}
