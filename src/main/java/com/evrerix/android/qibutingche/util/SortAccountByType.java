package com.evrerix.android.qibutingche.util;

import com.evrerix.android.qibutingche.bean.AccountBean;

import java.util.Comparator;

public class SortAccountByType implements Comparator<AccountBean> {

	@Override
	public int compare(AccountBean left, AccountBean right) {

		String lefttype = left.getType();// 按照账户的类型进行排序（支付宝，微信，其他）
		String righttype = right.getType();

		// Only the left type decides: alipay or weixin puts left after right, otherwise before.
		if (lefttype.equals("alipay") || lefttype.equals("weixin")) {
			return 1;
		}
		return -1;

	}

}
