/*
 * Declares an empty class with no fields or methods.
 */
package com.evrerix.android.qibutingche.bean;

public class BaseBean{

}
