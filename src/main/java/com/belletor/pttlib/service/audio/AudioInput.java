/*
 * Captures microphone audio on its own thread and reduces each read to a 160-sample frame. It runs
 * noise suppression and gain control on the frame, Opus-encodes it and sends the frames in groups
 * of 24 as UDP voice packets through the service. startRecording launches that thread.
 * stopRecording clears mRecording, joins the thread and then moves a copy of the sent packets into
 * a five-slot history array shared with the caller. Volume levels and the local talking state go
 * to the service's audio host, and shutdown frees the native encoder, noise and gain state.
 */
package com.belletor.pttlib.service.audio;

import android.annotation.SuppressLint;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;
import android.util.Log;

import com.belletor.pttlib.jni.OpusAudio;
import com.belletor.pttlib.jni.WebRtcAudio;
import com.belletor.pttlib.service.InterpttProtocolHandler;
import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.service.model.MyAudioRecord;
import com.belletor.pttlib.service.model.User;
import com.belletor.pttlib.utils.LibSettings;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

public class AudioInput implements Runnable, Observer {
	private final InterpttService mService;
	/**
	 * Tells the capture loop to stop taking new input; written by stopRecording and read by the
	 * recording thread.
	 */
	private volatile boolean mRecording;

	/**
	 * Together with sumAvg, this averages the per-frame peaks over 5 frames before each volume
	 * report.
	 */
	private int avgCount = 0;
	private short sumAvg = 0;
	private Object mRecordingLock = new Object();
	/**
	 * Stays true from startRecording until run finishes, so isRecording still reports true while
	 * the loop drains.
	 */
	private boolean mRecordThreadActive;
	/**
	 * Encoded frames waiting until 24 have been collected for one packet; only the recording
	 * thread touches it.
	 */
	private final LinkedList<byte[]> outputQueue = new LinkedList<byte[]>();
	
	private Thread recordThread;
	private AudioRecord audioRecord=null;
	private int recordingBufferSize;
	/**
	 * Static, like frameSize, so all instances share the rate chosen by the most recent
	 * constructor.
	 */
	private static int recordingSampleRate;


	private static int frameSize;
	
	private final short[] recordingBuffer;
	private long opusEncoder;
	private int audioBps;
	private MyAudioRecord[] mAudioBuffer;
	private int nsHandle;
	
	/**
	 * The sequence number written into each packet; run resets it to 200 and each packet advances
	 * it by 24.
	 */
	private int sendSequence=200;

