/*
 * Startup view that draws background, logo and note images with a red status line, and on a worker
 * thread makes sure the game's native library is present and current before loading it.
 * startUpdate runs downLoadSo, which waits for the first draw, unpacks the library from the APK if
 * absent, downloads and unpacks a zip when the MD5 differs, then posts onUpdateFinish to the UI
 * thread to load the library and switch to the GL view. Status text and game messages are posted
 * to the UI thread.
 */
package com.ralratia.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxTypefaces;

public class UpdateView extends View implements Runnable {  
    private static final String TAG= "UpdateView";  
    private final Typeface tf;
    private Bitmap bitmapBg = null;
    private Bitmap bitmapApp = null;
    private Bitmap bitmapText = null;
    
    private final Rect rtDst = new Rect();
    private final Paint paint = new Paint();
    private String minfo = "...";
    /**
     * Set by stopUpdate to end the polling loop of startUpdate2; volatile so that loop's thread
     * sees the change.
     */
    private volatile boolean mStoped = false;
    private String number = "";
    /**
     * Set by onDraw on the UI thread and polled by the download thread, which does no work until
     * the view has drawn once.
     */
    private volatile boolean IsInit = false;
    /**
     * Static, so the library load and the "loaded" event happen at most once per process even if
     * several views are created.
     */
    private static boolean updated = false;
    
    public UpdateView(Context context) {  
      super(context);  
      minfo = TextManager.getText("UPDATE_TEXT_CKSO");
      bitmapBg = Device.getImageFromAssetsFile( TextManager.getText("update_bg") );
      bitmapApp = Device.getImageFromAssetsFile( TextManager.getText("update_logo") );
      bitmapText = Device.getImageFromAssetsFile( TextManager.getText("update_health") );
      tf = Cocos2dxTypefaces.get(context, TextManager.getText("update_font"));
      IsInit = false;
      Log.d(TAG, "UpdateView");
    }
    
    /**
     * When isDebug is false the library is loaded from the files directory where downLoadSo keeps
     * it; otherwise the packaged copy is loaded by name. Only after that does it switch to the GL
     * view and send the loaded event.
     */
    private void onUpdateFinish(boolean isDebug) {
    	if( !updated ) {
	        if( !isDebug ) {
	        	String libPath = Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath() + "/lib/armeabi/";
	        	System.load(libPath + "libFireJudge.so");
	        }else{
	        	System.loadLibrary("FireJudge");
	        }
	        
	        Cocos2dxActivity.getContext().beginSwitchToGlView();
			HashMap argsmap = new HashMap();
			argsmap.put("type", "event");
			argsmap.put("event", "loaded");
			AbstractSDK.sendToSDK(argsmap);
			
			updated = true;
    	}
    }
    
