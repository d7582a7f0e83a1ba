/*
 * Stand-in for the Nelo2 crash-log SDK's configuration annotation (com.nhncorp.nelo2), which is not
 * served. NeloLog reads it from the Application class to name the project in its log lines.
 */
package com.nhncorp.nelo2.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NeloConf {

    int serverPort();

    String collectorUrl();

    String projectName();

    String projectVersion();

    boolean enableSendLogCatMain() default false;
}
