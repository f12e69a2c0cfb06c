/*
 * Parses an XML app list into a RecommendInfo through SAX callbacks. startDocument creates the
 * result and a shared text buffer, and startElement clears the buffer and opens a new AppInfo for
 * each item element. endElement copies the buffered text into the list's version and resUrl or
 * into the current item's url, package and icon, and adds the item when it closes. getAppList
 * returns the result, or null before a parse has started.
 */
package com.netease.ca.contact;

import com.netease.ca.net.Logger;
import com.netease.ca.data.model.AppInfo;
import com.netease.ca.data.model.RecommendInfo;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public final class OtherAppXmlHandler extends DefaultHandler {
	
	private RecommendInfo appList = null;
	private AppInfo currentItem = null;

	/**
	 * Holds the text of the current element. characters may deliver it in several chunks, so each
	 * chunk is appended.
	 */
	private StringBuilder sb = null;
	
	public final RecommendInfo getAppList(){
		return this.appList;
	}
	
	@Override
	public final void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		sb.append(ch, start, length);
	}
	
	@Override
	public final void endDocument() throws SAXException {
		super.endDocument();
		Logger.debug("OtherAppHandler", "endDocument");
	}
	
	@Override
	public final void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		// Namespace-unaware parsers leave localName empty; the element name is then in qName.
		if (localName.length() == 0) {
			localName = qName;
		}
		if(localName.equalsIgnoreCase("version")){
			String content = sb.toString();
			// parseInt throws on anything but a bare integer; for example, " 3" with a space
			// fails.
			appList.version = Integer.parseInt(content);
		}else if(localName.equalsIgnoreCase("resurl")){
			appList.resUrl = sb.toString();
		}else if(localName.equalsIgnoreCase("url")){
			// These fields go to the most recently started item, so an item element must have been
			// opened first.
			currentItem.url = sb.toString();
		}else if(localName.equalsIgnoreCase("package")){
			currentItem.packageName = sb.toString();
		}else if(localName.equalsIgnoreCase("icon")){
			currentItem.icon = sb.toString();
		}else if(localName.equalsIgnoreCase("item")){
			appList.items.add(currentItem);
		}
	}
	
	@Override
	public final void error(SAXParseException e) throws SAXException {
		super.error(e);
		// Rethrowing makes recoverable errors stop the parse as well.
		throw e;
	}
	
	@Override
	public final void fatalError(SAXParseException e) throws SAXException {
		super.fatalError(e);
		throw e;
	}
	
	@Override
	public final void startDocument() throws SAXException {
		super.startDocument();
		Logger.debug("OtherAppHandler", "startDocument");
		appList = new RecommendInfo();
		sb = new StringBuilder();
	}
	
	@Override
	public final void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if (localName.length() == 0) {
			localName = qName;
		}
		if (localName.equalsIgnoreCase("item")) {
			String name = attributes.getValue("name");
			currentItem = new AppInfo(appList);
			currentItem.name = name;
		}
		// Cleared at every start tag, so an end tag sees only the text since the last opening tag.
		sb.setLength(0);
	}
	
}
