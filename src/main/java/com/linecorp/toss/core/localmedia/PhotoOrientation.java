/*
 * Maps the rotation degrees stored in media rows to enum constants, using a map filled once when
 * the enum class initializes.
 */
package com.linecorp.toss.core.localmedia;

import com.linecorp.toss.support.util.CollectionUtils;

import java.util.HashMap;
import java.util.Map;

public enum PhotoOrientation {

    ORIENTATION_NORMAL(0), 
    ORIENTATION_ROTATE_90(90), 
    ORIENTATION_ROTATE_180(180), 
    ORIENTATION_ROTATE_270(270);

    private static final Map<Integer, PhotoOrientation> CODE_LOOKUP = new HashMap<Integer, PhotoOrientation>();

    static {
        // The map is filled in a static block because enum constants are constructed before the
        // other static fields are set, so the constructors cannot use CODE_LOOKUP.
        for (PhotoOrientation each : values()) {
            CODE_LOOKUP.put(each.getCode(), each);
        }
    }

    private final int code;

    private PhotoOrientation(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    public static PhotoOrientation findByCode(int code) {
        return findByCode(code, ORIENTATION_NORMAL);
    }

    public static PhotoOrientation findByCode(int code, PhotoOrientation defaultType) {
        return CollectionUtils.getObject(CODE_LOOKUP, code, defaultType);
    }
}
