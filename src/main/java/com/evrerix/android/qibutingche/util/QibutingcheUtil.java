package com.evrerix.android.qibutingche.util;

public class QibutingcheUtil {

	/**
	 * Only levels 1 to 3 have a label; any other value returns null, so check before display.
	 */
	public static String getDifficultyName(int difficulty) {
		String name = null;
		if (difficulty == 1) {
			name = "容易";
		} else if (difficulty == 2) {
			name = "普通";
		} else if (difficulty == 3) {
			name = "困难";
		}
		return name;
	}

	/**
	 * Same 1 to 3 scheme; unknown values return null.
	 */
	public static String getRecommendationName(int recommendation) {
		String name = null;
		if (recommendation == 1) {
			name = "推荐";
		} else if (recommendation == 2) {
			name = "普通";
		} else if (recommendation == 3) {
			name = "不推荐";
		}
		return name;
	}
}
