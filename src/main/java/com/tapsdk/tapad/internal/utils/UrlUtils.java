/*
 * Fills the click-type macro in tracking URLs: "…?type=__CLICK_TYPE__" with clickType 2 becomes
 * "…?type=2". A null list gives an empty list, and the input list is left unchanged.
 */
package com.tapsdk.tapad.internal.utils;

import java.util.ArrayList;
import java.util.List;

public class UrlUtils {

    // 监测链接里的点击类型宏
    public static final String CLICK_TYPE_MACRO = "__CLICK_TYPE__";

    public static List<String> prepareUrls(List<String> urls, int clickType) {
        List<String> prepared = new ArrayList<>();
        if (urls != null) {
            for (String url : urls) {
                prepared.add(url.replace(CLICK_TYPE_MACRO, String.valueOf(clickType)));
            }
        }
        return prepared;
    }
}
