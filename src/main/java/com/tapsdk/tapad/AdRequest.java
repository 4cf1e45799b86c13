package com.tapsdk.tapad;

/**
 * 一次广告请求：广告位 id 与查询词
 */
public class AdRequest {
    /**
     * Must name a space the server has ads for, like space 1 in the example.
     */
    public int spaceId;
    public String query = "";
}
