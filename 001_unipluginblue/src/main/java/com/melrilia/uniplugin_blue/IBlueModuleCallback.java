/*
 * Callback that receives a list of string maps in one call.
 */
package com.melrilia.uniplugin_blue;

import java.util.HashMap;
import java.util.List;

public interface IBlueModuleCallback {
    void call(List<HashMap<String, String>> tagList);
}
