/*
 * Records microphone audio into a folder per user and per book. The constructor only builds the
 * folder path. StartRecord creates the folder and starts a MediaRecorder writing fileName plus
 * ".mp3" there. StopRecord stops and frees that recorder. isRecording reports which of the two
 * calls ran last with success.
 */
package com.talneza.molishuwu.util;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Environment;

import com.talneza.yixiaobu.R;

import java.io.File;

public class AudioRecorder{
    private MediaRecorder recorder;
    private String recordPath;
    private String filePath;
    
    private boolean isRecording;
    
    /**
     * The path is external storage, then the appDirectory string, "/record/", the user id, "/",
     * the bookID and "/". It needs ApplicationAttrs to hold user info when the object is built.
     */
    public AudioRecorder(Context context,String bookID){
        //初始化时确定录音文件的保存路径
        //sdcard下的路径

    	recordPath = Environment.getExternalStorageDirectory()+context.getString(R.string.appDirectory)+"/record/"+
    			ApplicationAttrs.getInstance().getUserInfo().getId()+"/"+bookID+"/";
    }
    
    /**
     * 开始录音
     * @param fileName 文件名
     */
    public void StartRecord(String fileName){
        File recordDir = new File(recordPath);
        // mkdirs creates any missing parent folders as well.
        if(!recordDir.exists()){
            recordDir.mkdirs();
        }
        
        // For example, fileName "p3" gives recordPath + "p3.mp3".
        filePath = recordPath + fileName + ".mp3";
        
        File file = new File(recordPath); 
        if(!file.exists()){
        	file.delete();
        }

        try {
	        // MediaRecorder needs this order: source, output format, output file and encoder, then
	        // prepare, then start.
	        recorder = new MediaRecorder();
	        //指定音频来源(麦克风)
	        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);  
	        //文件输出格式     
	        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);      
	        //设置输出文件的路径  
	        recorder.setOutputFile(filePath);  
	        //设置音频编码的格式  
	        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);      
	        //必须在设置声音编码格式、图像编码格式、输出格式之后
	        recorder.prepare();
	        recorder.start();
	        
	        isRecording=true;
        } catch (Exception e) {
			e.printStackTrace();
			// On any failure the half-set-up recorder is released and cleared, and isRecording is
			// not set to true.
			if (recorder != null){
				recorder.release();
				recorder = null;
			}
		}
    }
    
    /**
     * 停止录音
     */
    public void StopRecord(){
        try {
	        if (recorder != null){
	          //停止录音     
	          try {
	            // stop is attempted only when a recorder exists.
	            recorder.stop();
	          } catch (RuntimeException e) {
	            // stop throws when no audio came in yet, e.g. right after start; the recorder is
	            // still reset and released below.
	            e.printStackTrace();
	          }
	          //释放资源     
	          recorder.reset();
	          recorder.release();   
	        }
	        
	        // The field is cleared and the flag reset even when no recorder was active, so calling
	        // this twice does no harm.
	        recorder = null;
	        isRecording=false;
        } catch (Exception e) {
			e.printStackTrace();
		}
    }

	public boolean isRecording() {
		return isRecording;
	}

	public String getRecordPath() {
		return recordPath;
	}
}
