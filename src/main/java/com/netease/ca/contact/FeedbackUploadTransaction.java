/*
 * Sends user feedback in up to two HTTP steps, with phase choosing the step. When a zip path is
 * given, execute first zips it and uploads the archive; the fileId from the JSON reply is kept and
 * phase moves to 1. The comment request then goes out with the text fields, and a reply body of
 * exactly "true" is reported as success. Each failure reports -1014.
 */
package com.netease.ca.contact;

import java.io.File;
import java.io.UnsupportedEncodingException;

import com.netease.ca.net.Logger;
import com.netease.ca.net.PalHttpClient;
import com.netease.ca.platform.HttpRequest;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;

import org.json.JSONException;
import org.json.JSONObject;

public final class FeedbackUploadTransaction extends ResponseTransaction {

	private long feedbackId;
	private long productId;
	private String userName;
	private String title;
	private String content;
	private String resolution;
	private String filePath;
	private String zipPath;
	private String fileId;
	
	// 0: upload the attachment, 1: send the comment
	private int phase;
	
	private FeedbackUploadTransaction(TransactionEngine engine) {
		super(engine, 1019);
	}
	
	public static FeedbackUploadTransaction create(TransactionEngine engine, String userName, String title, String content, String resolution, String zipPath){
		FeedbackUploadTransaction task = new FeedbackUploadTransaction(engine);
		// Fixed ids that go into every comment request.
		task.feedbackId = 16028L;
		task.productId = 12002L;
		task.userName = userName;
		task.title = title;
		task.content = content;
		task.resolution = resolution;
		task.zipPath = zipPath;
		
		// A blank zip path skips the upload and starts at the comment step, where fileId is still
		// null, so no file fields are sent.
		if(task.zipPath == null || task.zipPath.trim().length() == 0){
			task.phase = 1;
		}else{
			task.phase = 0;
		}
		
		return task;
	}
	
	@Override
	public final void execute() {
		switch(phase){
		case 0:
			boolean zipResult = Logger.zipFile(zipPath);
			Logger.debug(getClass().getName(), "zipResult: " + zipResult);
			if(zipResult == true){
				File f = Logger.getZipFile(zipPath);
				this.filePath = f.getPath();
				Logger.debug(getClass().getName(), "mFilePath: " + filePath);
				
				String url = "http://feedback.example/ft/file.fb?op=up";
				HttpRequest request = PalHttpClient.create(url, "POST");
				request.setFileUpload(filePath, null);
				onStart(request);
				
			}else{
				// When zipping fails, the listener is told and the transaction removed.
				notifyListener(-1014, getType(), getSequenceId());
				getEngine().remove(this);
			}
			break;
		case 1:
			// zipPath is passed as the fileName, and fileId is the value stored from the upload
			// reply.
			onStart(FeedbackRequestFactory.buildCommentRequest(feedbackId, productId, userName, title, content, resolution, zipPath, fileId));
			break;
		}
	}
	
	@Override
	public final short checkStatus(int errCode) {
		Logger.debug(getClass().getName(), "error");
		notifyListener(-1014, getType(), getSequenceId());
		return 0;
	}
	
	@Override
	public final short checkStatus(Object response) {
		Logger.debug(getClass().getName(), "success");
		byte[] bytes = (byte[])response;
		String content;
		try {
			// Replies in both phases are decoded as GBK before they are examined.
			content = new String(bytes, "gbk");
			Logger.debug(getClass().getName(), "content: " + content);
			
			switch(phase){
				case 0:
					JSONObject jsonObj;
					try {
						jsonObj = new JSONObject(content);
					} catch (JSONException e) {
						e.printStackTrace();
						notifyListener(-1014, getType(), getSequenceId());						
						return 0;
					}
					// optBoolean gives false when the key is missing, so a reply without "success"
					// counts as a failure.
					boolean success = jsonObj.optBoolean("success");
					if(success == true){
						fileId = jsonObj.optString("fileId");
						phase = 1;
						// This is the only path that returns 1, and phase is already 1 here, so
						// the next request execute builds is the comment.
						return 1;
					}else{
						notifyListener(-1014, getType(), getSequenceId());
						return 0;
					}
				case 1:
					// Any body other than exactly "true", including one with surrounding
					// whitespace, is a failure.
					if(content.equals("true")){
						notifyListener(getType(), getSequenceId(), null);
					}else{
						notifyListener(-1014, getType(), getSequenceId());
						return 0;
					}
					break;
			}
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			notifyListener(-1014, getType(), getSequenceId());
			return 0;
		}		
		return 0;
	}

}
