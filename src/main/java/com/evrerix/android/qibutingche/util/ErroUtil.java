/*
 * Maps a Volley response's HTTP status code to a fixed Chinese message. Only the listed codes have
 * text, and 450 takes its text from the URL-decoded Message header.
 */
package com.evrerix.android.qibutingche.util;

import com.android.volley.NetworkResponse;

import java.net.URLDecoder;
import java.util.Map;

public class ErroUtil {

	
	/**
	 * 根据响应状态码返回对应的错误信息
	 * @param response 请求的响应
	 */
	public static String Log(NetworkResponse response) {
		String sz = null;
		Map<String,String> hm = response.headers;
		switch (response.statusCode) {
		case 0:
			
			break;
		case 200:
			sz ="成功" ;
			break;
		case 400:
			sz = "参数错误或缺少参数";
			break;
		case 403:
			sz = "拒绝访问";
			break;
		case 404:
			sz = "参数错误或缺少参数";
			break;
		case 405:
			sz = "Method Not Allowed";
			break;
		case 421:
			sz = "参数错误或缺少参数";
			break;
		case 422:
			sz = "该访问秘钥已被禁用";
			break;
		case 423:
			sz = "该访问秘钥已被过期";
			break;
		case 430:
			sz = "对象不存在";
			break;
		case 450:
			try {
				sz = URLDecoder.decode(hm.get("Message"), "UTF-8");
			} catch (Exception e) {
				e.printStackTrace();
				sz = "未知错误";
			}
			break;

		default:
			break;
		}
		// Status 0 and any unlisted code, such as 500, arrive here with null and return 未知错误.
		if(sz == null){
			sz ="未知错误" ;
		}
		return sz;
	}

}
