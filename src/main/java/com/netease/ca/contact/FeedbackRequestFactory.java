/*
 * Builds HTTP requests for the feedback service: a form-encoded comment POST and a plain GET. The
 * comment body is a series of name=value pairs joined by "&", with each name and value URL-encoded
 * as GBK. feedbackId and productId are always present, and the text fields are added only when
 * they are not blank.
 */
package com.netease.ca.contact;

import com.netease.ca.net.PalHttpClient;
import com.netease.ca.platform.HttpRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 意见反馈上传附件的请求包的工厂
 */
public final class FeedbackRequestFactory {	
	
	public static HttpRequest buildCommentRequest(long feedbackId, long productId, String userName, String title, String content, String resolution, String fileName, String fileId){
		HttpRequest request = PalHttpClient.create("http://feedback.example/ft/commentInner.fb", "POST");
		request.addHeader("Content-Type", "application/x-www-form-urlencoded");
		
		byte[] body = null;
		try{
			// Example: feedbackId 5, productId 7, title "a b" and everything else blank gives
			// "feedbackId=5&productId=7&title=a+b".
			StringBuffer sbBody = new StringBuffer();
			sbBody.append(URLEncoder.encode("feedbackId", "gbk"));
			sbBody.append("=");
			sbBody.append(URLEncoder.encode(String.valueOf(feedbackId), "gbk"));
			sbBody.append("&");
			sbBody.append(URLEncoder.encode("productId", "gbk"));
			sbBody.append("=");
			sbBody.append(URLEncoder.encode(String.valueOf(productId), "gbk"));
			if(userName != null && userName.trim().length() > 0){
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("userName", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(userName, "gbk"));
			}
			if(title != null && title.trim().length() > 0){
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("title", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(title, "gbk"));
			}
			if(content != null && content.trim().length() > 0){
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("content", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(content, "gbk"));
			}
			if(resolution != null && resolution.trim().length() > 0){
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("resolution", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(resolution, "gbk"));
			}
			// fileName and fileId are sent only together; if either is null or blank, neither
			// appears.
			if(fileName != null && fileName.trim().length() > 0 && fileId != null && fileId.trim().length() > 0){
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("fileName", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(fileName, "gbk"));
				sbBody.append("&");
				sbBody.append(URLEncoder.encode("fileId", "gbk"));
				sbBody.append("=");
				sbBody.append(URLEncoder.encode(fileId, "gbk"));
			}			
			// URLEncoder output is plain ASCII, so the default charset used by getBytes leaves it
			// unchanged.
			body = sbBody.toString().getBytes();
		}catch(UnsupportedEncodingException e){
			// If GBK is unsupported, the body stays null and is set on the request as null.
			e.printStackTrace();
		}		
		request.setBody(body);
		return request;
	}
	
	public static HttpRequest buildGetRequest(String url){
		HttpRequest request = PalHttpClient.create(url, "GET");
		return request;
	}

}