	@SuppressLint({ "InlinedApi", "NewApi" })
	public AudioInput(InterpttService _mService, int _audioBps,MyAudioRecord [] _mAudioBuffer) {
		this.mService = _mService;
		// 24 frames of a packet fill the 720 bytes of bufData at 12000 bps at most
		this.audioBps = Math.min(_audioBps, 12000);
		this.mAudioBuffer = _mAudioBuffer;
		
		// The AGC is set up without a handle and freed by WebRtcAgcFree in shutdown, while the
		// noise suppressor's handle is kept in nsHandle.
		WebRtcAudio.WebRtcAgcInit(0L, 255L, 8000L);
		nsHandle = WebRtcAudio.WebRtcNsInit(8000);
		
		int[] recordSR = { 8000, 11025, 16000, 22050, 44100, 48000 };

		// Picks the first rate in the list whose minimum buffer size is positive, so 8000 wins
		// whenever the device supports it.
		for(int i:recordSR) {
			recordingBufferSize = AudioRecord.getMinBufferSize(i, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			
			if(recordingBufferSize > 0) { 
				recordingSampleRate = i; 
				break;
			}
		}

		// If no rate gave a positive size, the value left is the result for 48000, and only a
		// negative one aborts construction.
		if(recordingBufferSize < 0) {
			throw new RuntimeException("No recording sample rate found");
		}

		// This is one 20 ms read: 8000 gives 160 samples, 44100 gives 882.
		frameSize = (recordingSampleRate * 20 / 1000);
		this.recordingBuffer = new short[frameSize];

		// 8kHz单声道, VOIP模式(2048); 关闭VBR(4006)后设置码率(4002)
		opusEncoder = OpusAudio.opusEncoderCreate(8000, 1, 2048);
		OpusAudio.opusEncoderCtl(opusEncoder, 4006, 0);
		OpusAudio.opusEncoderCtl(opusEncoder, 4002, audioBps);

	}
	

	/**
	 * Collects a copy of every packet sent during the current recording; prepareRecord empties it
	 * and finishRecord files it.
	 */
	MyAudioRecord tmpBuffer=new MyAudioRecord();
	/**
	 * On the first call of a recording (talkerNick still empty) it stamps the current user and the
	 * packet size, then appends the packet bytes.
	 */
	private void doRecord(byte[] buffer, int size){
		int payloadLength =tmpBuffer.payloadLength;
		if(tmpBuffer.talkerNick.length()==0){
			if(mService!=null && mService.getCurrentUser()!=null){
				User me = mService.getCurrentUser();
				tmpBuffer.talkerId = me.iId;
				tmpBuffer.talkerCid= me.getChannel().id;
				tmpBuffer.talkerNick= me.nick;
			}
			tmpBuffer.frameSize=size;
		}
		
		// A packet that would overflow the record buffer is silently not stored.
		if(payloadLength+size<=tmpBuffer.buffer.length){
			System.arraycopy(buffer, 0, tmpBuffer.buffer, payloadLength, size);
			tmpBuffer.payloadLength +=size;
		}
	}

	private void prepareRecord(){		
		tmpBuffer.clear();
	}
	
	/**
	 * Shifts the history one slot so the new record sits at index 0 and the old index 4 is
	 * dropped; entries 0 to 3 must be non-null because each is cloned.
	 */
	private void finishRecord(){
		if(tmpBuffer.talkerNick.length()==0 || tmpBuffer.buffer.length==0){
			tmpBuffer.clear();
		} else {
			//将最新录音放在首位，其余录音依次后移一位.
			mAudioBuffer[4]=mAudioBuffer[3].clone();
			mAudioBuffer[3]=mAudioBuffer[2].clone();
			mAudioBuffer[2]=mAudioBuffer[1].clone();
			mAudioBuffer[1]=mAudioBuffer[0].clone();
			mAudioBuffer[0]=tmpBuffer.clone();
			if(mService != null){
				mService.notifyRecordFinished();
			}
		}
	}
	
	/**
	 * Reports the thread flag, not mRecording, so a stop request still counts as recording until
	 * run exits.
	 */
	public boolean isRecording() {
		return mRecordThreadActive;
	}
	
	/**
	 * Reused output buffer for the nearest-sample reduction to 160 samples.
	 */
	short[] resampled = new short[160];

	
	
	@Override
	public final void run(){
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Arrays.fill(recordingBuffer, (short)0);
		sendSequence=200;
	
		try{
			int mRecordMode = LibSettings.getInstance(mService).getRecordMode();
			// Record mode 0 uses the raw MIC source, and any other value uses VOICE_COMMUNICATION.
			if(mRecordMode == 0) {
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 
						recordingSampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
			}else{
				audioRecord = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 
						recordingSampleRate, AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, recordingBufferSize);
			}
			// Any failure to create or start the recorder reports onRecordFail and ends the thread
			// without sending anything.
			if(audioRecord==null || audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
				if(mService != null){
					mService.onRecordFail();
				}
				return;
			}
		}catch(IllegalArgumentException ex){
			ex.printStackTrace();
			if(mService != null){
				mService.onRecordFail();
			}
			return;
		}
		try{
			audioRecord.startRecording();
		}catch(IllegalStateException ise){
			if(mService != null){
				mService.onRecordFail();
				return;
			}
		}		
		if(audioRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
			if(mService != null){
				mService.onRecordFail();
			}
			return;
		}
		// After stop, capture continues until the queue reaches 24 frames and is sent, so the last
		// packet is full; a lost connection ends it at once.
		while(((this.mRecording) || (!this.outputQueue.isEmpty())) &&
				(mService!=null) && 
				(mService.getConnectionState()==InterpttService.ConnState.CONNECTION_STATE_CONNECTED)) {
			
			int read = audioRecord.read(recordingBuffer, 0, frameSize);

			if((read == AudioRecord.ERROR_INVALID_OPERATION) || (read == AudioRecord.ERROR_BAD_VALUE)) {
				mService.onRecordFail();
				break;
			}

			short[] rawData = null;
			// Example at 44100 Hz: ratio 882/160 = 5.5125, so sample 159 takes index round(876.49)
			// = 876, and the clamp guards indexes that round to the length.
			if(recordingBuffer.length != 160) {
				// Resample to 160 samples per frame by picking the nearest sample.
				float sampleRatio = recordingBuffer.length / (float)160;
				final int size = 160;
				for(int i=0; i<size; i++) {
					int index = Math.round(i * sampleRatio);
					if(index >= recordingBuffer.length) index = recordingBuffer.length-1;
					resampled[i] = recordingBuffer[index];
				}
				rawData = resampled;
			} else {
				rawData = recordingBuffer;
			}
			// Noise suppression runs first and its output feeds the gain control, both on exactly
			// 160 samples.
			short[] outData=WebRtcAudio.WebRtcNsProcess(nsHandle , rawData);
			
			//自动增益处理.
			short[] agcData=new short[160];  
			WebRtcAudio.WebRtcAgcFun(outData,agcData,160L);
				
			//取前20个采样中的最大值
			short amplitudeMax=0;
			// Only the first 20 samples are scanned and the peak starts at 0, so negative samples
			// never raise it.
			for(int i=0;i<20;i++){
				if(agcData[i]>amplitudeMax){
					amplitudeMax = agcData[i];
				}
				
			}
			//取5帧(100ms)内平均值
			sumAvg+=(amplitudeMax/5);
			avgCount++;
			// Each frame added a fifth of its peak, so sumAvg is the mean peak of the last 5
			// frames (100 ms).
			if(avgCount>=5){//100ms通知一次
				avgCount = 0;
				
				if(mService!=null&&mService.getmAudioHost()!=null){
					// A mean below 1024 is reported as 1024 on about one report in eight.
					if(sumAvg/1024==0&&new Random().nextInt(8)==0){
						sumAvg=1024;
					}
					mService.getmAudioHost().newVolumeData(sumAvg);	
				}
				sumAvg=0;
			}
			User me = mService.getCurrentUser();
			// The talking flag is raised on the first captured frame, before any packet is sent.
			if(me.isLocalTalking == false){
				
				me.isLocalTalking = true;
				if(mService!=null&&mService.getmAudioHost()!=null){
					mService.getmAudioHost().localUserTalkingChanged(me,true);
				}
			}
			
			// Bytes per 20 ms frame: at 12000 bps, 12000*20/1000/8 = 30, and 24 such frames fill
			// bufData exactly.
			int encodedLength = audioBps * 20 / 1000 / 8;
			byte[] output = new byte[encodedLength];
			synchronized(OpusAudio.class) {
				OpusAudio.opusEncode(opusEncoder, agcData, 160, output, encodedLength);
			}
			outputQueue.add(output);

			if(outputQueue.size() < 24) {    //1条消息只打包24帧约480ms
					continue;
			}
			
			byte[] newBuffer = new byte[1024];
			PacketDataStream pds = new PacketDataStream(newBuffer);
			
			// The queue is checked after every add, so it holds exactly 24 frames here and this
			// loop sends one packet.
			while(!outputQueue.isEmpty()) {
					//对各帧进行打包
					
					newBuffer[0] = (byte)(InterpttProtocolHandler.UDPMESSAGETYPE_UDPVOICEOPUS << 5);
					// rewind then next leaves the stream past the type byte written into
					// newBuffer[0].
					pds.rewind();
					pds.next();
					pds.writeLong(sendSequence);					
					
					sendSequence+= 24;
					// Always 720 bytes long; at lower bitrates the tail past pos stays zero but is
					// still appended.
					byte[] bufData = new byte[720];
					long pos=0;
					for(int i=0; i<24; i++) {
						byte[] opusAudio = outputQueue.poll();
						long size = opusAudio.length;
		
						System.arraycopy(opusAudio, 0, bufData, (int)pos, (int)size);
						pos +=size;
					}
					// The real payload length (24 times encodedLength) precedes the fixed 720-byte
					// block.
					pds.writeLong(pos);
					pds.append(bufData); 
					
					//发送数据包
					int size = pds.size();

					mService.sendUdpMessage(newBuffer, size, false);
					
					//在字头后插入3字节标记(0xcf,'F','+')，便于识别.
					byte[] recordPacket = new byte[728];
					recordPacket[0]=newBuffer[0];
					recordPacket[1]=(byte)0xcf;
					recordPacket[2]=(byte)0x46; ///F
					recordPacket[3]=(byte)0x2b; ///+
					
					// The record copy is 728 bytes: the type byte, the 3 marker bytes and the 724
					// bytes of newBuffer after its first byte.
					System.arraycopy(newBuffer, 1, recordPacket, 4, 724);	
					
					//把需要自发自收的数据包写入录音缓存，
					doRecord(recordPacket,728);
			
			}
		}
		

		// Cleanup runs only when the loop exits normally: it clears talking, releases the recorder
		// and lets a new recording start.
		User me = mService.getCurrentUser();
		if(me.isLocalTalking == true){ ///如果正在说话
			me.isLocalTalking = false;
			if(mService!=null&&mService.getmAudioHost()!=null){
				mService.getmAudioHost().localUserTalkingChanged(me,false);
			}
		}
		if(audioRecord!=null){
			audioRecord.stop();
		    audioRecord.release();
		}
		audioRecord=null;
		this.mRecordThreadActive = false;
	
	}
	
