package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Guards against a changed device clock by comparing local time with a time fetched from _url. All
 * state is static, so every instance shares one query result.
 */
public class AppTimeCheatGuard
{
    // last query date/time
    static long _utc = 0;
    /**
     * The start value is far above the 30*60 threshold, so isSecure() is false until a real
     * difference has been computed.
     */
    static long _difference = 100000000;
    final static String tagUTC = "utc";
    
    // get page
    static String _url;
    private Thread _thread = null;
    static String _log = "";

    
    /**
     * Appends under a lock because the query thread and the UI thread both write here. The lock is
     * the class, since _log itself is replaced by each append.
     */
    private static void AddLog(final String text)
    {
        synchronized (AppTimeCheatGuard.class) {
            _log += text;
        }
    }
    
    /**
     * Hands back all pending log text and clears it. The empty check returns without taking the
     * lock.
     */
    public static String GetLog()
    {
        // no lock
        if (_log.isEmpty())
            return "";

        // copy and reset
        String text;
        synchronized(AppTimeCheatGuard.class) {
            text = _log;
            _log = "";
        }
        return text;
    }
    
    // is current time online
    static boolean _online = false;
    public static boolean isOnline() {
        return _online;
    }
    
    // is current time secure
    public static boolean isSecure() {
        // The threshold is in seconds: 30*60 = 1800, so the clocks must agree to within 30
        // minutes.
        return (_difference < 30*60);
    }
    
    // get local time
    public static long GetLocalTime()
    {
        // Despite the name, this is a count of seconds. The query thread adds the same constant to
        // the fetched value, so both times share one base and only their difference matters.
        final long MilisecondsBetween1970and1900 = 2209021200L;
        final long seconds = System.currentTimeMillis() / 1000;
        return seconds + MilisecondsBetween1970and1900;
    }
    
    public static long GetInternetTime() {
        return _utc;
    }
    
    public static long TimeDifferenceAbs(long p, long q) {
        return Math.abs(p-q);
    }
    
    public long GetTimeDifference() {
        return _difference;
    }
    
    // "+hh:mm:ss"
    public String GetTimeDifferenceString()
    {
        // Worked example: a difference of 3725 gives h=1, m=2, s=5, formatted as "+1:02:05". Hours
        // are not zero-padded.
        long difference;
        boolean sign;
        long h, m, s;
        try
        {
            // current sign and absolute value
            difference = GetTimeDifference();
            sign = (difference >= 0);
            if (sign == false)
                difference *= -1;             // make it absolute
            // convert second to hms
            h = difference / 3600;
            difference -= 3600 * h;           // remove hours
            m = difference / 60;
            difference -= 60 * m;             // remove minute
            s = difference;
            // format
            String output = String.format("%d:%02d:%02d", h, m, s);      // "hh:mm:ss"
            output = (sign? "+" : "-") + output;    // add sign
            return output;
        }
        catch (Exception e)
        {
            return "ERROR " + e.toString();
        }
    }
    
    public void Init(Context context)
    {
        // read the network settings from the package assets
        final String path = context.getApplicationInfo().publicSourceDir;
        final String asset_path = "init/" + "network.ini";
        final String text = jniGetText(path, asset_path);
        final IniProfile profile = new IniProfile(text);
        
        // internet
        String url = profile.getString("OnlineBackup", "UTC", "");     // dynamic load
        _url = url;

        // get last recorded utc
        SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
        // 0 means no internet time has ever been saved.
        _utc = config.getLong(tagUTC, 0);
        
        _log = "";
    }

    /**
     * Saves only a nonzero time, so an earlier good value is never overwritten by 0. Then waits up
     * to 2 s for a running query.
     */
    public void Uninit(Context context)
    {
        // save to file when succeed
        if (_utc != 0)
        {
            SharedPreferences config = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = config.edit();
            editor.putLong(tagUTC, _utc);
            editor.apply();
        }
        JoinThread();
    }
    
    // fast call in main UI thread
    public void UpateDifference() {
        // compare
        if (GetInternetTime() != 0)
            _difference = TimeDifferenceAbs(GetLocalTime(), GetInternetTime());
    }

    /**
     * Skips the network while the clocks agree. Otherwise starts one background query; the UI
     * thread never blocks on the network, except for the 2 s join.
     */
    public void Update()
    {
        // save currnt difference (internet timestamp must given)
        UpateDifference();
        
        // is current time secure
        if (isSecure())
        {
            AddLog("InternetTime: SKIP-UPDATE " + GetTimeDifferenceString());
            return;     // already updated
        }
        
        // update from internet

        final Runnable runnable = new Runnable()
        {
            @Override
            public void run()
            {
                // query
                final String url = _url;
                try
                {
                    // get
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    String text = AppTimeCheatGuard.InputStreamToString(connection.getInputStream());
                    
                    // convert and accept only a plausible timestamp
                    final long time = Long.parseLong(text) + 2209021200L;
                    final long minLong = 3672499527L;
                    final long maxLong = 5249299527L;
                    if (minLong < time && time < maxLong) {
                        // update
                        _utc = time;
                        _online = true;
                    }
                }
                catch (Exception e)
                {
                    // silent fail, but the time is no longer online
                    _online = false;
                }
                // update
                try {
                    // Runs even after a failed query, so the difference is refreshed against the
                    // last known internet time.
                    UpateDifference();
                } catch (Exception e) {}


                // message
                if (_online)
                    AddLog("InternetTime: " + GetTimeDifferenceString());
                else
                    AddLog("InternetTime: ERROR-OFFLINE");

            }
        };

        // setup async read
        JoinThread();
        // A previous thread still running after the 2 s join is dropped, not stopped.
        _thread = new Thread(runnable);
        _thread.start();
    }    
    private void JoinThread()
    {
        // wait up to 2 seconds for the previous query
        if (_thread == null)
            return;
        try {
            _thread.join(2000);
        } catch (Exception e) {}
        finally {_thread = null;}
    }
    /**
     * Lines are joined without separators, so a body "123\n456" becomes "123456".
     */
    static String InputStreamToString(InputStream is) throws IOException
    {
        BufferedReader buffer = new BufferedReader(new InputStreamReader(is));
        // string builder
        String line;
        StringBuilder builder = new StringBuilder();
        while ((line = buffer.readLine()) != null)
            builder.append(line);
        buffer.close();
        // concatenate strings
        return builder.toString();
    }
    
    private native String jniGetText(String path, String asset_path);

}
