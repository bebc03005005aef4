/*
 * Connects an OpenGL ES surface, touch and key input, sound playback and photo capture to a native
 * game engine reached through JNI. Each rendered frame starts the game lazily, sends queued text
 * commands to the engine, draws, then polls the engine for a sound name and one response line.
 * Lifecycle calls from the activity set stop and shutdown flags: the next frames save the game,
 * fade and release sound, and finish the activity. Input arrives on the UI thread and reaches the
 * GL thread through a synchronized command list. Photo capture reads the framebuffer, adds text
 * and an icon, saves the image and opens it in a viewer.
 */
package com.gmail.g30310.planet.core01;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The view is its own renderer, so onDrawFrame and onSurfaceChanged run on the GL thread, while
 * the lifecycle, touch and key methods are called from the activity on the UI thread.
 */
public class GameView extends GLSurfaceView implements GLSurfaceView.Renderer {
    static {
        // The native library must be loaded before any jni method below is called, so it is loaded
        // once when the class initializes.
        System.loadLibrary("PlanetCore01");
    }

    /**
     * Only one of these flags is set, so Init asks for an OpenGL ES 3 context.
     */
    private static final boolean OPENGLES2 = false;
    private static final boolean OPENGLES3 = true;
    /**
     * Both log helpers print only when an activity is attached and the application is debuggable.
     */
    void Log_i(String text){if(_activity != null && GameActivity.IsApplicationDebuggable()) Log.i("Frasco", text);}
    void Log_e(String text){if(_activity != null && GameActivity.IsApplicationDebuggable()) Log.e("Frasco", text);}

    /**
     * Preference key of the save serial that is passed to jniSave and jniLoad.
     */
    private static final String WriteSerialKey = "write_serial";
    private Date _requestDelayUninitTime;
    SoundHelper _soundHelper = null;
    private DelayUninit _delayUninit = null;
    public GameActivity _activity = null;

    public String _path;
    public String _cacheDir;
    public String _gameDataPath;
    private boolean _enablePinch = true;

    private int _surfaceWidth = 100;
    private int _surfaceHeight = 100;
    private float _brakeScale = 1.0f;
    private boolean _enableFps = false;

    /**
     * Commands are added on the UI thread by SendCommandEx and drained in order on the GL thread
     * by _DrawFrame.
     */
    private List<String> _outThreadCommand = Collections.synchronizedList( new ArrayList<String>() );
    private boolean _capture = false;
    private IniProfile _captureRecipe = new IniProfile();
    /**
     * These static switches are read by PlaySound and PlaySoundProc; the matching Bk fields hold
     * the last values that were applied to the BGM volume.
     */
    public static boolean MuteSound = false;
    public static boolean EnableSe = true;
    public static boolean EnableBgm = true;
    private boolean _muteSoundBk = false;
    private boolean _enableSeBk = true;
    private boolean _enableBgmBk = true;
    private boolean _game_shutdown = false;

    private boolean _game_begin = false;
    /**
     * Set by SetStopFlag with the time in _game_stop_time_; _DrawFrame finishes the activity once
     * the flag has been set for more than one second.
     */
    private boolean _game_stop_ = true;
    private Date _game_stop_time_ = null;
    private boolean _game_load = false;
    private boolean _init = false;

    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;
    /**
     * Touch mode, one of NONE, DRAG or ZOOM, chosen by dispatchTouchEvent.
     */
    private int _mode = NONE;
    private float _initLength = 1.0f;
    private float pinchValue = 0.0f;
    private int _versionCode = 0;
    private Watchdog _watchdog = null;
    private final Object _watchdogLock = new Object();
    /**
     * The lock keeps creation, clearing and writing of the watchdog apart, so a write never sees a
     * half-built or cleared instance.
     */
    void Watchdog_Init(Context context){
        synchronized(_watchdogLock){
            if(_watchdog == null){
                _watchdog = new Watchdog(context, "RIX", "game");
                _watchdog.SetLogSizeMax(32 * 1024);
            }
        }
    }
    /**
     * Later writes are skipped silently once the watchdog is cleared.
     */
    void Watchdog_Uninit(){
        synchronized(_watchdogLock){
            _watchdog = null;
        }
    }
    /**
     * Writes to the watchdog log and also logs the text when a watchdog exists; before
     * Watchdog_Init or after Watchdog_Uninit nothing happens.
     */
    void Watchdog_Write(Context context, String text){
        synchronized(_watchdogLock) {
            if (_watchdog != null) {
                _watchdog.Write(context, text);
                _watchdog.Log_i(text);
            }
        }
    }
    boolean IsDebugMode(){
        if(_activity != null) return GameActivity.IsApplicationDebuggable();
        return false;
    }
    private static final float MIN_LENGTH = 30.0f;  // minimum finger distance for a pinch
    //==============================================================================
    // Sound
    //==============================================================================
    private boolean _game_sound_begin = false;
    /**
     * The sound pool can be released by GameSoundPoolEnd apart from the sound helper, so each part
     * has its own begin flag.
     */
    private boolean _game_sound_pool_begin = false;
    public Handler _handler = new Handler();

    /**
     * A sound loaded into the pool, with its play volume and playback rate.
     */
    class SoundInfo{
        public int _id;
        public float _volume;
        public float _rate = 1.0f;

        public SoundInfo(int id, float volume) {
            _id = id;
            _volume = volume;
            _rate = 1.0f;
        }

        /**
         * The rate is clamped to 0.5 to 2.0, the range SoundPool accepts; for example 2.5 becomes
         * 2.0. The two-argument constructor does no clamping because it always uses 1.0.
         */
        public SoundInfo(int id, float volume, float rate) {
            _id = id;
            _volume = volume;
            _rate = rate;
            if( _rate > 2.0f ) _rate = 2.0f;
            if( _rate < 0.5f ) _rate = 0.5f;
        }
    }
    /**
     * Maps a sound name such as "jump.ogg" to its pool entry; names not found here go to the sound
     * helper.
     */
    private Hashtable<String, SoundInfo> _soundTable = new Hashtable<String, SoundInfo>();
    private SoundPool _soundPool = null;

    //========================================
    // Initialize
    //========================================
    public GameView(GameActivity activity) {
        super(activity);
        _activity = activity;
        Init(activity);
    }

