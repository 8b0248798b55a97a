/*
 * Plays other users' voice through an 8 kHz mono AudioTrack on a dedicated thread.
 * addFrameToBuffer hands each packet to a per-user AudioUser, and when that user has data ready
 * the handler registers it in userPackets and wakes the thread. audioLoop mixes one 160-sample
 * frame from each ready user, then mutes it or doubles it with clipping and writes it to the
 * track, which starts once enough samples are queued. With no ready user it waits and pauses the
 * track after 5 s of silence. Outside playback mode it reports volume and talking changes to the
 * audio host.
 */
package com.belletor.pttlib.service.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;
import android.util.Log;

import com.belletor.pttlib.service.InterpttService;
import com.belletor.pttlib.service.PacketDataStream;
import com.belletor.pttlib.service.model.User;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class AudioOutput implements Runnable {
    /**
     * Milliseconds with no ready user before the track is paused.
     */
    private static final int standbyTreshold = 5000;
    private final AudioTrack at;
    /**
     * Adds a user to userPackets only if absent and wakes a waiting audio thread; a null player is
     * ignored.
     */
    private final AudioUser.PacketReadyHandler packetReadyHandler = new AudioUser.PacketReadyHandler() {

			@Override
			public void packetReady(AudioUser player) {
				if (player != null) {
					synchronized (userPackets) {
						if (!userPackets.containsKey(player.getUser())) {
							userPackets.put(player.getUser(), player);
							userPackets.notify();
						}
					}
				}
			}
        
    };
    
    private boolean mDeafened=false;
    /**
     * In playback mode the volume and talking reports are skipped, and voice-off or a zero ring
     * volume does not mute.
     */
    private boolean mIsPlayback=false;

    /**
     * With a threshold of 1 these report the peak of each single mixed frame.
     */
    private short avgCount = 0;
	private short sumAvg = 0;
	
    /**
     * Users with data ready to mix, shared by the feeding thread and the audio thread; its monitor
     * is also the wait/notify object.
     */
    final Map<User, AudioUser> userPackets;
    /**
     * One AudioUser per User seen in addFrameToBuffer, created lazily and never removed until
     * stop.
     */
    private final Map<User, AudioUser> users;

    /**
     * Minimum track buffer in bytes, also used as the sample count that must be written before
     * play starts.
     */
    private final int minBufferSize;
    private boolean shouldRun;
    
    /**
     * Float accumulator for one 160-sample mixed frame.
     */
    final float[] tempMix;
    private InterpttService mService = null;
    private AudioOutputHost aoHost=null;

    public AudioOutput(InterpttService _mService, AudioOutputHost _aoHost,boolean _mIsPlayback) {

        tempMix = new float[160];
        userPackets = new HashMap<User, AudioUser>();
        users = new HashMap<User, AudioUser>();
        mService = _mService;
        aoHost = _aoHost;
    	mIsPlayback = _mIsPlayback;

        minBufferSize = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
        
        // 两倍最小缓冲，并按160采样的帧长对齐
        int targetSize = minBufferSize * 2;
        // Rounds up to a multiple of 160: a minimum of 1000 gives 2000, then ceil(12.5)*160 =
        // 2080, and the track gets 4160 bytes.
        targetSize = (int) Math.ceil(targetSize / 160.0) * 160;

        at = new AudioTrack(AudioManager.STREAM_MUSIC, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, targetSize * 2, AudioTrack.MODE_STREAM);

        shouldRun = true;
    }

    /**
     * Runs until stop clears shouldRun, then flushes, stops and releases the track, so the track
     * cannot be reused afterwards.
     */
    private void audioLoop() throws InterruptedException {
        int bufferedSize = 0;
        boolean playing = false;
        final short[] loopOut = new short[160];
        final List<AudioUser> playing_users = new LinkedList<AudioUser>();
        while(shouldRun) {
         	
            // Rebuilt every pass so only users with a ready frame are mixed.
            playing_users.clear();
            
            // Build list of incoming streams
            fillMixFrames(playing_users);

            // See if an audio stream is running.
            if(playing_users.size() > 0) {
                mix(loopOut, playing_users);
                
                //取前50个采样中的最大值作为音量
                if(mIsPlayback==false){//回放状态下不显示音量
	    			// The peak is read from the first 50 mixed samples, before muting or gain are
	    			// applied.
	    			short amplitudeMax=0;
	    			for(int i=0;i<50;i++){
	    				if(loopOut[i]>amplitudeMax){
	    					amplitudeMax = loopOut[i];
	    				}
	    				
	    			}
	    			sumAvg+=(amplitudeMax/1);

	    			avgCount++;
	    			if(avgCount>=1){
	    				avgCount = 0;
	    				
	    				if(sumAvg/1024==0&&new Random().nextInt(8)==0){
	    					sumAvg=1024;
	    				}
	    				final short volume = sumAvg;
	        			// Each report is made from a new thread after a 400 ms delay, and the host
	        			// is looked up from the service if it was not supplied.
	        			new Thread(new Runnable() {
							
							@Override
							public void run() {
									try{
	    		    					Thread.sleep(400);
	    		    				}catch(Exception e){
	    		    					
	    		    				}
									if(aoHost==null&&mService!=null){
										aoHost = mService.getmAudioHost();
									}
									
									if(aoHost!=null){
				    					aoHost.newVolumeData(volume);	
									}
							}
						}).start();
	    				
						sumAvg=0;
	    			}
                }
                
                boolean voiceOn=true;
                if(mService!=null){
                	voiceOn = mService.getVoiceOn();
                }

        		// Muting checks the ring stream volume, even though the track plays on the music
        		// stream.
        		AudioManager mAudioMgr = (AudioManager) mService.getSystemService(Context.AUDIO_SERVICE);
                final int currVolume = mAudioMgr.getStreamVolume(AudioManager.STREAM_RING);
                
                boolean volumeZero = false;
                if(currVolume==0){
                	volumeZero = true;
                }
                
                // mDeafened always mutes. Voice off or a zero ring volume mutes only when not in
                // playback mode.
                if(mDeafened||(!mIsPlayback&&(voiceOn==false||volumeZero==true))){////设置静音且不是回放
                	for(int i=0;i<loopOut.length;i++){
                		loopOut[i]=0;
                	}
                }else{//放大2倍并限幅
                	// Doubles each sample and saturates instead of wrapping: 0x2000 becomes
                	// 0x4000, while 0x5000 becomes 0x7fff.
                	for(int i=0;i<loopOut.length;i++){
                    	if(loopOut[i]>0x3fff){
                    		loopOut[i]=0x7fff;
                    	}else if(loopOut[i]<-0x4000){
                    		loopOut[i]=-0x8000;
                    	}else{
                    		loopOut[i]=(short)(loopOut[i]*2);
                    	}
                	}
                }

                at.write(loopOut, 0, loopOut.length);
                if(playing == false) {
                    bufferedSize += loopOut.length;
                    // Example: with a minimum of 640, play starts after the fourth 160-sample
                    // frame, and bufferedSize resets to 0.
                    if((bufferedSize >= minBufferSize) && (at.getState() != AudioTrack.STATE_UNINITIALIZED)) {
                        at.play(); // Start playback as soon as enough data is buffered.
                        playing = true;
                        bufferedSize = 0;
                    }
                }
            } else {
                // If the standby pause happened, playing becomes false, so the next frames must
                // refill the threshold before play resumes.
                playing = !pauseForInput() && playing;

                if((!playing) && (bufferedSize > 0)) {
                	Log.w("pttlib","AudioOutput: Stopped playing while buffered data present.");
                }
            }
        }

        if(at.getState() != AudioTrack.STATE_UNINITIALIZED) {
            at.flush();
            if(at.getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
                at.stop();
            }
            at.release();
        }
    }

    /**
     * Users with a buffered frame are queued for mixing and marked talking; users without one are
     * dropped from userPackets and marked not talking.
     */
    private void fillMixFrames(List<AudioUser> playing_users) {
        synchronized(userPackets) {
            Iterator<AudioUser> iter = userPackets.values().iterator();
            while(iter.hasNext()) {
               AudioUser au = iter.next();
            	User player = au.getUser();
            	   if(au.hasBuffer()) {
                        playing_users.add(au);
                        if(mIsPlayback==false){
                            if(player!=null && !player.isLocalTalking){
                            	player.isLocalTalking = true;
                            	if(aoHost==null&&mService!=null){
        							aoHost = mService.getmAudioHost();
        						}
        						if(aoHost!=null){
        							aoHost.localUserTalkingChanged(player,true);
        						}
                            }
                        }

                    } else {
                        // Removal through the iterator is required to change the map during this
                        // loop.
                        iter.remove();
                        if(mIsPlayback==false){
                            if(player!=null && player.isLocalTalking){
                            	player.isLocalTalking = false;
                            	if(aoHost==null&&mService!=null){
        							aoHost = mService.getmAudioHost();
        						}
        						if(aoHost!=null){
        							aoHost.localUserTalkingChanged(player,false);
        						}
                            }
                        }
                        
                    }
            }
        }
    }

    /**
     * Sums all users' samples in float, clamps the sum to [-1, 1] and scales it by 32767.
     */
    private void mix(short[] out, List<AudioUser> in) {    
        Arrays.fill(tempMix, 0.0f);

        for(AudioUser au : in) {
            // Each user's bufferSize must not exceed 160, the length of tempMix.
            for(int i=0; i<au.bufferSize; ++i) {
                tempMix[i] += au.buffer[i];
            }
        }

        for(int i=0; i<160; ++i) {
            float f = tempMix[i];
            f = f < -1.0f ? -1.0f : (f > 1.0f ? 1.0f : f);
            out[i] = (short) (f * 32767);
        }
    }

    /**
     * Returns true only if the track was paused; a user arriving within the threshold returns
     * false with the track still playing.
     */
    private boolean pauseForInput() throws InterruptedException {
        boolean sentSignal = false;
        
        // Don't go into standby immediately.
        synchronized(userPackets) {
            long sTime = System.currentTimeMillis();
            
            while((shouldRun) && (userPackets.isEmpty()) && ((sTime + standbyTreshold) > System.currentTimeMillis())) {
            	// The +1 keeps the timeout above zero, since wait(0) would wait with no time
            	// limit.
            	userPackets.wait(sTime + standbyTreshold - System.currentTimeMillis() + 1);			//限时等待，直到有消息加进来userPackets或超时
            }
            
            if((shouldRun) && (userPackets.isEmpty())) {	//这段只有在standbyTreshold 时间内，无消息进来时，才会运行
                if(at.getState() != AudioTrack.STATE_UNINITIALIZED) {
                    at.pause();
                }
                
                sentSignal=true;
                Log.i("pttlib","AudioOutput: Standby timeout reached. Audio paused.");
                
                // Once paused, it waits without a limit until a user is registered or stop
                // notifies.
                while((shouldRun) && (userPackets.isEmpty())) {		//死等，直到有消息来，有消息加进来userPackets，就往下走 。
                	userPackets.wait();
                }
            }
        }
        
        return sentSignal;
    }

    /**
     * The packet is passed on rewound to its start after the type byte is read.
     */
    public void addFrameToBuffer(User player, PacketDataStream pds) {
	    pds.next();//读取首字节(type)后复位
	    pds.rewind();
	    AudioUser au = users.get(player);
	    if(au == null) {
	        au = new AudioUser(player,mService,mIsPlayback);
	        users.put(player, au);
	    }

	    au.addFrameToBuffer(pds,this.packetReadyHandler);
	}

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
        try {
            audioLoop();
        } catch(InterruptedException e) {
            e.printStackTrace();
        }
    }
    
	public void setDeafened(boolean _isDeafened){
    	mDeafened=_isDeafened;
    }

    /**
     * The notify wakes a thread parked in pauseForInput so it sees shouldRun false and releases
     * the track.
     */
    public void stop() {
        shouldRun = false;
        synchronized(userPackets) {
            userPackets.notify();
        }

        for (Map.Entry<User, AudioUser> e : users.entrySet()) {
            e.getValue().destroy();
        }
        users.clear();
    }

    /**
     * When a user stops talking, registering them makes the loop play out their remaining data or
     * drop them from userPackets.
     */
    public void userTalking(User u, boolean talking) {
        if(this.users!=null){
        	 AudioUser au = this.users.get(u);
             if((au != null) && (!talking) && (this.packetReadyHandler != null)) {
                 this.packetReadyHandler.packetReady(au);
             }
        }
       
    }
}
