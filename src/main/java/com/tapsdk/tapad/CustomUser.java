/*
 * Holder of optional user attributes returned by TapAdCustomController.provideCustomUser, with
 * every int field starting at the unset marker.
 */
package com.tapsdk.tapad;

/**
 * App 提供的用户信息；-1 表示未提供
 */
public class CustomUser {
    public int realAge = -1;
    public int realSex = -1;
    public int avatarSex = -1;
    public int avatarLevel = -1;
    public int newUserStatus = -1;
    public int payedUserStatus = -1;
    public int beginMissionFinished = -1;
    public int avatarPayedToolCnt = -1;
}