    public GameView(GameActivity activity, AttributeSet attrs){
        super(activity, attrs);
        _activity = activity;
        Init(activity);
    }

    public boolean IsGameShutdown() { return _game_shutdown; }

    /**
     * Commands queued here are sent to the engine on the GL thread during the next frame, in the
     * order they were added.
     */
    public void SendCommandEx(String command){
        _outThreadCommand.add(command);
    }

    /**
     * Advances the stored serial before saving, wrapping to 0 at 1000: a stored 998 saves as 999,
     * and a stored 999 saves as 0. The new serial is written with apply before the native save,
     * and GameBegin reads it back for jniLoad.
     */
    public int SaveGameNoBackup(){
        Log_i("GameView.SaveGameNoBackup()");
        SharedPreferences local = PreferenceManager.getDefaultSharedPreferences(_activity);
        int write_serial = local.getInt( WriteSerialKey, 0 );
        if(++write_serial >= 1000){ write_serial = 0; }
        SharedPreferences.Editor edit = local.edit();
        edit.putInt( WriteSerialKey, write_serial );
        edit.apply();
        return jniSave(_gameDataPath, write_serial);
    }

    /**
     * Saves through SaveGameNoBackup, then hands the value returned by jniSave to an automatic
     * backup.
     */
    private void SaveGame(){
        if(_game_begin == false) {
            Log_i("GameSave() [CANCEL]");
        }
        Log_i("GameSave()");
        int write_serial = SaveGameNoBackup();
        // jniSave returns the player level, which names the backup (none below level 2).
        AppStorage.Backup( _activity.getApplicationContext(), AppStorage.BackupMode.AUTO, write_serial );
    }

    /**
     * Clears the stop and shutdown flags so the draw loop does not finish the activity on its
     * first frames.
     */
    public void _Create() {
        Log_i("GameView._Create()");
        _game_shutdown = false;
        _game_stop_ = false;
        _game_stop_time_ = null;
    }

    public void _Start() {
        Log_i("GameView._Start()");
    }

    /**
     * Runs on each resume, so a stop or shutdown started before it no longer finishes the activity
     * from _DrawFrame.
     */
    public void _Resume() {
        Log_i("GameView._Resume()");
        // A release still pending from a stop is dropped, so it cannot end the sound that this
        // resume goes on with.
        if(_delayUninit != null) {
            _handler.removeCallbacks(_delayUninit);
            _delayUninit = null;
        }
        _game_shutdown = false;
        _game_stop_ = false;
        _game_stop_time_ = null;
    }

    /**
     * Runs at most once per begun game: the shutdown flag blocks repeats until _Create or _Resume
     * clears it. The BGM fade and delayed release are requested first, then the game is saved, and
     * GameEnd clears _game_begin. A later frame cannot begin the game again while _game_shutdown
     * is set.
     */
    public void GameShutdown(){
        if(_game_begin == false) {
            Log_i("GAME SHUTDOWN [CANCEL] game_begin=false");
            return;
        }
        Log_i("GAME SHUTDOWN...");
        if(_game_shutdown == false) {
            _game_shutdown = true;
            RequestDelayUninit();
            SaveGame();
            GameEnd();
            Log_i("GAME SHUTDOWN [OK]");
        }else{
            Log_i("GAME SHUTDOWN [CANCEL] game_shutdown=true");
        }
    }

    /**
     * The stop flag is set before the shutdown, so _DrawFrame can finish the activity one second
     * later even if the delayed release never runs.
     */
    public void _Stop(){
        Log_i("GameView._Stop()");
        SetStopFlag();
        GameShutdown();
    }

    /**
     * Saves only after GameBegin has both started the game and loaded save data, so a pause before
     * the first frame does not overwrite saved data.
     */
    public void _Pause(){
        Log_i("GameView._Pause()");
        if(_game_begin && _game_load) {
            SaveGame();
        }else{
            Log_i("_Pause GameSave() [CANCEL]");
        }
    }

    /**
     * Cancels any pending delayed release before freeing sound, so the posted task cannot run
     * after this teardown.
     */
    public void _Destroy2(){
        Log_i("GameView._Destroy2()");
        if(_delayUninit != null) {
            try{
                _handler.removeCallbacks(_delayUninit);
                _delayUninit = null;
            }catch(Exception e){
                // Ignore
            }
        }
        Uninit();
        GameSoundPoolEnd();
        GameSoundEnd();
        _init = false;
        Log_i("GameView._Destroy2() _init=false");
        Watchdog_Uninit();
    }

