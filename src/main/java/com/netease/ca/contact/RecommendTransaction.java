/*
 * Fetches the recommended-app list in two steps on one transaction: step 0 saves the XML body as
 * recommend_new.xml and parses it with OtherAppXmlHandler, and a version newer than the one passed
 * to create sets step to 1 so the next execute fetches the icon zip at the parsed resUrl. Step 1
 * unpacks the zip into the recommend directory, swaps the new list in as recommend.xml and reports
 * success. Every error path ends in the -1015 notification.
 */
package com.netease.ca.contact;

import com.netease.ca.app.CaApp;
import com.netease.ca.net.Logger;
import com.netease.ca.data.model.RecommendInfo;
import com.netease.ca.transaction.ResponseTransaction;
import com.netease.ca.transaction.TransactionEngine;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/**
 * 获取推荐应用列表信息事务
 */
public final class RecommendTransaction extends ResponseTransaction {

	/**
	 * Set by the step 0 parse and read for resUrl in step 1, so step 1 needs a successful step 0
	 * first.
	 */
	private RecommendInfo recommendInfo;
	
	/**
	 * 当前请求步骤
	 */
	private int step;
	
	/**
	 * 当前的版本号
	 */
	private int currentVersion;

	private RecommendTransaction(TransactionEngine engine) {
		super(engine, 1020);
	}
	
	/**
	 * Step starts at 0; version is what a parsed list must exceed before icons are fetched.
	 */
	public static RecommendTransaction create(TransactionEngine engine, int version) {
		RecommendTransaction ret = new RecommendTransaction(engine);
		ret.currentVersion = version;
		ret.step = 0;
		return ret;
	}

	@Override
	public final void execute() {
		switch (step) {
		case 0:
			onStart(FeedbackRequestFactory.buildGetRequest("http://recommend.example/beta/mobiletools/software?os=android"));
			break;
		case 1:
			onStart(FeedbackRequestFactory.buildGetRequest(recommendInfo.resUrl));
			break;
		default:
		}
	}

	/**
	 * Any HTTP error status, in either step, ends with the -1015 notification.
	 */
	@Override
	public final short checkStatus(int statusCode) {
		Logger.debug("OtherAppTransaction", "response err code = " + statusCode);
		notifyListener(-1015, getType(), getSequenceId());
		return 0;
	}

	@Override
	public final short checkStatus(Object resp) {
		if(step == 0){
			byte[] body = (byte[])resp;
			try {
				
		        // The parser reads the list back from this file, which keeps its _new name until
		        // the icons arrive.
		        String saveXml = CaApp.getInstance().getRecommendPath()+ "recommend_new.xml";
		        File saveFile = new File(saveXml);
		        FileOutputStream fos = new FileOutputStream(saveXml);
				try {
					fos.write(body);
				} finally {
					fos.close();
				}

				SAXParserFactory spf = SAXParserFactory.newInstance();
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		        SAXParser sp = spf.newSAXParser();
		        OtherAppXmlHandler otherAppXml = new OtherAppXmlHandler();
		        sp.parse(saveFile, otherAppXml);
		        
		        recommendInfo = otherAppXml.getAppList();
				// Example: version 3 from create and a parsed version of 4 set step to 1 and
				// return 1, the only non-zero result; a parsed version of 3 deletes the file and
				// reports 0.
				if(recommendInfo.version > currentVersion){
					// 有新版本，继续下载图标资源
					this.step = 1;
					return 1;
				}else{
					saveFile.delete();
					notifyListener(getType(), getSequenceId(), Integer.valueOf(0));
					return 0;
				}
			} catch(Exception ex) {
				Logger.error("OtherAppTransaction", "process xml err = "
						+ ex.getMessage());
			}
		}else if(step == 1){
			byte[] body = (byte[])resp;
			FileOutputStream fos = null;
			ZipInputStream zipin = null;
			try {
				String saveZip = CaApp.getInstance().getRecommendPath()+ "icon.zip";
				FileOutputStream zipOut = new FileOutputStream(saveZip, false);
				try {
					zipOut.write(body);
				} finally {
					zipOut.close();
				}

				int count;
				byte data[] = new byte[4096];
				zipin = new ZipInputStream(new BufferedInputStream(
						new FileInputStream(saveZip)));
				ZipEntry entry;
				while ((entry = zipin.getNextEntry()) != null) {
					File zipFile = new File(
							CaApp.getInstance().getRecommendPath() + entry.getName());
					// Directory entries write nothing, because mkdirs below creates the parent
					// folders when a file is written; entries whose canonical path lies outside
					// the recommend directory are skipped.
					if (entry.isDirectory()) {
						// 取到的的是一个文件夹
					} else if (!zipFile.getCanonicalPath().startsWith(
							new File(CaApp.getInstance().getRecommendPath()).getCanonicalPath())) {
						// 跳过指向解压目录之外的条目
					} else {
						// 是文件，直接将文件建立出来
						File fileParent = zipFile.getParentFile();

						if (!fileParent.exists()) {
							fileParent.mkdirs();
						}

						fos = new FileOutputStream(zipFile);
						// read returns -1 at the end of the current entry, so each pass of the
						// outer loop copies exactly one entry.
						while ((count = zipin.read(data)) > 0) {
							fos.write(data, 0, count);
						}
						fos.close();
					}
					zipin.closeEntry();
				}
				
				zipin.close();
				
				File download_file_newName = new File(CaApp.getInstance().getRecommendPath()+ "icon.zip");
				download_file_newName.delete();
				
				// The old list is deleted first so the rename can give the new list the
				// recommend.xml name.
				download_file_newName = new File(CaApp.getInstance().getRecommendPath()+ "recommend.xml");
				download_file_newName.delete();
				
				download_file_newName = new File(CaApp.getInstance().getRecommendPath()+ "recommend_new.xml");
				download_file_newName.renameTo(new File(CaApp.getInstance().getRecommendPath()+ "recommend.xml"));
				
				notifyListener(getType(), getSequenceId(), Integer.valueOf(1));

				return 0;
			} catch (Exception ex) {
				Logger.error("OtherAppTransaction", "process res err = "
						+ ex.getMessage());
			}
			// Reached only after an exception: closes any open streams and deletes the zip and the
			// new list, leaving any earlier recommend.xml in place.
			try {
				if (fos != null) {
					fos.close();
				}

				if (zipin != null) {
					zipin.close();
				}
				
				File download_file_newName = new File(CaApp.getInstance().getRecommendPath()+ "icon.zip");
				download_file_newName.delete();
				
				download_file_newName = new File(CaApp.getInstance().getRecommendPath()+ "recommend_new.xml");
				download_file_newName.delete();
			} catch (Exception ex) {
				Logger.error("OtherAppTransaction", "colse zipin err = "
						+ ex.getMessage());
			}
		}
		notifyListener(-1015, getType(), getSequenceId());
		return 0;
	}
}
