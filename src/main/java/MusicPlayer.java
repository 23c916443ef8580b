/*
 * Drives one MMAPI Player to play local files, reads the duration and the ID3v2 or ID3v1 text
 * fields of MP3 files, and copies a time range of an MP3 into a new file on a background thread.
 * Calls that restart the player (startPlayback, resume, fastForward, rewind) take
 * GameMidlet.settings.lock. The "started" event in playerUpdate releases it, so a second such call
 * fails until playback runs again, and paths that cannot reach that event release the lock
 * themselves. Position is kept as a wall-clock startTime in ms rather than read from the player:
 * seeks rebuild it, and a pause stores the position for the next "started" event.
 * PlayerCanvas.screenState is shared with the canvas: 52 while a start waits or after a device
 * error, 101 once playing, 102 when paused and 103 when stopped. A cut runs startCut, then run,
 * then cutFile, which works on the source fields opened by openFile and frees them through
 * openFile(null).
 */
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.StopTimeControl;
import javax.microedition.media.control.VolumeControl;



public final class MusicPlayer implements PlayerListener,Runnable
{
	/**
	 * Track length in µs from getDuration, read on the first "started" event after startPlayback;
	 * fastForward treats -1 (unknown) as being past the end.
	 */
	long duration=0L;
	private Player player;
	PlayerCanvas canvas;
	/**
	 * Playback position in ms saved by pause; the "started" event after resume rebuilds startTime
	 * from it.
	 */
	private long pausedPosition=0L;
	/**
	 * Wall-clock ms at which media time zero would have played, so the current position is now
	 * minus startTime.
	 */
	private long startTime;
	/**
	 * Start position in µs of the last startPlayback, clamped at 0, turned into startTime when its
	 * "started" event arrives.
	 */
	private long mediaTimeOffset=0L;
	/**
	 * started is set by startPlayback and paused by pause, and both hold until the next "started"
	 * event, which uses them to choose how to rebuild startTime. Seeks leave both false, so the
	 * startTime they compute stands.
	 */
	private boolean started=false;
	private boolean paused=false;
	/**
	 * Number of tag slots, from 0 (TIT2, title) to 7 (TCON, genre); also the row index where the
	 * tag readers put the detected encoding.
	 */
	private int frameCount=8;
	/**
	 * Row count used with readAll, the most frames kept.
	 */
	private int maxFrames=1000;
	
	/**
	 * Volume step from 0 to maxVolume-1; static maxVolume is set before instance fields, so this
	 * starts at 9/2 = 4.
	 */
	public int volume=maxVolume/2;
	/**
	 * Steps are multiplied by this to give VolumeControl levels: step 8 gives 104, which setLevel
	 * limits to 100.
	 */
	private int volumeScale=13;
	public static int maxVolume=9;
	public boolean muted=false;
	public int pendingState=0;
	public boolean looping=false;
	
	/**
	 * Kept so fastForward can read the stop time set by startPlayback.
	 */
	StopTimeControl stopTimeControl=null;
	/**
	 * Last path resolved by resolveSongName.
	 */
	String lastSongName="";
	
	public MusicPlayer(PlayerCanvas canvas)
	{
		this.canvas=canvas;
	}
	
	/**
	 * Returns the path to play. When song.path differs from the last resolved path, FileStore
	 * names are restored and the track resolved, and a non-null result is remembered. In all other
	 * cases, including a null result, song.path is used as is. A null song.path throws on equals,
	 * which loadSong catches.
	 */
	private String resolveSongName(Track song)
	{
		String path=null;
		if(!song.path.equals(lastSongName))
		{
			FileStore.restoreAllFilenames();	
			if((path=FileStore.resolveName(song))!=null)
				lastSongName=path;
		}
		
		if(path==null)
		{
			path=song.path;
		}
		
		return path;
	}
	