    /**
     * Called once per frame on the GL thread. After the stop flag has been set for over one second
     * it releases sound and finishes the activity instead of drawing; otherwise it begins the game
     * if needed, sends queued commands, draws, and runs any pending capture.
     */
    public void _DrawFrame(){
        if(GetStopFlag() == true){
            long dt = 0;
            Date now = new Date();
            Date stop_time = GetStopTime();
            if(stop_time != null){
                dt = now.getTime() - stop_time.getTime();
            }
            // With a stop time of 1000 and a current time of 2100, dt is 1100, so this frame
            // finishes the activity; with dt 900 drawing goes on.
            if((stop_time != null) && (dt > 1000)){
                Log_i("DrawFrame() activity finish");
                // Resetting the stop time makes the following frames wait another full second
                // before finishing again.
                _game_stop_time_ = new Date();
                GameSoundPoolEnd();
                GameSoundEnd();
                if(_activity != null) _activity.finish();
                return;
            }
        }
        // The game is begun here on the GL thread, not in onSurfaceCreated, because GameBegin
        // queries GL strings and needs a current context; a shutdown game is not begun again.
        if(_game_begin == false && _game_shutdown == false){
            GameBegin();
            GameSoundBegin();
        }
        // Commands are removed from the head, so the engine receives them in the order they were
        // queued on the UI thread.
        while(_outThreadCommand.isEmpty() == false){
            String command = _outThreadCommand.get(0);
            _outThreadCommand.remove(0);
            jniSendCommand(command);
        }

        GLES20.glClearColor(0.0f, 1.0f, 1.0f, 1.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        // Unbinding the array buffer and setting standard alpha blending gives the engine the same
        // GL state at the start of every frame.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        // The engine is polled for a sound effect and a response only when jniDraw returns a
        // positive value.
        int result = jniDraw();
        if (result > 0) {
            Log_i("jniDraw()==" + Integer.toString(result));
            PlaySoundProc();
            PeekResponse();
        }
        if (_capture) {
            _capture = false;
            capture();
        }
    }

    /**
     * The engine gets each key first once the game has begun. An unhandled Back key moves the task
     * to the background, or finishes the activity if that is refused, and is reported as handled.
     */
    public int _KeyDown(int keyCode){
        int result = 0;
        if (_game_begin) {
            result = jniKeyDown(keyCode);
        }
        if (result == 0 && keyCode == KeyEvent.KEYCODE_BACK) {
            result = 1;
            if (!_activity.moveTaskToBack(false)) {
                _activity.finish();
            }
        }
        return result;
    }

    /**
     * Releases only the sound pool and sets the stop flag; the sound helper is kept until
     * GameSoundEnd.
     */
    public void GameSoundUninitFromActivity() {
        SetStopFlag();
        Log_i("GameSoundExit()...");
        GameSoundPoolEnd();
        Log_i("GameSoundExit() OK");
    }

    /**
     * Starts a BGM fade-out and posts DelayUninit to run 800 ms later, giving the fade time to
     * play. Without a sound helper nothing is posted, and sound is then released only by the draw
     * loop or _Destroy2.
     */
    void RequestDelayUninit(){
        Log_i("RequestDelayUninit()...");
        if(_soundHelper != null){
            _soundHelper.SetBgmVolumeFade(0.0f);
            _delayUninit = new DelayUninit();
            _handler.postDelayed(_delayUninit, 800);
            _requestDelayUninitTime = new Date();
            Log_i("RequestDelayUninit() OK");
        }else{
            Log_i("RequestDelayUninit() SKIP");
        }
    }

    //========================================
    // Uninit GameView
    //========================================
    class DelayUninit implements Runnable{
        @Override
        public void run(){
            // Runs on the handler's thread once the delay has passed. Sound is always released;
            // the activity is finished only if a shutdown is still in progress, since _Resume
            // clears the flag and removes this task.
            GameSoundPoolEnd();
            GameSoundEnd();
            if(_game_shutdown){
                if(_activity != null){
                    Log_i("DelayUninit _activity.finish() [CANCEL]");
                    _activity.finish();
                }
            }
        }
    }

    //========================================
    // Local methods
    //========================================
    public static String GetGameDataDirectory(Context context){
        // Game data lives in the app's internal files directory, so no storage permission is
        // needed.
        return context.getFilesDir().getPath();
    }

    /**
     * Called by both constructors before the renderer starts. The EGL client version is set before
     * setRenderer because GLSurfaceView requires that order.
     */
    private void Init(Context context) {
        _soundHelper = new SoundHelper();
        _soundHelper.Init(context);
        Watchdog_Init(context);
        ClearStopFlag();
        try{
            // If the package cannot be found the version code stays 0 and is still sent to the
            // engine as APK.
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            _versionCode = pi.versionCode;
        }catch(PackageManager.NameNotFoundException e){
            e.printStackTrace();
        }
        String FILENAME = getResources().getString(R.string.gamedata_fname);
        _gameDataPath = GetGameDataDirectory(context) + "/" + FILENAME;
        Log_i("_gameDataPath " + _gameDataPath);
        if(OPENGLES2){
            setEGLContextClientVersion(2);
        }else if(OPENGLES3){
            setEGLContextClientVersion(3);
        }
        setRenderer(this);
    }

    private boolean GetStopFlag() {return _game_stop_;}

    private Date GetStopTime() {return _game_stop_time_;}

    /**
     * The stop flag is set only while a game is running, so a stop before the first frame does not
     * finish the activity.
     */
    private void SetStopFlag() {
        if(!_game_begin) {
            Log_i("STOP FLAG [CANCEL] game_begin=false");
        }else {
            Log_i("STOP FLAG");
            _game_stop_ = true;
            _game_stop_time_ = new Date();
        }
    }

    private void ClearStopFlag() {
        _game_stop_ = false;
        _game_stop_time_ = null;
    }

    /**
     * Runs once per begun game on the GL thread. It starts the engine, sends a configuration
     * profile built from preferences, creates the game from its ini file and loads the saved data.
     * The engine gets jniInit first, then the profile, then the create command, then the load.
     */
    private void GameBegin(){
        if(_game_begin){
            return;
        }
        _game_begin = true;
        Log_i("[GameBegin]");
        // _init still set here means the previous game was not torn down by _Destroy2, and this is
        // written to the watchdog log.
        if(_init == true) Watchdog_Write(_activity, "ERROR: onSurfaceCreated _init=true");

        int write_serial = 0;
        final SharedPreferences local = PreferenceManager.getDefaultSharedPreferences(_activity);

        // The cache directory is created before jniInit receives its path.
        AppStorage.MakeDirectories(_cacheDir);
        jniInit(_path, _cacheDir, "Sphere");

        // The GL strings are stored again only when the device model differs from the stored one,
        // so on one device they are written once; capture later reads GL_RENDERER for the FPS
        // line.
        String GL_MODEL = local.getString("GL_MODEL", "");
        if( GL_MODEL.compareTo(Build.MODEL)!=0 ){
            SharedPreferences.Editor gl = local.edit();
            gl.putString("GL_MODEL", Build.MODEL);
            gl.putString("GL_VERSION", GLES20.glGetString(GLES20.GL_VERSION) );
            gl.putString("GL_VENDOR", GLES20.glGetString(GLES20.GL_VENDOR) );
            gl.putString("GL_RENDERER", GLES20.glGetString(GLES20.GL_RENDERER) );
            gl.putString("GL_EXTENSIONS", GLES20.glGetString(GLES20.GL_EXTENSIONS) );
            gl.commit();
        }
        ActivityConfig.AutoConfig(_activity);
        boolean is_debug = IsDebugMode();
        boolean is_updated = GameActivity.IsApplicationUpdated();
        boolean rb = local.getBoolean("config_rb", false);
        boolean outline = local.getBoolean("config_outline", true);
        boolean fps = local.getBoolean("config_fps", false);
        boolean dof = local.getBoolean("config_dof", false);
        boolean dof_screenshot = local.getBoolean("config_dof_screenshot", true);
        boolean hdr = local.getBoolean("config_hdr", false);
        boolean safe_mode = local.getBoolean("safe_mode", false);
        int contrast = local.getInt("config_contrast", 257);
        boolean multisample = local.getBoolean("config_multisample", false);
        boolean auto_delivery = local.getBoolean("auto_delivery", true);
        MuteSound = local.getBoolean("config_mute", false);
        EnableSe = local.getBoolean("config_se", true);
        EnableBgm = local.getBoolean("config_bgm", true);
        String pregame_lv = local.getString("pregame_lv", "");
        String pregame_exp = local.getString("pregame_exp", "");
        String pregame_dt = local.getString("pregame_dt", "");
        String pregame_w = local.getString("pregame_w", "");
        String pregame_f = local.getString("pregame_f", "");
        String pregame_we = local.getString("pregame_we", "");

        // The current sound switches become the baseline that PlaySoundProc compares against to
        // spot changes.
        _muteSoundBk = MuteSound;
        _enableSeBk = EnableSe;
        _enableBgmBk = EnableBgm;

        // The profile's empty section names itself "Config" and carries one key per option;
        // optional keys are left out when their preference is off or empty, so the engine uses its
        // own defaults.
        IniProfile profile = new IniProfile();
        profile.putString("", "", "Config");
        profile.putInt("", "OL", outline ? 1 : 0 );
        profile.putInt("", "FPS", fps ? 1 : 0);
        // Depth of field gives 2 when on, else 1 when only enabled for screenshots, else 0; for
        // example dof false and dof_screenshot true give 1.
        int dof_flags = 0;
        if(dof){ dof_flags = 2; }
        else if(dof_screenshot){ dof_flags = 1; }
        profile.putInt("", "DOF", dof_flags );
        profile.putInt("", "HDR", hdr ? 2 : 0);
        profile.putInt("", "APK", _versionCode);
        if(multisample) profile.putInt("", "MS", 200);
        if(!pregame_lv.isEmpty()) profile.putString("", "PL", pregame_lv);
        if(!pregame_exp.isEmpty()) profile.putString("", "PE", pregame_exp);
        if(!pregame_dt.isEmpty()) profile.putString("", "PC", pregame_dt);
        if(!pregame_w.isEmpty()) profile.putString("", "PWa", pregame_w);
        if(!pregame_f.isEmpty()) profile.putString("", "PF", pregame_f);
        if(!pregame_we.isEmpty()) profile.putString("", "PWe", pregame_we);
        if(!auto_delivery) profile.putInt("", "Deli", 0);
        if(rb) profile.putInt("", "RB", 1);
        if(is_updated) profile.putInt("", "UD", 1);
        // Each known contrast value from 256 to 259 adds its own Con, Bri and Amb values; any
        // other value adds none of them.
        switch(contrast){
            case 256:
                profile.putFloat("", "Con", -0.3f);
                profile.putFloat("", "Bri", 0.08f);
                profile.putFloat("", "Amb", -0.05f);
                break;
            case 257:
                profile.putFloat("", "Amb", 0.0f);
                break;
            case 258:
                profile.putFloat("", "Con", 0.4f);
                profile.putFloat("", "Bri", -0.06f);
                profile.putFloat("", "Amb", 0.0f);
                break;
            case 259:
                profile.putFloat("", "Con", 1.0f);
                profile.putFloat("", "Amb", 0.0f);
                break;
        }
        if(safe_mode) profile.putInt("", "Safe", 1);
        if(is_debug) profile.putBoolean("", "DebugMode", true);
        // The billing state adds its entries to the same profile before it is sent.
        _activity._billing.toProfile(profile);
        jniSendCommand(profile.toString());
        jniSendCommand("#create,init/game01.ini");

        // The serial last written by SaveGameNoBackup is the one passed to jniLoad, so a load
        // reads the same serial as the most recent save.
        write_serial = local.getInt( WriteSerialKey, 0 );
        Log_i("jniLoad " + _gameDataPath + "(" + Integer.toString(write_serial) + ")");
        jniLoad(_gameDataPath, write_serial);
        _game_load = true;

        // In debug builds the engine's logic time scale is set to 2000 after loading.
        if(IsDebugMode()){
            jniSendCommand("logic_time_scale,2000");
        }
        _init = true;
    }

    private void GameEnd(){
        if(_game_begin == false){ return; }
        _game_begin = false;
    }

    /**
     * Loads the sound pool once and marks both the pool and the helper as started, so the two end
     * methods release them later.
     */
    private void GameSoundBegin(){
        if(_game_sound_begin){ return; }
        InitSound();
        _game_sound_begin = true;
        _game_sound_pool_begin = true;
    }

    /**
     * Releases the pool once; later calls do nothing until GameSoundBegin runs again, and
     * PlaySound returns early while the pool is null.
     */
    private void GameSoundPoolEnd(){
        if(_game_sound_pool_begin == false){ return; }
        _game_sound_pool_begin = false;
        if(_soundPool != null){
            _soundPool.release();
            _soundPool = null;
        }
    }
    /**
     * Shuts down the sound helper at most once per GameSoundBegin.
     */
    private void GameSoundEnd(){
        if(_game_sound_begin == false){ return; }
        _game_sound_begin = false;
        if(_soundHelper != null){
            _soundHelper.Uninit();
        }
    }

    //========================================
    // GLSurfaceView.Renderer
    //========================================
    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        Log_i("onSurfaceCreated");
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Log_i("onSurfaceChanged " + width + "," + height);
        // The size is stored for capture, which reads exactly this many pixels; before the first
        // change the fields hold 100 by 100.
        _surfaceWidth = width;
        _surfaceHeight = height;
        jniSurfaceChanged(width, height);
    }

