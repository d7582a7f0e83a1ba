/*
 * Stand-in for the notice SDK's notice data (com.nhn.android.navernotice.NaverNoticeData), which is
 * not served. It holds the update notice's version: the version code of the newest app release.
 */
package com.nhn.android.navernotice;

public class NaverNoticeData {

    private final String updateVersion;

    public NaverNoticeData(String updateVersion) {
        this.updateVersion = updateVersion;
    }

    public String getUpdateVersion() {
        return updateVersion;
    }
}
