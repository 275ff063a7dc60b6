/*
 * Plain holder for one side-menu entry: an icon resource id and its title text.
 */
package com.evrerix.android.qibutingche.bean;

/**
 * 左侧菜单项
 */
public class MenuBean extends BaseBean {

	/**
	 * 菜单图标
	 */
	private int icon;
	/**
	 * 菜单标题
	 */
	private String titile;

	public int getIcon() {
		return icon;
	}

	public void setIcon(int icon) {
		this.icon = icon;
	}

	public String getTitile() {
		return titile;
	}

	public void setTitile(String titile) {
		this.titile = titile;
	}
}
