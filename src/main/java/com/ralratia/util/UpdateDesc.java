/*
 * Downloads the update description XML from a URL and keeps the url and md5 of the so entry whose
 * ver equals the given game version.
 */
package com.ralratia.util;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** 更新描述: <update><so ver="游戏版本" url="lib压缩包地址" md5="lib的MD5"/>...</update> */
public class UpdateDesc {
	public static class FileDesc {
		public String url;
		public String md5;
	}

	public final FileDesc soFileDesc = new FileDesc();

	public void parse(String url, String ver) throws Exception {
		InputStream is = new URL(url).openStream();
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
		is.close();
		NodeList nodeList = root.getElementsByTagName("so");
		for (int i = 0; i < nodeList.getLength(); i++) {
			Element so = (Element) nodeList.item(i);
			// When several entries match, the last one wins; when none does, url and md5 keep
			// their earlier values, null on a new object.
			if (ver.equals(so.getAttribute("ver"))) {
				soFileDesc.url = so.getAttribute("url");
				soFileDesc.md5 = so.getAttribute("md5");
			}
		}
	}
}
