/*
 * Base class for request validation and response parsing used by ApiTask: subclasses register
 * required parameter names in their constructors, ApiTask calls dataCheck on the outgoing
 * parameters before connecting, and it calls parseJson only after a successful request. The static
 * JWT helpers split a token on dots and Base64-decode one piece each.
 */
package com.galratix.doa.async;

import com.galratix.doa.apachehttp.alternative.NameValuePair;
import com.galratix.doa.connect.ApiConnect;
import com.galratix.doa.connect.entity.ApiResult;
import com.galratix.doa.util.StringUtils;
import org.apache.commons.codec.binary.Base64;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * API接続前にデータの正当性を調べたり、接続後の戻り値のパースする抽象クラス<br>
 *
 */
public abstract class ApiDataParser {

	/**
	 * Set per subclass through setRequiredParamNames; dataCheck reads it without a null check, so
	 * it must be assigned before the first check.
	 */
	private String[] requiredParamNames;

	public static String getHeaderFromJWT(String target) {
		String[] jwtPieces = target.split("\\.");
		return new String(Base64.decodeBase64(jwtPieces[0]));
	}

	public static String getClaimsFromJWT(String target) {
		// Blank input yields an empty string here; the header and signature helpers have no such
		// guard.
		if(StringUtils.isBlank(target)) return "";
		String[] jwtPieces = target.split("\\.");
		return new String(Base64.decodeBase64(jwtPieces[1]));
	}

	public static String getSignatureFromJWT(String target) {
		String[] jwtPieces = target.split("\\.");
		return new String(Base64.decodeBase64(jwtPieces[2]));
	}

	/**
	 * 接続する前に入力値の正当性チェックを行う<br>
	 * 現在のところ、必須キーのチェックと空文字以外のチェックを行っている
	 */
	public boolean dataCheck(ArrayList<NameValuePair> params) {

		Boolean result = true;
		Boolean returnValue = false;
		int checkedCounter = 0;

		Iterator<NameValuePair> iterator = params.iterator();
		while (iterator.hasNext()) {
			NameValuePair parameter = iterator.next();
			for (int i = 0; i < requiredParamNames.length; i++) {
				String requiredParam = requiredParamNames[i];
				if (parameter.getName().equals(requiredParam)) {
					checkedCounter++;
					if (StringUtils.isEmpty(parameter.getValue())) {
						result = false;
					}
				}
			}
		}

		// Matches are counted per occurrence, so duplicates count too: with required {grant_type,
		// code}, two non-empty grant_type entries and no code give a count of 2 and pass, while an
		// empty list gives 0 and fails.
		if(checkedCounter < requiredParamNames.length) {
			returnValue = false;
		}
		else {
			returnValue = result;
		}

		return returnValue;
	}

	/**
	 * JSONをパースするメソッドです。
	 *
	 * @param connect 実行する{@link ApiConnect}
	 * @return パースされた{@link ApiResult}
	 */
	public abstract ApiResult parseJson(ApiConnect connect);

	public String[] getRequiredParamNames() {
		return requiredParamNames;
	}

	/**
	 * 必須のパラメタをセットします。
	 */
	public void setRequiredParamNames(String[] paramNames) {
		this.requiredParamNames = paramNames;
	}

}