    /**
     * Returns isSuccess, which only reflects the last file operation tried. The no-download,
     * zero-length and normal paths end with onUpdateFinish posted; the MD5-mismatch and exception
     * paths do not, so no library is loaded there.
     */
    private boolean downLoadSo() {
        boolean isSuccess = false;
        
    	//等待线程UI初始化完毕
    	while(!IsInit){
    		try {
    			Thread.sleep(10);
    		} catch (InterruptedException e) {
    			e.printStackTrace();
    		}
    	}
    	
        try {
        	VersionManager mgr = new VersionManager();
        	// A local version whose second part is 99 skips the unpack, MD5 check and download and
        	// goes straight to onUpdateFinish.
        	final boolean isDebug = mgr.verLocal.v1 == 99;
        	if( !isDebug ) {
        		//如果没有lib库，先从安装包中解压出来
        		File soFile = new File( mgr.soPath );
				if( !soFile.exists() ){
					// The APK is a zip, so the library is copied out of its lib/armeabi entry into
					// soPath.
					upZipFile(Cocos2dxActivity.getContext().getApplicationInfo().sourceDir, mgr.soPath, "lib/armeabi/libFireJudge.so");
				}
        		
        		// Must run before getTargetSoUrl, which compares the local MD5 with the
        		// description fetched here.
        		mgr.getupDesc();
        		
	        	String targetSoUrl = mgr.getTargetSoUrl();
	            if(targetSoUrl == null) {
	            	Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
	                    public void run() {
	                    	onUpdateFinish(isDebug);
	                    }
	                });
	            	return isSuccess;
	            }
	            
	            number = mgr.verLocal.toStr();
				HashMap argsmap = new HashMap();
				argsmap.put("type", "message");
				argsmap.put("msg", "updating");
				argsmap.put("updateDataId", number);
				AbstractSDK.sendToSDK(argsmap);
	
	        	URL url = new URL( targetSoUrl );
	        	HttpURLConnection conn = (HttpURLConnection) url.openConnection();
	    	                    
	    	    int i = 0;
	    	    //它的含义是当你联网时，文件的大小是多少，有了它，才好定义进度条的最大值；服务器不给出大小（如分块传输）时为-1，照样下载，只是不显示进度
	    	    final float total = conn.getContentLength();
	    	    // Only a zero length skips the download; -1 still downloads, with no progress
	    	    // shown.
	    	    if(total != 0) {
		    	    /*将网络流转化成文件流*/
		    	    File zipf = new File( mgr.zipPath );
		    	    InputStream in = conn.getInputStream();
		    	    
		    	    isSuccess = zipf.exists() ? zipf.delete() : false;
		    	        	    
					isSuccess = zipf.createNewFile();
					OutputStream out = new FileOutputStream(zipf);
					byte[] buff = new byte[4096];
					int in_progress = 0;
					while ((i = in.read(buff)) != -1) {
						out.write(buff, 0, i);
						//这是每次读到的文件的大小，每次都相加一下就可以将完整地文件在读取过程中的大小表示出来
						in_progress += i;
						final int in_progress2 = in_progress;
						
						// Example: total 2097152 with 1048576 read passes 2.0 and 50.0 to the
						// format; the completion message fires when the read count equals total.
						if(total > 0) Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
							public void run() {
								String minfo = String.format(TextManager.getText("UPDATE_TEXT_DLSO"), total/(1024*1024), 100*(in_progress2/total));
								updateProgress(minfo);
								if( in_progress2 == total ) {
									HashMap argsmap = new HashMap();
									argsmap.put("type", "message");
									argsmap.put("msg", "updated");
									argsmap.put("updateDataId", number);
									argsmap.put("updateProgress", "100");
									argsmap.put("updateIsSuccess", "true");
									AbstractSDK.sendToSDK(argsmap);
								}
							}
						});
					}
					out.flush();
					out.close();
					in.close();
					conn.disconnect();