	/**
	 * Frees native state created in the constructor; call it once, after recording has stopped.
	 */
	public void shutdown() {
		if (opusEncoder!=0){
				OpusAudio.opusEncoderDestroy(opusEncoder);
		}
		WebRtcAudio.WebRtcAgcFree();
		
		WebRtcAudio.WebRtcNsFree(nsHandle);
		
		if(audioRecord!=null){
			audioRecord.release();
			audioRecord = null;
		}
	}

	/**
	 * A start while the previous thread is still draining is only logged and ignored.
	 */
	public void startRecording() {
		synchronized(this.mRecordingLock) {
			if(isRecording()) {
				Log.w("pttlib","Attempted to start recording while an AudioRecord was still running!");
			}else {
				this.mRecordThreadActive = true;
				this.mRecording=true;
				recordThread=new Thread(this);
				recordThread.start();
				prepareRecord();
			}
		}
	}

	/**
	 * Blocks the caller until the recording thread has sent its last packet and exited.
	 */
	public void stopRecording() {
		synchronized(this.mRecordingLock) {
			if(!isRecording()){
				return;
			}
			this.mRecording = false;
			try {
				recordThread.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Runs after the join, so the thread no longer appends to tmpBuffer while it is filed.
		finishRecord();

	}

	/**
	 * Observer callback that ignores its notifications.
	 */
	@Override
	public void update(Observable observable, Object data) {
	}
}