	/**
	 * Replaces any open player with a new one for the track, realized and prefetched so that start
	 * can follow at once, and returns false on any failure. Volume and mute are applied only after
	 * the player exists, because both act only on an open player. The listener is added here, so
	 * events of the new player reach playerUpdate.
	 */
	public final boolean loadSong(Track song)
	{
		String url=null;
		String filepath=null;
		try
		{
			// A closed player is skipped, since MMAPI throws IllegalStateException when stop is
			// called on a closed Player.
			if(player!=null&&player.getState()!=Player.CLOSED)
			{
				player.stop();
				player.deallocate();
				player.close();
			}
			player=null;
			filepath=resolveSongName(song);
			url="file:///"+filepath;
			if(filepath==null)
			{
				return false;
			}
			player=Manager.createPlayer(url);
			if(player==null)
			{
				return false;
			}
			player.realize();
			player.prefetch();
			player.addPlayerListener(this);
			applyVolume(volume);
			setMuted(muted);
		}
		catch(Exception exp)
		{
			return false;
		}
		catch(Error err)
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Maps player events onto screenState and the control lock. "started" completes a
	 * startPlayback, resume or seek: it rebuilds startTime from whichever flag is set and releases
	 * the lock. The end of the media or of the stop time acts only in state 101, moving to the
	 * next track or to state 103.
	 */
	public final void playerUpdate(Player player,String event,Object eventData)
	{	
		if(event.equals("deviceUnavailable")||event.equals("error"))
		{
			// Taken when free. A start or seek that waits for its "started" event, which this
			// thread would deliver, already holds it.
			GameMidlet.settings.lock(true);
			PlayerCanvas.screenState=52;
			started=false;
			paused=false;
			canvas.infoVisible=true;
		}
		else if(event.equals("deviceAvailable"))
		{
			canvas.exitRequested=true;
			return;
		}
		else if(event.equals("started"))
		{
			// Example: startPlayback at 5,000,000 µs sets mediaTimeOffset to 5,000,000, so
			// startTime = now - 5,000 ms and getPosition reports 5,000 at once.
			if(started)
			{
				duration=player.getDuration();
				startTime=System.currentTimeMillis()-mediaTimeOffset/1000L;
			}
			else if(paused)
				startTime=System.currentTimeMillis()-pausedPosition;
			PlayerCanvas.screenState=101;
			started=false;
			paused=false;
			// the lock taken by the control operation is released once playback runs
			GameMidlet.settings.lock(false);
		}
		else if(
			event.equals("endOfMedia")||
			event.equals("stoppedAtTime")
		)
		{
			// In the alternate layout playback stops and the play position returns to the
			// selection start. Otherwise the next track is tried, and playback stops with the menu
			// at its first entry only when there is none.
			switch(PlayerCanvas.screenState)
			{
				case 101:
				if(PlayerCanvas.altLayout)
				{
					stopPlayback();
					PlayerCanvas.screenState=103;
					canvas.playPosition=canvas.selectionStart;
				}
				else if(!canvas.playNextTrack())
				{
					stopPlayback();
					PlayerCanvas.screenState=103;
					canvas.menuIndex=0;
				}
			}
		}
	}
	
	/**
	 * Clears both flags and closes the player; the field keeps the closed player, for which
	 * getState then reports CLOSED.
	 */
	public final void release()
	{
		started=false;
		paused=false;
		if(player!=null&&player.getState()!=Player.CLOSED)
		{
			player.deallocate();
			player.close();
		}
	}
	
	/**
	 * Loads a track and starts it at startTime (µs), stopping at stopTime when that is a valid
	 * point inside the track. Returns false with no effect when the lock is already held. On
	 * success the lock stays held until the "started" event; on failure resetState frees it and an
	 * alert is shown.
	 */
	public final boolean startPlayback(Track song,long startTime,long stopTime)
	{
		if(!GameMidlet.settings.lock(true))
		{
			return false;	
		}
		try
		{
			if(canvas.playlist!=null&&canvas.playlist.get(canvas.playlist.currentIndex)!=null)
				canvas.playlist.get(canvas.playlist.currentIndex).marked=true;
			
			PlayerCanvas.screenState=52;
			canvas.resetScroll();
			if(loadSong(song))
			{
				player.stop();
				player.setMediaTime(startTime);
				if(stopTimeControl!=null)
				{
					stopTimeControl=null;
				}
				// A stop time is set only when it lies strictly between the start and the track
				// length. -1 means none, and an unknown length (-1) also leaves none. Example:
				// start 0 and stop 30,000,000 in a 200,000,000 µs track sets it.
				if(stopTime!=-1&&stopTime<player.getDuration()&&stopTime>startTime)
				{
					stopTimeControl=(StopTimeControl)player.getControl("StopTimeControl");
					if(stopTimeControl!=null)
					{
						stopTimeControl.setStopTime(stopTime);
					}
				}
				
				// A negative start counts as position 0, as setMediaTime clamps negative times to
				// 0.
				if(startTime<0)
				{
					mediaTimeOffset=0;
				}
				else
					mediaTimeOffset=startTime;	
				
				player.start();
				// Marks this start for the "started" event, which reads the duration and derives
				// startTime from mediaTimeOffset.
				started=true;
				return true;
			}
		}
		catch(Exception e)
		{
		}
		catch(Error et)
		{
		}
		
		// Reached when loading fails or any step throws.
		resetState();
		canvas.menus.showAlert(canvas.strings.get((byte)62),canvas.strings.get((byte)74));
		return false;
	}
	
	/**
	 * Puts the screen in the stopped state and releases the lock, for paths where no "started"
	 * event will.
	 */
	private static void resetState()
	{
		PlayerCanvas.screenState=103;
		GameMidlet.settings.lock(false);
	}
	
	/**
	 * Length in µs, or -1 when there is no open player or the call throws.
	 */
	public final long getDuration()
	{
		try
		{
			if(player!=null&&player.getState()!=Player.CLOSED)
				return player.getDuration();	
		}
		catch(Exception ex)
		{}
		return -1;
	}
	
	/**
	 * Stops a started player and records the position in ms for resume; it does nothing in any
	 * other state and takes no lock. The player is moved to the clock-derived position, and the µs
	 * that setMediaTime reports it reached become pausedPosition. Example: startTime 10,000 ms
	 * before now gives media time 10,000,000 and pausedPosition 10,000.
	 */
	public final void pause()
	{
		try
		{
			if(player==null||player.getState()!=Player.STARTED){
				return;
			}
			player.stop();
			pausedPosition=player.setMediaTime(1000L*(System.currentTimeMillis()-startTime))/1000L;
			paused=true;
			PlayerCanvas.screenState=102;
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Restarts the player. The lock stays held until the "started" event, where the paused flag
	 * makes startTime come from pausedPosition.
	 */
	public final void resume()
	{
		if(!GameMidlet.settings.lock(true))
		{
			return;	
		}
		
		try
		{
			if(player!=null&&player.getState()!=Player.CLOSED)
			{
				player.start();
				
			}
			// Without a player no "started" event will release the lock.
			else
				resetState();
		}
		catch(Exception e)
		{
			resetState();	
		}
	}
	
	/**
	 * Stops playback and returns to the start, since a negative media time is clamped to 0. Takes
	 * no lock and leaves screenState to the caller.
	 */
	public final void stopPlayback()
	{
		try
		{
			started=false;
			paused=false;
			if(player!=null&&player.getState()!=Player.CLOSED)
			{
				player.stop();
				player.setMediaTime(-1);
			}
		}	
		catch(Exception ex)
		{
		}
	}
	
	/**
	 * Seeks forward by inc µs from the clock-derived position and restarts, but only while the
	 * player is started and the screen is in state 101. A seek that stays in range keeps the lock
	 * until the "started" event. A target past the end acts like the end of the media.
	 */
	public final void fastForward(long inc)
	{	
		if(!GameMidlet.settings.lock(true))
		{
			return;	
		}
		try
		{
			if(player!=null&&player.getState()==Player.STARTED)
			{
				player.stop();
				// The position comes from the clock, not from getMediaTime; setMediaTime returns
				// the µs actually reached, and inc is added to that.
				long target=player.setMediaTime(1000L*(System.currentTimeMillis()-startTime))+inc;
				if(PlayerCanvas.screenState==101)
				{
					if(!PlayerCanvas.altLayout)
					{
						if(duration==-1||target>duration)
						{
							// Released first, because startPlayback refuses to run while the lock
							// is held.
							GameMidlet.settings.lock(false);
							
							if(!canvas.playNextTrack())
							{
								player.setMediaTime(-1);
								player.stop();
								PlayerCanvas.screenState=103;
								canvas.menuIndex=0;
							}
							return;
						}
						else
						{
							long position=player.setMediaTime(target);
							// Rebuilds startTime from the position reached: 42,000,000 µs gives
							// now - 42,000 ms.
							startTime=System.currentTimeMillis()-position/1000L;
							player.start();
							return;
						}
					}
					else
					{
						long thresholdL;
						// StopTimeControl.RESET means no stop time, so the track end is the limit.
						if(stopTimeControl==null||stopTimeControl.getStopTime()==StopTimeControl.RESET)
						{
							thresholdL=duration;
						}
						else
						{
							thresholdL=stopTimeControl.getStopTime();
						}
						// In this layout the stop time, when set, is the limit. Passing it rewinds
						// and stops, and the last line frees the lock because nothing restarts.
						if(duration==-1||target>thresholdL)
						{
							player.setMediaTime(-1);
							player.stop();
							PlayerCanvas.screenState=103;
							canvas.playPosition=canvas.selectionStart;
						}
						else
						{
							long position=player.setMediaTime(target);
							startTime=System.currentTimeMillis()-position/1000L;
							player.start();
							return;
						}
					}	
				}
			}
		}
		catch(Exception exp)
		{
			resetState();	
			return;
		}
		
		// Reached when nothing restarted the player, so no "started" event will free the lock.
		GameMidlet.settings.lock(false);
	}
	
	/**
	 * Seeks back by dec µs, clamped at 0, and restarts; the "started" event frees the lock.
	 * Example: position 3,000,000 and dec 5,000,000 give target 0. Unlike fastForward it does not
	 * check screenState.
	 */
	public final void rewind(long dec)
	{
		if(!GameMidlet.settings.lock(true))
		{
			return;	
		}
		try
		{
			if(player==null||player.getState()!=Player.STARTED)
			{
				// nothing restarts, so no "started" event will release the lock
				GameMidlet.settings.lock(false);
				return;
			}
			player.stop();
			long target=player.setMediaTime(1000L*(System.currentTimeMillis()-startTime))-dec;
			if(target<0)
				target=0;
			long position=player.setMediaTime(target);
			startTime=System.currentTimeMillis()-position/1000L;
			
			player.start();
		}
		catch(Exception exp)
		{
			resetState();
			return;
		}
	}

	/**
	 * Sets the level for step i. Without an open player it has no effect, and exceptions, such as
	 * those from a missing VolumeControl, are ignored.
	 */
	private void applyVolume(int i)
	{
		try
		{
			if(player!=null&&player.getState()!=Player.CLOSED)
			{
				VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
				vc.setLevel(i*volumeScale);
			}
		}
		catch(Exception exp)
		{
		}
	}
	
	/**
	 * While muted the step does not change; the upper bound is maxVolume-1, which is 8.
	 */
	public final void volumeUp()
	{
		if(!muted)
		{
			volume++;
			if(volume>=maxVolume)
				volume=maxVolume-1;
			applyVolume(volume);	
		}
	}
	
	public final void volumeDown()
	{
		if(!muted)
		{
			volume--;
			if(volume<0)
				volume=0;
			applyVolume(volume);
		}	
	}
	
	private void applyMute()
	{
		try
		{
			if(player!=null&&player.getState()!=Player.CLOSED)
			{
				VolumeControl vc=(VolumeControl)player.getControl("VolumeControl");
				vc.setMute(muted);
			}
		}
		catch(Exception exp)
		{
		}
	}
	
	/**
	 * The flag is kept even without a player, and loadSong applies it to each new player.
	 */
	public final void setMuted(boolean m)
	{
		muted=m;
		applyMute();
	}
	/**
	 * Returns the Player state constant, or -100 without a player, a value none of the Player
	 * constants use.
	 */
	public final int getState()
	{
		if(player!=null)
			return player.getState();
		return -100;
	}
	
	
	/**
	 * Reads the text frames of an ID3v2.2 or ID3v2.3 tag at the start of the stream. Without
	 * readAll, row t holds the last frame found for slot t, and unfilled rows keep 50 zero bytes;
	 * with readAll, recognised frames are stored in the order read. Row frameCount gets the
	 * detected encoding in byte 0. Returns null when the stream cannot be opened, the header is
	 * short, or the version is neither 2 nor 3.
	 */
	private byte[][] readId3v2(Mp3Stream stream,boolean readAll)
	{
		int j=0;
		int encodingOfTag=-1;
		boolean encodingConfirmed=false;
		InputStream input=null;
		if((input=stream.openStream())==null)
			return null;
		byte[][] ret=null;
		
		if(readAll)
			ret=new byte[maxFrames][50]; 
		else
			ret=new byte[frameCount+1][50];
		try
		{
			// The three-byte "ID3" marker is skipped without being checked; the next byte is the
			// major version.
			if(input.skip(3)!=3)
			{
				input.close();
				return null;
			}
			
			int version=input.read();
			if(version!=-1&&(version==2||version==3))
			{
				// Skips the revision and flags bytes.
				if(input.skip(2)!=2)
				{
					input.close();
					return null;
				}
				byte[] cache=new byte[4];
				if(input.read(cache,0,4)!=4)
				{
					input.close();
					return null;
				}
				// tag size is stored as a synchsafe integer, 7 bits per byte
				int cutLength=(cache[0]<<21&0x1fe00000|cache[1]<<14&0x001fc000|cache[2]<<7&0x00003f80|cache[3]&0x0000007f);
				
				if(version==2)
					cache=new byte[3];
				int readLength;
				int frameLength=0;
				// i counts the bytes consumed; the loop ends once it passes the tag size or a read
				// comes up short.
				for(int i=0;i<=cutLength;)
				{
					int type=0;
					String idf;
					if(version==3)
					{
						if((readLength=input.read(cache,0,4))!=4)
							break;
						i+=readLength;
						idf=new String(cache);
						if(idf.equals("TOPE"))
							type=6;
						else if(idf.equals("TCOM"))
							type=5;
						else if(idf.equals("TCON"))
							type=7;
						else if(idf.equals("COMM"))
							type=4;
						else if(idf.equals("TYER"))
							type=3;
						else if(idf.equals("TALB"))
							type=2;
						else if(idf.equals("TPE1"))
							type=1;
						else if(idf.equals("TIT2"))
							type=0;
						else
							type=-1;
						
						if((readLength=input.read(cache,0,4))!=4)
							break;
						i+=readLength;
						// ID3v2.3 frame sizes are plain 32-bit big-endian values, not synchsafe.
						// The decrement removes the text encoding byte and leaves the text length;
						// a size of 0, as in padding, gives -1 and ends the loop.
						frameLength=(cache[0]<<24&0xff000000|cache[1]<<16&0x00ff0000|cache[2]<<8&0x0000ff00|cache[3]&0x000000ff);
						frameLength--;
						if(frameLength<0)
							break;
						// Only texts of up to 50 bytes are kept: the two flag bytes and the
						// encoding byte are skipped and the text is read. Longer frames are
						// skipped whole, encoding byte included, and fill no slot.
						if(frameLength<=50)
						{
							if((readLength=(int)input.skip(3))!=3)
								break;
							i+=readLength;
						}
						else
						{
							if((readLength=(int)input.skip(3+frameLength))!=3+frameLength)
								break;
							i+=readLength;
							continue;
						}
					}
					else
					{
						if((readLength=input.read(cache,0,3))!=3)
							break;
						i+=readLength;
						idf=new String(cache);
						if(idf.equals("TOA"))
							type=6;
						else if(idf.equals("TCM"))
							type=5;
						else if(idf.equals("TCO"))
							type=7;
						else if(idf.equals("COM"))
							type=4;
						else if(idf.equals("TYE"))
							type=3;
						else if(idf.equals("TAL"))
							type=2;
						else if(idf.equals("TP1"))
							type=1;
						else if(idf.equals("TT2"))
							type=0;
						else
							type=-1;
						
						if((readLength=input.read(cache,0,3))!=3)
							break;
						i+=readLength;
						frameLength=(cache[0]<<16&0x00ff0000|cache[1]<<8&0x0000ff00|cache[2]&0x000000ff);
						frameLength--;
						if(frameLength<0)
							break;
						if(frameLength<=50)
						{
							if((readLength=(int)input.skip(1))!=1)
								break;
							i+=readLength;	
						}
						else
						{
							// version 2 frames have no flags: only the encoding byte precedes the text
							if((readLength=(int)input.skip(1+frameLength))!=1+frameLength)
								break;
							i+=readLength;
							continue;
						}
					}
					// Frames with an unknown ID are still read here, which moves the stream on,
					// and are then dropped.
					byte[] frame=new byte[frameLength];
					if((readLength=input.read(frame,0,frameLength))!=frameLength)
						break;
					i+=readLength;
					
					int detected=-1;
					// Encoding is detected only on title, artist, album, composer and
					// original-artist texts. The first result is kept, and later ones replace it
					// until a result of 0, 2 or 3 fixes it.
					if((type==6||type==5||type==2||type==1||type==0))
						detected=Charsets.detectEncoding(frame);
					if(!encodingConfirmed&&detected!=-1)
					{
						encodingOfTag=detected;
						if(detected==0||detected==2||detected==3)
							encodingConfirmed=true;
					}
					
					if(readAll)
					{
						if(type!=-1)
							ret[j++]=frame;
					}
					else if(type!=-1)
						ret[type]=frame;
				}
				
				ret[frameCount][0]=(byte)encodingOfTag;
				input.close();
				return ret;
			}
			input.close();
			return null;
		}
		catch(Exception e)
		{
		
		}
		return ret;
	}
	
	/**
	 * Reads the 128-byte ID3v1 block from Mp3Stream into the same slots as readId3v2. Title,
	 * artist and album sit at offsets 3, 33 and 63 (30 bytes each), the year at 93 (4 bytes), the
	 * comment at 97 (30 bytes) and the genre at 127. Returns null when the stream has no such
	 * block, and unfilled rows keep 30 zero bytes.
	 */
	private byte[][] readId3v1(Mp3Stream stream)
	{
		byte[][] ret=new byte[frameCount+1][30];
		byte[] buff;
		if((buff=stream.id3v1Tag())==null)
			return null;
		int offset=3;
		int encodingOfTag=-1;
		boolean encodingConfirmed=false;
		try
		{
			// Each field is copied only when stream.length is beyond the field's last byte: the
			// title ends at 32 and needs a length above 32.
			if(stream.length>32)
			{
				byte[] cache=new byte[30];
				for(int i=0;i<30;i++)
					cache[i]=buff[i+offset];
				// The title's encoding result always counts; artist and album can replace it until
				// a result of 0, 2 or 3 fixes it.
				int temp=Charsets.detectEncoding(cache);
				if(temp!=-1)
				{
					encodingOfTag=temp;
					if(encodingOfTag==0||encodingOfTag==3||encodingOfTag==2)
						encodingConfirmed=true;
				}
				ret[0]=cache;
			}
			if(stream.length>62)
			{
				offset+=30;
				byte[] cache=new byte[30];
				for(int i=0;i<30;i++)
					cache[i]=buff[i+offset];
				int temp=Charsets.detectEncoding(cache);
				if(!encodingConfirmed&&temp!=-1)
				{
					encodingOfTag=temp;
					if(encodingOfTag==0||encodingOfTag==3||encodingOfTag==2)
						encodingConfirmed=true;
				}
				ret[1]=cache;
			}
			if(stream.length>92)
			{
				offset+=30;
				byte[] cache=new byte[30];
				for(int i=0;i<30;i++)
					cache[i]=buff[i+offset];
				int temp=Charsets.detectEncoding(cache);
				if(!encodingConfirmed&&temp!=-1)
				{
					encodingOfTag=temp;
					if(encodingOfTag==0||encodingOfTag==3||encodingOfTag==2)
						encodingConfirmed=true;
				}
				ret[2]=cache;
			}
			if(stream.length>96)
			{
				offset+=30;
				byte[] cache=new byte[4];
				for(int i=0;i<4;i++)
					cache[i]=buff[i+offset];
				ret[3]=cache;
			}
			if(stream.length>126)
			{
				offset+=4;
				byte[] cache=new byte[30];
				for(int i=0;i<30;i++)
					cache[i]=buff[i+offset];
				ret[4]=cache;
			}
			offset+=30;
			// The genre number is stored as its decimal text, which parseGenre reads.
			ret[7]=String.valueOf(buff[offset]&0xFF).getBytes();
			ret[frameCount][0]=(byte)encodingOfTag;
		}
		catch(Exception exp)
		{
		}
		return ret;
	}
	
	/**
	 * Source opened by openFile for cutting: header is its first frame header and headerBytes that
	 * frame's bytes, and loaded is true only when everything opened.
	 */
	public FrameHeader header=null;
	public String currentPath=null;
	public long fileSize=-1;
	public Mp3Stream reader=null;
	public boolean loaded=false;
	public byte[] headerBytes=null;
	public InputStream stream=null;
	/**
	 * Opens songpath, finds its first MP3 frame and fills a 10-row table. Row 0 holds the duration
	 * as 8 big-endian bytes, rows 1 to 8 the tag slots and row 9 the encoding byte. Returns null
	 * when the file cannot be sized, opened or parsed, or has no frame header.
	 */
	public final byte[][] readTags(String songpath,boolean readAll)
	{
		InputStream stream=null;
		Mp3Stream mp3=null;
		FrameHeader header=null;
		byte[][] ret=null;
		if(readAll)
			ret=new byte[maxFrames][50]; 
		else
			ret=new byte[frameCount+1+1][50];
		long fileLength=0;
		try
		{
			if((fileLength=FileStore.fileSize(songpath))==-1)
			{
				return null;
			}
			if((stream=FileStore.openInputStream(songpath))==null)
			{
				return null;
			}
		}
		catch(Exception ex)
		{
			return null;
		}
		try
		{
			mp3=new Mp3Stream(stream,fileLength);
		}
		catch(Exception ex)
		{
			try
			{
				stream.close();
			}
			catch(Exception ex2)
			{}
			return null;
		}
		
		try{
			if((header=mp3.nextHeader())==null)
			{
				mp3.close();
				return null;
			}
			
			long dataLength=mp3.dataEnd()-mp3.dataStart();
			if(!readAll)
			{
				// The duration comes from the first frame header and the byte count between data
				// start and end. It is stored high byte first, so 0x0102 leaves 0x01 in byte 6 and
				// 0x02 in byte 7; loadTags reads it back.
				long dur=header.durationFor((int)dataLength);
				for(int i=0;i<8;i++)
				{
					ret[0][7-i]=(byte)(dur&0x00000000000000ffL);
					dur>>=8;
				}	
				
				byte[][] tags=null;
				if((tags=readId3v2(mp3,false))!=null)
				{
					for(int i=0;i<frameCount;i++)
						ret[i+1]=tags[i];
					ret[frameCount+1]=tags[frameCount];
				}
				else
				{
					// The ID3v2 read moved the stream, so it is reset before the ID3v1 block is
					// read.
					mp3.reset(stream);
					if((tags=readId3v1(mp3))!=null)
					{
						for(int i=0;i<frameCount;i++)
							ret[i+1]=tags[i];
						ret[frameCount+1]=tags[frameCount];
					}
				}
				mp3.close();
				return ret;
			}
			mp3.close();
		}
		catch(Exception e)
		{
			ret=null;
			try
			{
				stream.close();
			}
			catch(Exception ex)
			{}
		}
		return ret;
	}
	
	/**
	 * Releases the previous source, then opens filePath and reads its first frame; openFile(null)
	 * only releases. Sets loaded and returns true only when stream, reader and header are all
	 * present. cutFile takes the stream position afterwards to be byteIndex.
	 */
	private boolean openFile(String filePath)
	{
		long fileLength=0;
		loaded=false;
		try
		{
			if(stream!=null)
			{
				stream.close();
				stream=null;
			}
			if(reader!=null)
			{
				reader.close();
				reader=null;
			}
			if(header!=null)
			{
				header=null;
			}
			if(currentPath!=null)
			{
				currentPath=null;	
			}
			
			if(filePath==null)
			{
				return false;
			}
			currentPath=filePath;
			
			if((fileLength=FileStore.fileSize(currentPath))==-1)
			{
				return false;
			}
			
			fileSize=fileLength;
			stream=FileStore.openInputStream(filePath);
			reader=new Mp3Stream(stream,fileSize);
			header=reader.nextHeader();
	
			headerBytes=reader.frameBytes();
			if(stream==null||reader==null||header==null)
			{
				return false;
			}
			
			loaded=true;
			return true;
		}
		catch(Exception exp)
		{
			return false;
		}
	}

	/**
	 * Stores the cut request, with times in µs, and runs it on a new thread; cutFile copies the
	 * fields when it starts.
	 */
	public final void startCut(String fromPath,String outputPath,long masterTimeStart,long masterTimeEnd,boolean frameIterate)
	{
		sourcePath=fromPath;
		targetPath=outputPath;
		cutStart=masterTimeStart;
		cutEnd=masterTimeEnd;
		this.frameIterate=frameIterate;
		cutThread=new Thread(this);
		cutThread.start();	
	}
	
	/**
	 * Runs the cut and frees the source on failure; on success cutFile frees it itself. It then
	 * ends the progress display and reloads the tags of the playlist entry for the output path
	 * before any error alert.
	 */
	public final void run()
	{
		boolean err=false;
		if(!cutFile())
		{
			err=true;
			openFile(null);
		}
		
		canvas.menus.finishProgress();
		try
		{
			Thread.sleep(100L);
		}
		catch(Exception e)
		{}
		refreshEntry();
		if(err)
		{
			canvas.menus.showAlert(canvas.strings.get((byte)62),
									canvas.strings.get((byte)59));
		}
	}
	
	/**
	 * Writes the part of sourcePath between cutStart and cutEnd to targetPath: the ID3v2 tag, a
	 * rebuilt first frame for VBR files, the audio, then the ID3v1 tag. For VBR the byte bounds
	 * come from the seek table or the data length, and for constant bit rate from timeToOffset.
	 * Returns false on any failure and reports progress to canvas.menus.
	 */
	private boolean cutFile()
	{
		long startTimeL=0;
		long endTimeL=0;
		long byteIndex=0;
		String sourcePath=this.sourcePath;
		String targetPath=this.targetPath;
		long startTime=this.cutStart;
		long endTime=this.cutEnd;

		// Stays -2 unless the end bound is clamped. When it is clamped and no ID3v1 tag exists,
		// the trailing 128 bytes are copied after the audio.
		long masterTimeEndByteTruncatedOrder=-2;
		canvas.menus.updateProgress(10,0,"starting");
		
		if(!openFile(sourcePath))
		{
			return false;
		}
		OutputStream out=null;
		try
		{
			if(!FileStore.createFile(targetPath,false,true))
			{
				canvas.menus.updateProgress(10,0,"cannot create file");
				return false;
			}
			if((out=FileStore.openOutputStream(targetPath))==null)
			{
				canvas.menus.updateProgress(10,0,"create outputStream error");
				return false;
			}
				
			byte[] tag2;
			if((tag2=reader.id3v2Tag())!=null)
			{
				canvas.menus.updateProgress(10,0,"writing TAG2...");
				out.write(tag2);
				
				out.flush();
			}
			
			// Offset just past the first frame (4-byte header plus payload); copying never starts
			// before it.
			byteIndex=reader.dataStart()+header.payloadSize()+4;
			
			byte[] seekTable=header.seekTable();
			
			if(header.isVbr())
			{
				// Times are cut from µs to whole ms. A track shorter than one ms makes dur 0, the
				// divisions below throw, and the outer catch reports a failed cut.
				long dur=canvas.currentTrack.duration/1000;
				long startTimeMs=startTime/1000;
				long endTimeMs=endTime/1000;
				
				if(seekTable!=null)
				{
					// interpolate byte positions from the 100-entry seek table (percent of duration)
					int startIndex=(int)((startTimeMs*100)/dur);
					long startTimeRemain=(startTimeMs*100)%dur;
					long startTimeBottom=0;
					long startTimeTop=0;
					// An index of 99 or more uses 255 and 256 as its entries, so the last percent
					// runs up to the full fileSize.
					if(startIndex>=99)
					{
						startTimeBottom=0xFF;
						startTimeTop=0x100;
					}
					else
					{
						startTimeBottom=seekTable[startIndex]&0xFF;
						startTimeTop=seekTable[startIndex+1]&0xFF;
					}
					// Interpolates between two seek-table entries, each a fraction of the file in
					// 256ths. Example: dur 200,000 and start 51,000 give index 25 and remainder
					// 100,000, so the offset lies halfway between entries 25 and 26, scaled by
					// fileSize/256.
					startTimeL=(startTimeBottom*dur+
						(startTimeTop-startTimeBottom)*startTimeRemain
						)*fileSize/256/dur;					
					int endIndex=(int)((endTimeMs*100)/dur);
					long endTimeRemain=(endTimeMs*100)%dur;
					long endTimeBottom=0;
					long endTimeTop=0;
					
					if(endIndex>=99)
					{
						endTimeBottom=0xFF;
						endTimeTop=0x100;
					}
					else
					{
						endTimeBottom=seekTable[endIndex]&0xFF;
						endTimeTop=seekTable[endIndex+1]&0xFF;
					}
					endTimeL=(endTimeBottom*dur+
						(endTimeTop-endTimeBottom)*endTimeRemain
					)*fileSize/256/dur;
				}
				else
				{
					// Without a seek table the offset is linear across the data region: 4,000,000
					// data bytes, dur 200,000 ms and a start of 50,000 ms give dataStart +
					// 1,000,000.
					long durf=reader.dataEnd()-reader.dataStart();
					startTimeL=reader.dataStart()+(startTimeMs*durf)/dur;
					endTimeL=reader.dataStart()+(endTimeMs*durf)/dur;
				}
				if(startTimeL<0||endTimeL<0||endTimeL<startTimeL)
				{
					return false;	
				}
				
				if(startTimeL<byteIndex)
					startTimeL=byteIndex;
				// An end past dataEnd - 128 is pulled back to 132 bytes before dataEnd, and the
				// clamp is recorded.
				if(endTimeL>reader.dataEnd()-128)
				{
					endTimeL=reader.dataEnd()-128-4;
					masterTimeEndByteTruncatedOrder=4;
				}
				
				// Rebuilds the first frame for the new byte range; its header and payload are
				// written ahead of the audio.
				byte[] outputHeader=header.buildCutHeader(headerBytes,startTimeL,endTimeL);	
				
				if(outputHeader!=null)
				{
					out.write(outputHeader,0,header.payloadSize()+4);
					out.flush();
				}
				
				// With frameIterate the VBR cut walks frame by frame by time and returns here.
				// Otherwise it falls through to the byte copy below, using startTimeL and
				// endTimeL.
				if(frameIterate)
				{
					reader.align();
					int iterated=0;
					int status=0;
					byte[] data=null;
					byte[] headerBuffer=new byte[4];
					boolean unfinished=false;
					int frameSizeErrCount=0;
					int iteratedEnc=0;
					int lastFrameIterated=0;
					FrameHeader next=null;
					int calcSize=0;
					// iterated sums frame durations in µs. Frames are written only once it reaches
					// startTime.
					while(iterated<endTime)
					{
						try
						{
							int prevAvail=stream.available();
							next=reader.nextHeader();
							int postAvail=stream.available();
							if(next==null)
							{
								unfinished=true;
								reader.skipBad();
							}
							else
							{
								calcSize=next.payloadSize();
								int realSize=prevAvail-postAvail;
								if(calcSize+4!=realSize)
									frameSizeErrCount+=1;
								long duration=next.frameDuration();
								
								iterated+=duration;
								iteratedEnc+=1;
								if(iterated<startTime)
									lastFrameIterated=iteratedEnc;
								if(iteratedEnc%100==0)
								{
									canvas.menus.updateProgress(
										(int)endTime/1000,
										iterated/1000,
										new StringBuffer().append("caled framesize:")
										.append(calcSize+4)
										.append("true:")
										.append(prevAvail-postAvail)
										.append("diff_count")
										.append(frameSizeErrCount)
										.append(",")
										.append(startTime)
										.append("-")
										.append(",")
										.append(next.frameDuration())
										.append("): ")
										.append(lastFrameIterated)
										.append("invalid:")
										.append(reader.invalidCount)
										.append("nextfail:")
										.append(reader.nextFailCount)
										.append("skiphead")
										.append(reader.skipHeadCount)
										.toString()
									);
								}
								
								if(iterated>=startTime)
								{
									data=reader.frameBytes();
									status=next.headerWord;
									headerBuffer[0]=(byte)((status>>24)&0xFF);
									headerBuffer[1]=(byte)((status>>16)&0xFF);
									headerBuffer[2]=(byte)((status>>8)&0xFF);
									headerBuffer[3]=(byte)(status&0xFF);
									
									out.write(headerBuffer);
									out.write(data,0,calcSize);
									out.flush();
								}
								
								// The walk continues while more than 256 bytes remain. It also
								// stops with unfinished set when a header is missing or a
								// FrameException is thrown.
								if(stream.available()>256)
								{
									reader.align();
									continue;
								}
								unfinished=true;
							}
						}
						catch(FrameException fe)
						{
							unfinished=true;
							reader.skipBad();
						}
						break;
					}
					reader.reset(stream);
					byte[] tag1;
					if((tag1=reader.id3v1Tag())!=null)
					{
						canvas.menus.updateProgress(10,0,"writing TAG1...");
						out.write(tag1);
					}
					else if(unfinished)
					{
						out.write(headerBuffer);
						out.write(data,0,calcSize);
					}
					out.close();
					openFile(null);
					return true;
				}	
				
			}
			else
			{
				// For constant bit rate, the offsets are frame boundaries from timeToOffset.
				startTimeL=timeToOffset(startTime);
				endTimeL=timeToOffset(endTime);
				if(startTimeL<0||endTimeL<0||endTimeL<startTimeL)
				{
					return false;	
				}
				if(startTimeL<byteIndex)
					startTimeL=byteIndex;
				if(endTimeL>reader.dataEnd()-128)
				{
					endTimeL=reader.dataEnd()-128-4;
					masterTimeEndByteTruncatedOrder=4;
				}
			}
			canvas.menus.updateProgress(10,0,"skipping...");
			// The stream sits at byteIndex after openFile, so skipping the difference reaches
			// startTimeL.
			stream.skip(startTimeL-byteIndex);
			
			reader.align();
			int prevAvail=stream.available();
			FrameHeader next=reader.nextHeader();
			int postAvail=stream.available();
			
			int status=next.headerWord;
            
            byte[] data=reader.frameBytes();
			
			// The first frame found at or after startTimeL was copied with its header. dataOffset
			// moves on by that frame's bytes, and bytesNeed is what remains up to endTimeL.
			long dataOffset=startTimeL+(prevAvail-postAvail);
			
			byte[] headerBuffer=new byte[4];
			headerBuffer[0]=(byte)((status>>24)&0xFF);
			headerBuffer[1]=(byte)((status>>16)&0xFF);
			headerBuffer[2]=(byte)((status>>8)&0xFF);
			headerBuffer[3]=(byte)(status&0xFF);
			out.write(headerBuffer);
			out.write(data,0,next.payloadSize());
	
			long bytesNeed=endTimeL-dataOffset;
			int cyc=0;
			int finished=0;
			// Copies in reads of up to 10,000 bytes while a whole chunk fits, then the rest, and
			// writes and counts only the bytes each read gave. Example: 25,000 bytes gives chunks
			// at 0 and 10,000, then 5,000.
			for(;cyc+10000<bytesNeed;cyc+=finished)
			{
				byte[] buff=new byte[10000];
				canvas.menus.updateProgress((int)bytesNeed,cyc,"writing data...");
				if((finished=stream.read(buff))==-1)
					break;
				out.write(buff,0,finished);
				out.flush();
			}
			if(cyc<bytesNeed)
			{
				byte[] buff=new byte[(int)(bytesNeed-cyc)];
				if((finished=stream.read(buff))!=-1)
				{
					out.write(buff,0,finished);
					out.flush();
				}
			}
			// Reset so that the source's ID3v1 block can be read.
			reader.reset(stream);
			byte[] tag1;
			if((tag1=reader.id3v1Tag())!=null)
			{
				canvas.menus.updateProgress(10,0,"writing TAG1...");
				out.write(tag1);
			}
			else if(masterTimeEndByteTruncatedOrder!=-2)
			{
				byte[] temp=new byte[128];
				if((finished=stream.read(temp))!=-1)
					out.write(temp,0,finished);
			}
			out.close();
			openFile(null);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
		finally
		{
			// a failed cut closes the target too
			try
			{
				if(out!=null)
					out.close();
			}
			catch(Exception e)
			{}
		}
	}
	
	/**
	 * Returns the byte offset of the frame that holds time µs in a constant bit rate file, or -1
	 * when nothing is loaded or the file is VBR.
	 */
	private long timeToOffset(long time)
	{
		if(!loaded)
			return -1;
		
		long ret=-1;
		
		if(!header.isVbr())
		{
			// With a constant bit rate every frame has the same size. Example: 1,000,000 µs with
			// a 26,122 µs frame gives frame 38, at dataStart + 38*(4+payload).
			long absFrame=time/header.frameDuration();
			return reader.dataStart()+absFrame*(4+header.payloadSize());
		}
		return ret;
	}
	
	
	/**
	 * Milliseconds since startTime. This is meaningful while playing; while paused,
	 * getPausedPosition gives the position.
	 */
	public final long getPosition()
	{
		return System.currentTimeMillis()-startTime;
	}
	
	public final long getPausedPosition()
	{
		return pausedPosition;
	}

	/**
	 * Cut request written by startCut and read by cutFile on cutThread; refreshEntry also uses
	 * targetPath after the cut.
	 */
	private String sourcePath;
	private String targetPath;
	Thread cutThread;
	long cutStart;
	long cutEnd;
	boolean frameIterate;
	
	/**
	 * Reloads the duration, tag slots and encoding of track from its file, and leaves the track
	 * unchanged when readTags returns null.
	 */
	private void loadTags(Track track)
	{
		final byte[][] tags;
		
		if((tags=readTags(track.path,false))==null)
			return;
		if(tags[0]!=null)
		{				
			long duration=0;
			for(int i=0;i<8;i++)
			{
				// Rebuilds the big-endian duration written by readTags: eight bytes, with a shift
				// before every byte except the last.
				duration|=(tags[0][i]&0xFFL);
				if(i==7)
					break;
				duration<<=8;
			}
		
			track.duration=duration;
		}
		else
			track.duration=0;
		
		for(int i=0;i<8;i++)
		{
		
			track.tags[i]=tags[1+i];
		}
		if(tags[frameCount+1]!=null)
			track.encoding=tags[frameCount+1][0];
		else
			track.encoding=-1;
	}
	
	/**
	 * Only the first entry whose path equals the output path is refreshed.
	 */
	private void refreshEntry()
	{
		Track track=null;
		for(int i=0;i<canvas.playlist.size();i++)
		{
			track=canvas.playlist.get(i);
			if(track!=null&&track.path.equals(targetPath))
			{
				loadTags(track);
				return;
			}	
		}	
	}
}