					/*更新为文件*/
					isSuccess = soFile.delete();
					upZipFile(zipf.getAbsolutePath(), mgr.soPath, "libFireJudge.so");
					File sof = new File( mgr.soPath );
					String md5_local = MD5Util.getFileMD5String( sof );
					// On mismatch failure is reported with progress 30.
					if( !md5_local.equals( mgr.upDesc.soFileDesc.md5 ) ) {
						Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
							public void run() {
								updateProgress(TextManager.getText("UPDATE_TEXT_DLSO_ERR"));
								HashMap argsmap = new HashMap();
								argsmap.put("type", "message");
								argsmap.put("msg", "updated");
								argsmap.put("updateDataId", number);
								argsmap.put("updateProgress", "30");
								argsmap.put("updateIsSuccess", "false");
								AbstractSDK.sendToSDK(argsmap);
							}
						});
		            	return isSuccess;
					}
					
	    	    }
        	}
	                
        	Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
                public void run() {
                	onUpdateFinish(isDebug);
                }
            });

        } catch (Exception e) {
        	e.printStackTrace();
        	
			// Any exception reports failure with progress 20.
			Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
				public void run() {
					updateProgress(TextManager.getText("UPDATE_TEXT_CKSO_ERR"));
					HashMap argsmap = new HashMap();
					argsmap.put("type", "message");
					argsmap.put("msg", "updated");
					argsmap.put("updateDataId", number);
					argsmap.put("updateProgress", "20");
					argsmap.put("updateIsSuccess", "false");
					AbstractSDK.sendToSDK(argsmap);
				}
			});
        }
        return isSuccess;
}
    
    /**
     * Copies one zip entry to zipPathDst after creating its parent folder, posting a percent after
     * each 16 KB chunk. Returns true only if the target was newly created and exactly the recorded
     * entry size was written; downLoadSo ignores the result.
     */
    private boolean upZipFile( String zipfSrc, String zipPathDst, String zipEntryName ) throws Exception{
    	final int buff = 16*1024;
        File folder = new File(zipPathDst.substring(0, zipPathDst.lastIndexOf('/')));
        if(folder.exists() || folder.mkdirs()) {
        	ZipFile zfile=new ZipFile(new File(zipfSrc));    //打开压缩文件
        	ZipEntry zipEntry=zfile.getEntry(zipEntryName);
        	byte[] bb = new byte[buff];

        	File targetFile = new File(zipPathDst);
        	boolean b = targetFile.createNewFile();
        	
        	OutputStream outStream = new BufferedOutputStream(new FileOutputStream(targetFile));
        	InputStream inStream = new BufferedInputStream(zfile.getInputStream(zipEntry));
        	// getSize is -1 if the archive does not record it; 8192 of 16384 bytes shows 50
        	// percent.
        	final float total = zipEntry.getSize();
            int in_progress = 0;
            int i = 0;
            while ((i = inStream.read(bb)) != -1) {
            	outStream.write(bb, 0, i);
				in_progress += i;
				
            	final int in_progress2 = in_progress;
            	Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
                    public void run() {
                    	String minfo = String.format(TextManager.getText("UPDATE_TEXT_DESO"), 100*(in_progress2/total));
                    	updateProgress(minfo);
                    }
                });
            	
            	Thread.sleep(1);
            } 
            inStream.close();
            outStream.close();
            zfile.close();
            return (b && (total > 0) && (total == in_progress));
        }
        return false;
    }
    
  /**
   * Every caller here runs it inside runOnUiThread, where invalidate must be called.
   */
  private void updateProgress(String strminfo){
	  minfo = strminfo;
      invalidate(); //重新绘制该view里的画布，也就是执行onDraw()函数      
  }
  
    @Override  
    protected void onDraw(Canvas canvas) {  
      super.onDraw(canvas);  
      
      final float vpheight = canvas.getHeight();
      final float vpwidth = canvas.getWidth();
	  // Scales a 1280x720 design to the canvas width; h is the margin that centres the scaled area
	  // vertically. A 1920x1200 canvas gives w 1.5 and h (1200-1080)/2 = 60.
	  float w = vpwidth/1280;
	  float h = (vpheight - 720*w)/2;
      if (null != bitmapBg) {
          final int bmpHeight = bitmapBg.getHeight();
          final int bmpWidth = bitmapBg.getWidth();
          rtDst.set(0, (int)h, (int)(bmpWidth*w), (int)(h+bmpHeight*w));
          canvas.drawBitmap(bitmapBg, null, rtDst, null);
      }
      
      float x = 0;
      float y = 0;
      int bmpHeight = bitmapApp.getHeight();
      int bmpWidth = bitmapApp.getWidth();
      x = (vpwidth-bmpWidth*w)/2;
      // Adding 200 design pixels to the height lifts the centred logo by 100 scaled pixels.
      y = (vpheight - (bmpHeight+200)*w)/2;
      rtDst.set((int)x, (int)y, (int)(x+bmpWidth*w), (int)(y+bmpHeight*w));
      canvas.drawBitmap(bitmapApp, null, rtDst, null);
      
      
      bmpHeight = bitmapText.getHeight();
      bmpWidth = bitmapText.getWidth();
      x = (vpwidth-bmpWidth*w)/2;
      // The note image's top sits 40 scaled pixels above the lower margin h.
      y = vpheight - (h+40*w);
      rtDst.set((int)x, (int)y, (int)(x+bmpWidth*w), (int)(y+bmpHeight*w));
      canvas.drawBitmap(bitmapText, null, rtDst, null);
      
      paint.setTextSize(32*w);
      paint.setTypeface(tf);
      paint.setColor(0xffff0000);
      paint.setTextAlign(Paint.Align.CENTER);
      canvas.drawText(minfo, vpwidth/2, vpheight-(180*w), paint);
      
      // Releases the wait loop in downLoadSo.
      IsInit = true;
    }  
    
    /*下面开一条线程去下载网络文件*/
    @Override
    public void run() {  
    	downLoadSo();
    }
    
    public void startUpdate(){
    	new Thread(this).start();
    }
    
    /**
     * Alternative to the download: shows Device.getUpdateString about every 33 ms (1000/30 in
     * integer division) until stopUpdate is called.
     */
    public void startUpdate2() {
		new Thread(){
            @Override
            public void run() {
            	while(!mStoped){
                    try {
                        Thread.sleep(1000/30);
                        Cocos2dxActivity.getContext().runOnUiThread(new Runnable() {
                            public void run() {
                            	String minfo = Device.getUpdateString();
                            	updateProgress(minfo);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }
    
    public void stopUpdate(){
    	mStoped = true;
    }
    
}//class UpDateView