    /**
     * Blocks the caller on this view's monitor for up to msec milliseconds, returning early on
     * notify or interrupt.
     */
    public synchronized void sleep( long msec ){
        try{
            wait(msec);
        }catch(InterruptedException e){
            // Ignore
        }
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        _DrawFrame();
    }

    //========================================
    // events
    //========================================
    private float getLength(MotionEvent event) {
        // Gives the distance in pixels between the first two pointers, or 0 with fewer than two;
        // pointers at (0,0) and (30,40) give 50.
        if(event.getPointerCount() < 2) return 0.0f;
        double x = event.getX(1) - event.getX(0);
        double y = event.getY(1) - event.getY(0);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Hardware key events; passed on unchanged.
     * @param event key event
     * @return result of the default dispatch
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event){
        // Menu and Search are matched, but every key goes on to the default dispatch.
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            if(event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            }else if(event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Ignores the event and reports every event as handled.
     */
    public boolean dispatchTouchEventDrawThread(MotionEvent event){
        if(event == null) return true;
        if(_init == false) return true;
        return true;
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent event){
        // Touches are dropped and reported as handled until GameBegin has finished and set _init.
        if(event == null) return true;
        if(_init == false) return true;
        // With pinch enabled a second finger starts a zoom, and moves are sent as a drag straight
        // to the engine; otherwise every event is queued as a touch, touch_up or drag command.
        if(_enablePinch){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    _mode = DRAG;
                    SendCommandEx("touch,"+(int)event.getX()+","+(int)event.getY());
                    break;
                case MotionEvent.ACTION_POINTER_2_DOWN:
                    // A second finger counts as a pinch only if it starts more than MIN_LENGTH
                    // pixels from the first; nearer fingers leave the mode unchanged.
                    _initLength = getLength(event);
                    pinchValue = 0.0f;
                    if(_initLength > MIN_LENGTH) {
                        _mode = ZOOM;
                        SendCommandEx("touch,"+(int)event.getX()+","+(int)event.getY());
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(_mode == DRAG){
                        // Drags call the engine directly from the UI thread rather than through
                        // the command queue.
                        jniDrag((int)event.getX(), (int)event.getY());
                    }else if(_mode == ZOOM){
                        if(_mode != ZOOM) break;
                        float length = getLength(event);
                        if (length <= MIN_LENGTH) break;
                        // The pinch value is the change in finger distance since the pinch began:
                        // a start of 100 and a current 250 give 150.
                        float newValue = length - _initLength;
                        // A value more than 200 below the last one sent is dropped. After 150 was
                        // sent, -40 is dropped because the difference is -190... no, -190 passes;
                        // -60 is dropped because the difference is -210.
                        if(-200.0f < newValue - pinchValue) {
                            pinchValue = newValue;
                            SendCommandEx("pinch," + newValue);
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_2_UP:
                    // Lifting either finger ends the gesture and sends a touch_up at the first
                    // pointer's position.
                    SendCommandEx("touch_up," + (int)event.getX() + "," + (int) event.getY());
                    _mode = NONE;
                    break;
            }
        }else{
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                SendCommandEx("touch,"+(int)event.getX()+","+(int)event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                SendCommandEx("touch_up," + (int)event.getX() + "," + (int) event.getY());
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                SendCommandEx("drag," + (int)event.getX() + "," + (int) event.getY());
            }
        }
        return true;
    }

    //========================================
    // Command
    //========================================
    String LoadTextFile(String filename) {
        // Gives the whole file as a string in the platform default charset, or an empty string if
        // the file is missing or reading fails. The read uses available() for the length and a
        // single read call.
        String result = "";
        FileInputStream fi = null;
        try{
            File file = new File(filename);
            if(file.exists() == true){
                fi = new FileInputStream(file);
                byte[] arr = new byte[fi.available()];
                fi.read(arr);
                result = new String(arr);
            }
        }catch (IOException e) {
            // Ignore
        } finally {
            if (fi != null) {
                try {
                    fi.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return result;
    }

    /**
     * Handles one engine response per call. A response starting with "#include " is replaced by
     * the text of the named file. Lines starting with ";@" are handled here: log, bgm, photo and
     * preference; anything else goes to the activity. Any exception is swallowed so a bad response
     * cannot break the frame.
     */
    private void PeekResponse(){
        try {
            String s = jniPeekResponse();
            // line is taken from the raw response, before any include is replaced, and is used
            // only for logging.
            String line = s.replace("\n", " ");
            if(s.startsWith("#include ")){
                // "#include " is 9 characters, so the file name is everything after it.
                String filename = s.substring(9);
                String path = _activity.getCacheDir().getPath();
                filename = s.substring(9);
                s = LoadTextFile(filename);
                Log_i("("+s.replace("\n", " ")+")");
            }
            // Responses of zero or one character are ignored.
            if(s.length() <= 1) {
                // ignore
            }else if(_activity == null){
                // ignore
            }else if(s.startsWith(";@")){
                if(s.startsWith(";@log")) {
                    if(IsDebugMode()){
                        Log.i("RIXLOG", line.substring(6));
                    }
                    // The text after the six-character ";@log " prefix goes to the watchdog log in
                    // all builds and to logcat only in debug mode.
                    Watchdog_Write(_activity, line.substring(6));
                }else if(s.startsWith(";@bgm")){
                    IniProfile eval = new IniProfile(s);
                    String value = eval.getString("", "name", "");
                    PlaySound(value);
                }else if(s.startsWith(";@photo")){
                    // Only a flag and the recipe are set here; the capture itself runs at the end
                    // of the frame in _DrawFrame, after jniDraw has filled the framebuffer.
                    _capture = true;
                    _captureRecipe.clear();
                    _captureRecipe.fromString(s);
                }else if(s.startsWith(";@preference")){
                    Log_i("GameView.PeekResponse("+line+")");
                    IniProfile eval = new IniProfile(s);
                    Set<String> keySet = eval.getEntries("");
                    SharedPreferences local = PreferenceManager.getDefaultSharedPreferences(_activity);
                    SharedPreferences.Editor edit = local.edit();
                    // Each entry whose value contains "true" or "false" is stored as a boolean
                    // under its key; entries with other values are skipped. Since "true" is tested
                    // first, a value holding both words is stored as true.
                    for (String key : keySet) {
                        String value = eval.getString("", key, "");
                        if (value.contains("true")) {
                            edit.putBoolean(key, true);
                        } else if (value.contains("false")) {
                            edit.putBoolean(key, false);
                        }
                    }
                    edit.apply();
                }
            }else{
                // A plain response while _init is still false is logged as an error and then marks
                // the view as initialized, which also enables touch input.
                if(_init == false){
                    Log_e("GameView.PeekResponse _init=false");
                    _init = true;
                }
                Log_i("GameView.PeekResponse("+line+")");
                _activity.dispatchResponse(s);
            }
        }catch(Exception e){
            // ignore
        }
    }

    //==============================================================================
    // Sound
    //==============================================================================
    private float octave(int key){
        // Raises 1.059463094 to the key's power: key 0 gives 1.0, key 2 about 1.1225, key 5 about
        // 1.3348, and key 12 about 2.0.
        return (float)Math.pow( 1.059463094, key );
    }
    private void InitSound(){
        // The pool allows 32 streams at once on the music stream; every sound is loaded up front
        // and stored under the name the engine uses.
        _soundPool = new SoundPool( 32, AudioManager.STREAM_MUSIC, 0 );
        int entry = _soundPool.load(getContext(), R.raw.pi, 0);
        _soundTable.put("pi.ogg", new SoundInfo(entry, 0.5f));
        float se_volume;
        int se_tune;
        int se;
        int sel = App.GetSeTargetType();
        // With SE target type 1 the three select sounds reuse "pi" at volume 0.5 and rate 1.0;
        // otherwise they use "sel8" at volume 0.4 with rates of about 1.0, 1.1225 and 1.3348.
        if( sel == 1 ){ se_volume = 0.5f; se_tune = 0; }else{ se_volume = 0.4f; se_tune = 1; }
        if( sel == 1 ){ se = entry; }else{ se = _soundPool.load(getContext(), R.raw.sel8, 0); }
        _soundTable.put("sel1.ogg", new SoundInfo(se, se_volume, octave(se_tune * 0)));
        _soundTable.put("sel2.ogg", new SoundInfo(se, se_volume, octave(se_tune * 2)));
        _soundTable.put("sel3.ogg", new SoundInfo(se, se_volume, octave(se_tune * 5)));
        _soundTable.put("syupon.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.syupon, 0), 0.6f));
        _soundTable.put("jump.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.jump, 0), 1.0f));
        _soundTable.put("good.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.good, 0), 0.5f));
        _soundTable.put("great.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.great, 0), 0.5f));
        _soundTable.put("perfect.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.perfect, 0), 0.5f));
        _soundTable.put("excellent.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.excellent, 0), 0.5f));
        _soundTable.put("recovery.ogg", new SoundInfo(_soundPool.load(getContext(), R.raw.recovery, 0), 1.0f));
    }
    private void PlaySound(String name){
        try {
            // Names of zero or one character are ignored, so an empty result from jniGetSE plays
            // nothing.
            if(name.length() > 1) {
                boolean is_bgm = name.indexOf("bgm") == 0;
                // Names starting with "bgm" are never muted here, while sound effects stop when SE
                // is disabled or sound is muted.
                if(!is_bgm && ((EnableSe == false)||(MuteSound))) return;
                // Nothing plays while the pool is null, including BGM that would go through the
                // helper, so sound is silent before GameSoundBegin and after GameSoundPoolEnd.
                if(_soundPool == null) return;
                if(_soundTable.containsKey(name)){
                    Log_i("PlaySound(Pool): " + name);
                    SoundInfo info = _soundTable.get(name);
                    _soundPool.play(info._id, info._volume, info._volume, 0, 0, info._rate);
                }else{
                    if(_soundHelper == null) return;
                    _soundHelper.Play(name);
                    // A BGM track starts through the helper, then is silenced at once or faded up
                    // to full volume according to the current switches.
                    if(is_bgm){
                        if((EnableBgm == false)||(MuteSound)){
                            _soundHelper.SetBgmVolume(0.0f);
                        }else{
                            _soundHelper.SetBgmVolumeFade(1.0f);
                        }
                    }
                }
            }
        }catch(Exception e){
            Log_i("[ERROR] PlaySound: " + e.getMessage());
        }
    }

    /**
     * Plays the engine's pending sound effect, then applies any change to the static sound
     * switches made since the last call.
     */
    private void PlaySoundProc(){
        try {
            String name = jniGetSE();
            PlaySound(name);
        }catch(Exception e){
            // ignore
        }
        // The BGM volume is changed only when its effective on state changes; changing only
        // EnableSe just updates the stored values.
        if(_muteSoundBk != MuteSound || _enableSeBk != EnableSe || _enableBgmBk != EnableBgm) {
            if(_muteSoundBk != MuteSound || _enableBgmBk != EnableBgm) {
                // If BGM was playing and MuteSound becomes true, on1 is true and on2 false, so the
                // BGM fades to 0.
                boolean on1 = !_muteSoundBk && _enableBgmBk;
                boolean on2 = !MuteSound && EnableBgm;
                if (on1 != on2) {
                    _soundHelper.SetBgmVolumeFade(on2 ? 1.0f : 0.0f);
                }
            }
            _muteSoundBk = MuteSound;
            _enableSeBk = EnableSe;
            _enableBgmBk = EnableBgm;
        }
    }

    //==============================================================================
    // Photo
    //==============================================================================
    static void drawTextEx(Paint paint, Canvas canvas, String text, float left, float bottom){
        // Draws a black shadow at alpha 32, offset down and right by one sixteenth of the font
        // height, then the white text on top. An ascent of -30 and a descent of 8 give a height of
        // 38 and an offset of about 2.4 pixels.
        Paint.FontMetrics metrics = paint.getFontMetrics();
        float offset = (metrics.descent - metrics.ascent) / 16f;
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.argb(32, 0, 0, 0));
        canvas.drawText(text, left + offset, bottom + offset, paint);
        paint.setColor(Color.WHITE);
        canvas.drawText(text, left, bottom, paint);
    }

    /**
     * Runs on the GL thread right after jniDraw, so glReadPixels sees the finished frame. The
     * frame is flipped, a level, experience and days overlay and an app icon are added, and the
     * image is saved as a JPEG and opened in a viewer. If the pixels look empty, error text is
     * drawn instead of the overlay.
     */
    private boolean capture(){
        try {
            PlaySound("photo.ogg");
            SharedPreferences local = PreferenceManager.getDefaultSharedPreferences(_activity);
            int surf_w = _surfaceWidth;
            int surf_h = _surfaceHeight;
            int surf_min = surf_w < surf_h ? surf_w : surf_h;
            boolean fps = local.getBoolean("config_fps", false);
            boolean is_debug = GameActivity.IsApplicationDebuggable();
            // Rows are packed with byte alignment, and the buffer holds 4 bytes per pixel for
            // RGBA.
            GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
            ByteBuffer pixels = ByteBuffer.allocateDirect(surf_w * surf_h * 4);
            pixels.position(0);
            // glReadPixels returns rows from the bottom of the surface up, which is why the bitmap
            // is flipped vertically before anything is drawn on it.
            GLES20.glReadPixels(0, 0, surf_w, surf_h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
            Bitmap bitmap = Bitmap.createBitmap(surf_w, surf_h, Bitmap.Config.ARGB_8888);
            bitmap.copyPixelsFromBuffer(pixels);
            // an all-black diagonal means the read failed
            boolean error = true;
            // Samples the first byte at every 100th step: with surf_min 720 it checks i = 0, 100,
            // up to 700, eight samples in all. Any non-zero byte counts as a good read.
            for (int i = 0; i < surf_min; i += 100) {
                // The byte offset is (i * surf_min + i) * 4, so i = 100 with surf_min 720 reads
                // offset 288400.
                pixels.position((i * surf_min + i) * 4);
                if (pixels.get() != 0) {
                    error = false;
                    break;
                }
            }
            Bitmap bitmap2 = Bitmap.createBitmap(surf_w, surf_h, Bitmap.Config.ARGB_8888);
            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            Canvas canvas = new Canvas(bitmap2);
            // Scaling y by -1 and then moving down by the surface height puts the bottom-up GL
            // rows the right way up.
            Matrix flip = new Matrix();
            flip.postScale(1.0f, -1.0f);
            flip.postTranslate(0.0f, surf_h);
            canvas.drawBitmap(bitmap, flip, paint);
            // Text and icon sizes are derived from one sixth of the width: a 1080-pixel width
            // gives a baseline of 180, a title size of 45 and an icon of 144.
            float baseline = surf_w / 6.0f;

            // The recipe's $Lv0 entry decides which set of text keys is used, and only that set
            // adds a second days line.
            boolean is_lv0 = _captureRecipe.getInt("Photo", "$Lv0", -1) != -1;
            String keyLv = is_lv0 ? "app_photo_lv0" : "app_photo_lv";
            String keyDays = is_lv0 ? "app_photo_days1" : "app_photo_days";
            String keyDays0 = is_lv0 ? "app_photo_days0" : "";
            String keyExp = is_lv0 ? "app_photo_exp0" : "app_photo_exp";

            String lv = App.getText(getContext(), _captureRecipe, "Photo", keyLv);
            String exp = App.getText(getContext(), _captureRecipe, "Photo", keyExp);
            String days = App.getText(getContext(), _captureRecipe, "Photo", keyDays);
            String days0 = "";
            if(is_lv0){
                days0 = App.getText(getContext(), _captureRecipe, "Photo", keyDays0);
            }
            String fps_text = "";
            if (fps) {
                String gl_renderer = local.getString("GL_RENDERER", "(gl_renderer)").replace("(TM)", "");
                fps_text = "FPS " + _captureRecipe.getString("Photo", "$fps", "0") + " (" + Build.MODEL + " / " + gl_renderer + ")";
                fps_text = fps_text.replace("  ", " ");
            }
            String graph_title = lv + " " + exp;    // level and experience
            String toast_text[] = null;
            float y, y1;
            float text_div = 4.0f;
            float text_size = baseline / text_div;
            // On a failed read the error text is drawn at the full baseline size, the widest error
            // line becomes the title that must fit, and the fit width is the surface width.
            if (error) {
                text_div = 1.0f;
                text_size = baseline;
                toast_text = getResources().getString(R.string.app_photo_error).split("\\r\\n|\\n");
                float width_max = 0.0f;
                for (int i = 0; i < toast_text.length; i++){
                    float width = paint.measureText(toast_text[i]);
                    if (width_max < width) {
                        width_max = width;
                        graph_title = toast_text[i];
                    }
                }
                surf_min = surf_w;
            }
            // The size steps down as baseline / (text_div + retry) until the title is under 90% of
            // surf_min. With baseline 180 and text_div 4, the sizes tried after 45 are 36, 30, and
            // so on, down to about 13.8 at the ninth step.
            for( int retry = 1; retry < 10; retry++ ){
                paint.setTextSize(text_size);
                float graph_title_w = paint.measureText(graph_title);
                if(graph_title_w < surf_min * 0.9f) break;
                text_size = baseline / (text_div + retry);
            }
            // The experience text and the first days size use 80% of the title size; days text is
            // then shrunk the same way until it is under 70% of surf_min.
            float text_size0 = text_size * 0.8f;
            float days_text_size = text_size0;
            for( int retry = 1; retry < 10; retry++ ){
                paint.setTextSize(days_text_size);
                float days_w = paint.measureText(days);
                if(days_w < surf_min * 0.7f) break;
                days_text_size = baseline / (text_div + retry);
            }

            // The font metrics are taken at the size left by the days loop, and the layout below
            // uses them for both the top and bottom lines.
            Paint.FontMetrics fm = paint.getFontMetrics();
            float margin = text_size / 2;
            paint.setTextSize(text_size);
            if (error) {
                y = text_size + fm.bottom;
                paint.setColor(Color.RED);
                for(int i = 0; i < toast_text.length; i++){
                    canvas.drawText(toast_text[i], 0, y, paint);
                    y += text_size * 1.25f;
                }
            } else {
                // In debug builds the flipped frame is saved as a PNG before any text is drawn on
                // it.
                if(is_debug == true) {
                    savePngImage(getContext(), bitmap2, 0);
                }
                y = text_size + fm.bottom;
                drawTextEx(paint, canvas, graph_title, margin, y);
                paint.setTextSize(days_text_size);
                float days_margin = days_text_size / 2;
                y = bitmap2.getHeight() - fm.bottom - days_margin;
                if (!fps_text.isEmpty()) {
                    paint.setTextSize(days_text_size * 0.8f);
                    drawTextEx(paint, canvas, " " + fps_text, days_margin, y);
                    y -= days_text_size * 1.25f;
                }
                paint.setTextSize(days_text_size);
                drawTextEx(paint, canvas, days, days_margin, y);
                if(!days0.isEmpty()){
                    y -= days_text_size * 1.25f;
                    drawTextEx(paint, canvas, days0, days_margin, y);
                }
                paint.setTextSize(days_text_size);
                paint.setTextSize(text_size0);
                paint.setTextAlign(Paint.Align.RIGHT);
                // The experience text is right-aligned at the top, centered on the title's line
                // height.
                y1 = fm.bottom + (text_size + text_size0) / 2.0f;
                drawTextEx(paint, canvas, exp, surf_w - margin, y1);
            }
            // Icon
            paint.setTextSize(text_size0 * 0.8f);
            fm = paint.getFontMetrics();
            String app_short = getResources().getString(R.string.app_short_name);
            int app_short_nw = (int)paint.measureText(app_short);
            final int margin2 = (int)(margin * 1);
            // The icon is 80% of the baseline and sits at the bottom right, with room for the
            // app's short name below it.
            final int icon_size = (int)(baseline * 0.8f);
            int src_w = bitmap2.getWidth();
            int src_h = bitmap2.getHeight();
            final int icon_text_h = (int)((fm.bottom - fm.top) * 0.9f);
            final Bitmap icon_photo = BitmapFactory.decodeResource(getResources(), R.drawable.app_icon_photo);
            Rect rect_src = new Rect(0, 0, icon_photo.getWidth(), icon_photo.getHeight());
            Rect rect_dst = new Rect(src_w - icon_size - margin2, src_h - icon_size - margin2 - icon_text_h, src_w - margin2, src_h - margin2 - icon_text_h);
            // When the short name is wider than the icon, the icon moves left by half the
            // difference so it stays centered over the right-aligned name. A 200-pixel name and a
            // 144-pixel icon give a 28-pixel shift.
            if (app_short_nw > icon_size) {
                final float centering_bias = (app_short_nw - icon_size) / 2;
                rect_dst.left -= centering_bias;
                rect_dst.right -= centering_bias;
            }
            canvas.drawBitmap(icon_photo, rect_src, rect_dst, paint);
            y = bitmap2.getHeight() - fm.bottom - margin2;
            paint.setColor(Color.argb(255, 255, 255, 255));
            if (app_short_nw < icon_size) {
                paint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(app_short, (rect_dst.left + rect_dst.right) / 2.0f, y, paint);
            } else {
                paint.setTextAlign(Paint.Align.RIGHT);
                canvas.drawText(app_short, src_w - margin2, y, paint);
            }
            // A nonzero quality makes savePngImage write a JPEG.
            int quality = 95;
            Uri file_uri = savePngImage(getContext(), bitmap2, quality);
            // A photo that could not be written is neither entered nor opened.
            if(file_uri == null) throw new FileNotFoundException("savePngImage");
            final Intent intent = new Intent(Intent.ACTION_VIEW, file_uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            _activity.startActivity(intent);
            // Opening the viewer leaves this activity, so the same BGM fade and delayed release as
            // a shutdown are requested.
            RequestDelayUninit();
            return true;
        }catch(Exception e){
            // fall through to the error dialog profile
        }
        IniProfile profile = new IniProfile();
        profile.putString("", "", "AlertDialog");
        profile.putString("AlertDialog", "Title", "title_sphere");
        profile.putString("AlertDialog", "Message", "photo_error_dialog");
        return true;
    }
    /**
     * Quality 0 writes a PNG at quality 100; any other value writes a JPEG at that quality. File
     * names carry seconds only, so two captures within one second share a name. The returned value
     * is the MediaStore insert result, or null when the file could not be written.
     */
    public static Uri savePngImage(Context context, Bitmap image, int jpeg_quality) {
        // quality 0 means PNG
        boolean is_png = (jpeg_quality == 0);
        // The compression quality is set to 100 for a PNG.
        if (is_png) { jpeg_quality = 100; }

        // The timestamp carries seconds only, so two captures in the same second get the same
        // name.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.getDefault());
        final Date date = new Date();
        String filename = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()
                + "/Screenshots/Screenshot_" + format.format(date) + (is_png ? ".PNG" : ".JPG");
        try {
            File tmp = new File(filename);
            File tmp2 = tmp.getParentFile();
            // The Screenshots folder is created if it is missing; if that fails, the open below
            // fails and null is returned.
            if(!tmp2.exists()){
                tmp2.mkdirs();
            }
        }catch(Exception e){
            // Ignore
        }

        try {
            // The stream is closed in finally even if compression throws; only a failure to open
            // the file returns null here.
            FileOutputStream out = new FileOutputStream(filename);
            try {
                image.compress(is_png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, jpeg_quality, out);
            } finally {
                try {
                    out.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        } catch (FileNotFoundException e) {
            android.util.Log.e("RIX", "savePngImage "+e.toString());
            return null;
        }

        // The image is entered into MediaStore with its file path in the DATA column and the
        // current time as the date taken.
        Uri uri = Uri.fromFile(new File(filename));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, uri.getLastPathSegment());
        values.put(MediaStore.Images.Media.DISPLAY_NAME, uri.getLastPathSegment());
        values.put(MediaStore.Images.Media.MIME_TYPE, is_png ? "image/png" : "image/jpeg");
        values.put(MediaStore.Images.ImageColumns.DATA, uri.getPath());
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }


    //==============================================================================
    // Uninit
    //==============================================================================
    private void Uninit(){
    }

    //==============================================================================
    // Native methods JNI
    //==============================================================================
    private native void jniInit( String path, String cacheDirectory, String startup ) ;
    /**
     * Called from onSurfaceChanged on the GL thread each time the surface size changes.
     */
    private native void jniSurfaceChanged( int width, int height );
    private native int jniLoad( String path, int save_serial );
    private native int jniSave( String path, int save_serial );
    private native void jniDrag( int x, int y );
    private native int jniDraw() ;
    private native int jniKeyDown( int keyCode ) ;
    private native void jniSendCommand( String command );
    private native String jniPeekResponse() ;
    private native String jniGetSE();
}
