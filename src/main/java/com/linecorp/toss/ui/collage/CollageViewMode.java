/*
 * Lists three collage view modes: VIEW, RE_SHARE and SAVE.
 */
package com.linecorp.toss.ui.collage;

public enum CollageViewMode {
    VIEW,
    RE_SHARE,
    SAVE
}
