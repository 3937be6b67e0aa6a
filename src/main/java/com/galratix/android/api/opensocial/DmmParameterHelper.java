/*
 * Supplies the parameters of an OpenSocial API call as a name-to-value map.
 */
package com.galratix.android.api.opensocial;

import java.util.Map;

/**
 * OpenSocial APIに渡すパラメータの組み立て。
 */
public interface DmmParameterHelper {

	Map<String, Object> getParameterMap();
}
