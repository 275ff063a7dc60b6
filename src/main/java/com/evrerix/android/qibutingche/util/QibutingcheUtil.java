/*
 * Turns numeric difficulty and recommendation levels 1 to 3 into Chinese labels.
 */
package com.evrerix.android.qibutingche.util;

public class QibutingcheUtil {

	/**
	 * Any value other than 1, 2 or 3 returns null, so callers must check.
	 */
	public static String getDifficultyName(int Difficulty) {
		String Name = null;
		if (Difficulty == 1) {
			Name = "容易";
		} else if (Difficulty == 2) {
			Name = "普通";
		} else if (Difficulty == 3) {
			Name = "困难";
		}
		return Name;
	}

	public static String getRecommendationName(int recommendation) {
		String Name = null;
		if (recommendation == 1) {
			Name = "推荐";
		} else if (recommendation == 2) {
			Name = "普通";
		} else if (recommendation == 3) {
			Name = "不推荐";
		}
		return Name;
	}
}
