package com.linecorp.toss.ui.share;

/**
 * Tells whether a share follows creating the item or repeats an earlier share.
 */
public enum ShareMode {
    SHARE,      // 생성 후 공유
    RE_SHARE;   // 생성된 후 재 공유
}
