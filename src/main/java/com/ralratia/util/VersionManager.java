/*
 * Reads the local version record and prepares what the library download needs. The constructor
 * decrypts and parses localVersion.xml from the assets into verLocal, urlUpdate and pid, and fixes
 * the library and zip paths under the files directory. getupDesc must then fill upDesc from
 * urlUpdate before getTargetSoUrl compares the installed library's MD5 with it.
 */
package com.ralratia.util;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

class VersionManager
{
    private static final String	TAG = "VersionManager";
	/**
	 * Stays 0 when the record has no pid element.
	 */
	int pid;
    /**
     * null when the asset cannot be read, decrypted or parsed, or its version has fewer than four
     * parts.
     */
    VersionDef verLocal = null;
    final UpdateDesc upDesc = new UpdateDesc();
    final String soPath;
    final String zipPath;
    private String urlUpdate;
    
    public VersionManager() {
    	verLocal = getLocalVer();
        soPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath()  + "/lib/armeabi/libFireJudge.so";
        zipPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath()  + "/lib/armeabi/libFireJudge.zip"; 
        Log.d(TAG, "UpdateView");
    }
    
    /**
     * Turns a failed or throwing delete into a false return.
     */
    private static boolean deleteFile(String sPath) {
		boolean flag = false; 
		try
		{
			File file = new File(sPath);
			flag = file.delete();
		}
		catch(Exception e)
		{
			e.printStackTrace(); 
			flag = false;
		}
		return flag;
    }
    
    /**
     * Decodes pairs of upper-case hex digits, high digit first: "1F" gives 1*16+15 = 31. An odd
     * trailing character is ignored.
     */
    public static byte[] fromHexString(String s) {
    	String digits = "0123456789ABCDEF";
    	char[] hexChars = s.toCharArray();
        byte[] d = new byte[s.length()/2];
        for (int i = 0; i < d.length; i++) {
            d[i] = (byte) ((digits.indexOf(hexChars[2*i]) * 16 + digits.indexOf(hexChars[2*i+1])) & 0xff);
        }
        return d;
    }
    
    /**
     * Returns an empty string on any read failure, so writeFileContent treats a missing file like
     * an empty one.
     */
    private static String getFileContent(String sPath) {
        String resault = "";
        try {
            FileReader reader = new FileReader(sPath);
            StringBuilder sb = new StringBuilder();
            int ch;
            while ((ch = reader.read()) != -1) {
                sb.append((char) ch);
            }
            resault = sb.toString();
            reader.close();
        } catch (Exception e) {        	
		}
		return resault;
    }
    
    private VersionDef getLocalVer() {
    	VersionDef ver = null;
    	try {
    		// The asset is read whole and passed through the native decryptor before it is parsed
    		// as XML.
    		InputStream is = Cocos2dxActivity.getContext().getResources().getAssets().open("localVersion.xml");
    		
    		byte[] locVersionBytes = readBytes(is);
    		locVersionBytes = BootLib.localDecrypt(locVersionBytes);
    		
    		is = new ByteArrayInputStream( locVersionBytes );
	    	DocumentBuilder dbBuilder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
	    	Document dtDocument=dbBuilder.parse(is);
	    	Element root = dtDocument.getDocumentElement();
	    	NodeList nodeList = root.getElementsByTagName("ver");
	    	if(nodeList.getLength() > 0) {
		    	org.w3c.dom.Node node = nodeList.item(0);
		    	ver = strToVer( node.getTextContent() );
	    	}
	    	
	    	if(ver != null) {
	    		nodeList = root.getElementsByTagName("url");
	    		if(nodeList.getLength() > 0) {
			    	org.w3c.dom.Node node = nodeList.item(0);
			    	urlUpdate = node.getTextContent();
			    	String debugModePath = Device.getSDPath() + "/.firejudge/debugMode_custom";
			    	File deb = new File( debugModePath );
			    	// When the marker file exists under Device.getSDPath, fj_release_version in
			    	// the URL becomes fj_debug_version.
			    	if( deb.exists() ) {
			    		urlUpdate = urlUpdate.replace("fj_release_version", "fj_debug_version");
			    	}		
				}
	    	}
	    	
	    	nodeList = root.getElementsByTagName("pid");
	    	if(nodeList.getLength() > 0) {
		    	org.w3c.dom.Node node = nodeList.item(0);
		    	pid = Integer.parseInt( node.getTextContent() );
	    	}
    	} catch (Exception e) {
    		e.printStackTrace();
    		ver = null;
		}
		return ver;
    }
    
    public static byte[] readBytes(InputStream is) throws Exception { 
    	ByteArrayOutputStream output = new ByteArrayOutputStream();
    	byte buf[] = new byte[1024];
    	int len;
    	while ((len = is.read(buf)) != -1) {
    		output.write(buf, 0, len);
    	}
    	output.close();
    	is.close();
    	return output.toByteArray();
    }
    
    public static VersionDef strToVer(String strVer) {
    	VersionDef ver = null;
    	String[] _verString = strVer.split("\\.");
        if (_verString.length >= 4) {
            ver = new VersionDef();
            ver.v0 = Integer.parseInt(_verString[0]);
            ver.v1 = Integer.parseInt(_verString[1]);
            ver.v2 = Integer.parseInt(_verString[2]);
            ver.v3 = Integer.parseInt(_verString[3]);
        }
        return ver;
    }
    
    /**
     * Writes only when the content differs, deleting the old file first.
     */
    public static void writeFileContent(String sPath, String newStr) throws Exception {
    	String oldStr = getFileContent(sPath);
    	if( newStr.compareTo(oldStr) != 0 )
    	{
    		deleteFile(sPath);
	    	OutputStreamWriter writer;
			writer = new OutputStreamWriter(new FileOutputStream(sPath));
	    	writer.write(newStr);
	    	writer.flush();
	    	writer.close();
    	}
    }
    
    /**
     * Returns the described URL when the library is missing or its MD5 differs, and null when it
     * matches.
     */
    public String getTargetSoUrl() throws Exception {
    	File so = new File( soPath );
        String md5_local = "";
        if( !so.exists() ){
        	return upDesc.soFileDesc.url;
        }
        
        md5_local = MD5Util.getFileMD5String( so );
        if( !md5_local.equals( upDesc.soFileDesc.md5 ) ) {
        	return upDesc.soFileDesc.url;
        }
        
        return null;//lib不需要下载 
    }
    
    public void getupDesc() throws Exception {
    	upDesc.parse(urlUpdate, verLocal.toStr());
    }
}
