/*
 * Runs named handlers for page JavaScript: callers fill the map from getCommandMap, then
 * executeCommand finds the handler by name, copies the top-level JSON fields into a map and passes
 * the name and that map to it.
 */
package com.galratix.android.js;

import android.webkit.JavascriptInterface;

import com.galratix.android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DmmJavascriptInterface {

	private Map<String, DmmJavascriptInterfaceCommand> commandMap = new HashMap<String, DmmJavascriptInterfaceCommand>();

	/**
	 * コマンド名と実行する処理の組み合わせを、予めセットしておく。
	 * @return コマンド名と処理の対応表
	 */
	public Map<String, DmmJavascriptInterfaceCommand> getCommandMap() {
		return commandMap;
	}

	/**
	 * JavascriptInterface。
	 * htmlのJavascript側でこのメソッドが呼び出されると、引数に対応した処理を実行する。
	 * @param cmd コマンド名
	 * @param queryJson Javascript側から渡されたパラメータ
	 */
	@JavascriptInterface
	public void executeCommand(String cmd, String queryJson) {

		DmmJavascriptInterfaceCommand command = commandMap.get(cmd);
		Log.d("Command: " + cmd);
		Log.d("json: " + queryJson);
		// HashMap accepts a null key, so the cmd check stops a handler stored under null from
		// running; unknown names do nothing.
		if (cmd != null && command != null) {
			try {
				Map<String, Object> jsonMap = new HashMap<String, Object>();
				// Malformed JSON throws before the handler runs and is only printed; nested
				// objects and arrays stay JSON values, not maps.
				JSONObject json = new JSONObject(queryJson);
				for (Iterator<String> iterator = json.keys(); iterator.hasNext();) {
					String key = iterator.next();
					if (json.has(key))
						jsonMap.put(key, json.get(key));
				}
				command.execute(cmd, jsonMap);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
