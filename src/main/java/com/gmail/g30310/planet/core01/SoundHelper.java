/*
 * Plays game sound through Android MediaPlayer objects held in six slots of MediaPlayerController.
 * Slot 0 is the looping BGM, which is prepared asynchronously and installed in onPrepared. Slots 1
 * to 5 hold sound effects, prepared synchronously; an effect restarts its own slot when that slot
 * can be reused, and otherwise replaces the least recently called idle slot. Init must run first,
 * because Play opens files from the assets of the stored Context under "sound/". VolumeHandler
 * fades the BGM by calling VolumeProc every 100 ms until the level reaches its target, and the
 * static exit flag lets onPrepared drop a BGM that finishes preparing after a stop.
 */
package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

public class SoundHelper {
	/*
		ゲームのサウンドをコントロールするクラス。
	*/
	private Context _context;

	void Log_i(String s){
		// Logs only when Init found the app debuggable.
		if(_applicationDebuggable)	Log.i("Sound",s);
	}
	
	// アプリケーションのデバッグフラグ
	private boolean _applicationDebuggable=false;

	// 再生制御
	private MediaPlayerController _mediaPlayerController=new MediaPlayerController();

	private static boolean _ExitMediaPlayerController = false;
	private static Object _lock = new Object();

	class MediaPlayerController implements MediaPlayer.OnPreparedListener
	{
		/**
		 * One BGM slot and five effect slots, so at most five effects sound at once.
		 */
		private final static int _playerCount = 6;  // 同時発声数

		public MediaPlayer[] _players = new MediaPlayer[_playerCount];
		private String[] _fnames = new String[_playerCount];
		/**
		 * Call numbers grow with each play and decide which slot to replace. Slots never used keep
		 * 0, so they are taken first.
		 */
		private int[] _callnums = new int[_playerCount];
		/**
		 * Wall-clock start time of each effect in ms, used by the reuse check.
		 */
		private long[] _time = new long[_playerCount];
		private int _callnum = 1;
		private boolean _exit = false;

		MediaPlayerController()
		{
		}

		@Override
		public void onPrepared(android.media.MediaPlayer mp)
		{
			{
				// BGM starts at the current level. _players[0] is assigned only here, so a volume
				// set or a fade completed before prepare finished reaches it this way.
				mp.setVolume(_bgmVolumeNow * 0.5f, _bgmVolumeNow * 0.5f);

				// Set when StopAll or Uninit ran after this prepare began; the prepared player is
				// then released instead of played.
				if (SoundHelper._ExitMediaPlayerController)
				{
					Log_i("Play[0] BGM (Async Break) OK");
					mp.release();
					mp = null;
				}
				else
				{
					// The BGM this one replaces stops and is released.
					if (_players[0] != null)
					{
						_players[0].stop();
						_players[0].release();
					}
					mp.setLooping(true);
					mp.start();

					_players[0] = mp;

					Log_i("Play[0] BGM (Async New) OK");
				}
			}
		}

		public void StopAll()
		{
			SoundHelper._ExitMediaPlayerController = true;

			for (int i = 0; i < _playerCount; i++)
			{
				// The names go too, so the next Play of the same BGM loads it again.
				_fnames[i] = null;
				if (_players[i] != null)
				{
					_players[i].setVolume(0.0f,0.0f);
					_players[i].stop();
					_players[i].release();
					_players[i] = null;
				}
			}
		}

