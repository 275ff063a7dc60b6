package com.evrerix.android.qibutingche.util;

import com.evrerix.android.qibutingche.bean.AccountBean;

import java.util.Comparator;

public class SortAccountByType implements Comparator<AccountBean> {

	@Override
	public int compare(AccountBean left, AccountBean right) {

		String lefttype = left.getType();// 按照账户的类型进行排序（支付宝，微信，其他）
		String righttype = right.getType();

		// Alipay and weixin go after the other types; two of the same group compare equal.
		if (lefttype.equals("alipay") || lefttype.equals("weixin")) {
			return (righttype.equals("alipay") || righttype.equals("weixin")) ? 0 : 1;
		}
		return (righttype.equals("alipay") || righttype.equals("weixin")) ? -1 : 0;

	}

}
