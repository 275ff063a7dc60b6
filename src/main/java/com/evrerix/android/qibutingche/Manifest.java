package com.evrerix.android.qibutingche;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class Manifest {
    /**
     * Permission names match as whole strings, so this value must stay exact.
     */
    public static final class permission {
        /**
         * 个推安全验证权限
         */
        public static final String qibutingche="getui.permission.GetuiService.com.evrerix.android.qibutingche";
    }
}