		public void Play(String fname)
		{
			// Any failure to open, load or start a file is swallowed, so a missing asset simply
			// plays nothing.
			try
			{
				// BGM は特殊: 非同期ロードする
				boolean bgm = (fname.indexOf("bgm") == 0);
				if (bgm)
				{
					// すでに同じBGMがある場合
					if (_fnames[0] != null && _fnames[0].compareTo(fname) == 0)
					{
						// 何もせず終了
					}
					else
					{
						// 非同期で新規BGMの読み込み
						SoundHelper._ExitMediaPlayerController = false;
						Log_i("Play[0] BGM (Async New): " + fname);
						AssetFileDescriptor afd = _context.getAssets().openFd("sound/" + fname);
						MediaPlayer mp = new MediaPlayer();
						mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						mp.setOnPreparedListener(this);
						mp.prepareAsync();

						_fnames[0] = fname;
					}
				}
				else
				{
					// SE は通常どおり同期で処理する

					// SEと既存のプレイヤーの処理
					long t = System.currentTimeMillis();

					// 同じファイル名のプレイヤーが再利用可能か
					for(int i = 1; i < _playerCount; i++)
					{
						if(_fnames[i] != null)
						{
							if(_fnames[i].compareTo(fname) == 0)
							{
								if (_players[i] != null)
								{
									if (_players[i].isPlaying() == false)
									{
										// Reuse needs the same file, not playing, and more than
										// its duration plus 1000 ms since its last start. For an
										// 800 ms clip started at t=0, that means after t=1800.
										if ((t - _time[i]) > _players[i].getDuration() + 1000)
										{
											Log_i("Play[" + Integer.toString(i) + "] (Recycle): " + fname + " " + Long.toString(t - _time[i]) + "ms");
											_players[i].start();
											_time[i] = t;
											_callnums[i] = ++_callnum;
											return;
										}
									}
								}
							}
						}
					}

					// 一番古いプレイヤー取得
					int callnum = Integer.MAX_VALUE;
					int i_oldest = -1;
					// Playing slots are skipped, and among the rest the lowest call number wins.
					// For example, idle slots numbered 0, 3 and 5 pick the one with 0.
					for (int i = 1; i < _playerCount; i++)
					{
						if (_players[i] != null)
						{
							if (_players[i].isPlaying())
								continue;
						}

						if (callnum > _callnums[i])
						{
							i_oldest = i;
							callnum = _callnums[i];
						}
					}

					// When all five effect slots are playing, no slot is chosen and the sound is
					// dropped after logging.
					if (i_oldest != -1)
					{
						Log_i("Play[" + Integer.toString(i_oldest) + "] (New): " + fname);
						if (_players[i_oldest] != null)
						{
							_players[i_oldest].stop();
							_players[i_oldest].release();
							_players[i_oldest] = null;
						}

						AssetFileDescriptor afd = _context.getAssets().openFd("sound/" + fname);
						_players[i_oldest] = new MediaPlayer();
						_players[i_oldest].setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
						afd.close();
						_players[i_oldest].prepare();
						_players[i_oldest].setVolume(0.0f, 0.0f);
						_players[i_oldest].setLooping(false);
						_players[i_oldest].start();
						_players[i_oldest].setVolume(1.0f, 1.0f);
						_fnames[i_oldest] = fname;
						// The shared counter orders every effect start, recycled ones included, so
						// the slot started longest ago is evicted next.
						_callnums[i_oldest] = ++_callnum;
						_time[i_oldest] = t;
					}
					else
					{
						// エラー
						Log_i("MediaPlayerController ERROR (Overflow)");
					}
				}
			}
			catch (Exception e)
			{
				// 再生失敗は無視する
			}
		}

		void VolumeProc()
		{
			// BGM 音量のなめらか制御

			// フェードアップ
			if (_bgmVolumeNow < _bgmVolumeTo)
			{
				// Fades up by 0.05 and down by 0.2 per 100 ms step. Going from 0 to 1 takes 20
				// steps, about 2 s, and going from 1 to 0 takes 5 steps, about 0.5 s.
				_bgmVolumeNow += 0.05f;
				if (_bgmVolumeNow > _bgmVolumeTo)
					_bgmVolumeNow = _bgmVolumeTo;
			}

			// フェードダウン
			if (_bgmVolumeNow > _bgmVolumeTo)
			{
				_bgmVolumeNow -= 0.2f;
				if (_bgmVolumeNow < _bgmVolumeTo)
					_bgmVolumeNow = _bgmVolumeTo;
			}

			// 僅差なら目標値に変更
			if (Math.abs(_bgmVolumeNow - _bgmVolumeTo) < 0.001)
				_bgmVolumeNow = _bgmVolumeTo;

			// BGM plays at half the stored level, so a level of 1.0 sets the player volume to 0.5,
			// here as in SetBgmVolume and onPrepared.
			if (_players[0] != null)
				_players[0].setVolume(_bgmVolumeNow*0.5f,_bgmVolumeNow*0.5f);

			// Each step posts the next one until the target is reached, which ends the chain.
			if (_bgmVolumeTo != _bgmVolumeNow)
			{
				_volumeHandler.sendEmptyMessageDelayed(MESSAGE_FADEINOUT, 100);
			}
		}

		public void SetBgmVolume(float volume)
		{
			// Sets both the current level and the target, so a fade in progress stops changing at
			// its next step.
			_bgmVolumeNow = _bgmVolumeTo = volume;
			if (_players[0] != null)
				_players[0].setVolume(_bgmVolumeNow * 0.5f, _bgmVolumeNow * 0.5f);
		}

		public void SetBgmVolumeFade(float volume)
		{
			_bgmVolumeTo = volume;
			// Starting a fade posts one message, and VolumeProc then keeps posting its own. If the
			// level is already at the target, the volume is applied at once instead.
			if (_bgmVolumeTo != _bgmVolumeNow)
			{
				_volumeHandler.sendEmptyMessageDelayed(MESSAGE_FADEINOUT, 100);
			}
			else
			{
				SetBgmVolume(volume);
			}
		}
	}

	class SoundInfo
	{
		public int _id;
		public float _volume = 0.0f;

		public SoundInfo(int id,float volume)
		{
			_id = id;
			_volume = volume;
		}
	}

