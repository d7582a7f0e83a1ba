package com.linecorp.toss;

/**
 * The stage this build was made for. RemoteConfig compares STAGE's value with "release".
 */
public enum BuildType {
    STAGE("release");

    private final String value;

    BuildType(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