	// Sound
	private Hashtable<String, SoundInfo> _sound=new Hashtable<String,SoundInfo>();

	/**
	 * Target and current BGM level, shared by VolumeProc, the volume setters and onPrepared. Init
	 * resets both to 0, so BGM is silent until a volume is set.
	 */
	private float _bgmVolumeTo = 0.0f;
	private float _bgmVolumeNow = 0.0f;
	VolumeHandler _volumeHandler= new VolumeHandler(this);

	private final static int MESSAGE_FADEINOUT = 100;

	/**
	 * The class is static and holds a WeakReference, so queued fade messages do not keep
	 * SoundHelper alive; a message that arrives after it is collected does nothing. The Handler
	 * binds to the Looper of the thread that creates SoundHelper, so VolumeProc runs on that
	 * thread.
	 */
	static class VolumeHandler extends Handler {
		private final WeakReference<SoundHelper> _instance;
		VolumeHandler(SoundHelper soundHelper)
		{
			_instance = new WeakReference<SoundHelper>(soundHelper);
		}
		@Override
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
			case MESSAGE_FADEINOUT:
				SoundHelper instance = _instance.get();
				if (instance != null)
				{
					instance._mediaPlayerController.VolumeProc();
				}
			break;
			}
		}
	};


	void Init(Context context)
	{
		_context = context;

		_bgmVolumeTo = 0.0f;
		_bgmVolumeNow = 0.0f;

		_ExitMediaPlayerController = false;


		// アプリケーションのデバッグフラグ
		try
		{
			// If the package lookup fails, the debuggable flag stays false and logging stays off.
			ApplicationInfo applicationInfo = context.getPackageManager()
				.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA)
				.applicationInfo;
			if ((applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
			{
				// デバグモードで起動している
				_applicationDebuggable=true;
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			// 失敗
		}


	}
	void Uninit()
	{
		// The flag is set before the players stop, so a BGM that is still preparing is released
		// when onPrepared runs.
		_ExitMediaPlayerController = true;
		if (_mediaPlayerController != null)
			_mediaPlayerController.StopAll();
	}

	public void SetBgmVolume(float v)
	{
		if (_mediaPlayerController != null)
			_mediaPlayerController.SetBgmVolume(v);
	}
	public void SetBgmVolumeFade(float v)
	{
		if (_mediaPlayerController != null)
			_mediaPlayerController.SetBgmVolumeFade(v);
	}

	void Play(String filename)
	{
		try
		{
			_mediaPlayerController.Play(filename);
		}
		catch (Exception e)
		{
			Log_i("PlayException:" + e.toString());
		}
	}
	
	
	public class RunnableSoundLoop implements Runnable{
		static final long FPS = 40;
		/**
		 * 40 ticks per second gives a 25 ms timer period.
		 */
		static final long FRAME_TIME = (1000/FPS);
		
		MediaPlayer[] arrayMediaPlayer;
		Timer soundLoopTimer;
		int[] musicLength;

		long preTime;
		int playTime;
		int playNumber;
		
		
		/**
		 * The constructor reads every player's duration, so every entry must be non-null at
		 * construction. t_preTime is the wall-clock start time in ms.
		 */
		public RunnableSoundLoop	(MediaPlayer[] t_mediaPlayer, long t_preTime){
			this.arrayMediaPlayer = t_mediaPlayer;
			this.preTime = t_preTime;
			musicLength = new int[arrayMediaPlayer.length];
			for(int i=0;i<arrayMediaPlayer.length;i++){
				musicLength[i] = arrayMediaPlayer[i].getDuration();
			}
			playTime=0;
			playNumber=0;
		}

		@Override
		public void run() {
			// A daemon timer, so it does not keep the JVM alive.
			soundLoopTimer = new Timer(true);
			TimerTask task =new TimerTask() {
				@Override
				public void run() {
					if(arrayMediaPlayer[playNumber] != null){
						// Elapsed wall time is added on each tick. Once it reaches the current
						// track's length, the next track starts, wrapping to index 0 after the
						// last, and the count restarts from 0, dropping any overshoot. For
						// example, with lengths of 3000 and 5000 ms, player 1 starts about 3 s in
						// and player 0 starts again 5 s later.
						playTime += (int)(System.currentTimeMillis() - preTime);
			    		if(playTime >= musicLength[playNumber]){
			    			playTime = 0;
							playNumber++;
			    			if(playNumber >= arrayMediaPlayer.length){
			    				playNumber=0;
			    			}
			    			arrayMediaPlayer[playNumber].start();
			    		}
			    		preTime = System.currentTimeMillis();
					}else{
				        // timerオブジェクトを破棄する
						soundLoopTimer.cancel();
						soundLoopTimer.purge();
						soundLoopTimer = null;
					}
				}
			};
			soundLoopTimer.schedule(task, 0, FRAME_TIME);
		}
	}
}
