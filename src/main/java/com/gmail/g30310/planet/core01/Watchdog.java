/*
 * Appends timestamped text lines to a rotating set of log files in the app's log storage
 * directory, optionally holding them in an in-memory buffer first. The constructor resolves the
 * directory, restores the current file index from default shared preferences and turns on logcat
 * diagnostics for debuggable builds. Write formats each entry and then either keeps it buffered or
 * passes the whole buffer to OutputFile. OutputFile moves to the next file index when the size
 * limit would be exceeded and saves that index. In cache mode, Flush writes whatever is still
 * buffered.
 */
package com.gmail.g30310.planet.core01;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Watchdog {
    String _directory = "";
    String _logcat_tag = "unknown";
    String _log_name = "";
    Date _lastalive = new Date();
    int _logindex = 0;
    /**
     * Number of files in rotation; the index wraps modulo this, so with 3 files it runs 0, 1, 2,
     * 0. A count of zero makes the modulo throw, which OutputFile catches, so nothing is written.
     */
    int _logindex_count = 3;
    /**
     * Compared against the current file length plus the pending text length plus one.
     */
    long _logsize_max = 4096;
    boolean _init = false;
    boolean _debug = false;
    boolean _cache = false;
    String _logindex_name = "";
    String _buffer = "";

    public Watchdog(Context context, String logcat_tag, String log_name)
    {
        try {
            context.getFilesDir().getPath();
            context.getPackageName();

            _directory = AppStorage.GetStorageLogDirectory(context) + "/";
            _logcat_tag = logcat_tag;
            _log_name = log_name;

            // The key includes the log name, so instances with different names keep separate
            // indices.
            _logindex_name = "watchdog@" + _log_name + "@logindex";
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // If anything in this block throws, later fields keep their defaults, such as index 0
            // and tag "unknown".
            _logindex = sharedPreferences.getInt(_logindex_name, 0);
        } catch (Exception e) {
        }

        try {
            String packageName = context.getPackageName();
            PackageManager pm = context.getPackageManager();
            ApplicationInfo ai = pm.getPackageInfo(packageName, PackageManager.GET_META_DATA).applicationInfo;
            // When set, Write_d writes entries and Log_i/Log_e reach logcat; otherwise both are
            // silent.
            boolean isDebuggable = (0 != (ai.flags & ApplicationInfo.FLAG_DEBUGGABLE));
            if (isDebuggable) _debug = true;

        } catch (PackageManager.NameNotFoundException e) {
            /* debuggable variable will remain false */
        }

        _init = true;

    }

    public void EnableCache(boolean enable){
        _cache = enable;
    }

    public void SetLogSizeMax(long size)
    {
        _logsize_max = size;
    }

    public int GetLogIndexCount()
    {
        return _logindex_count;

    }

    public void SetLogIndexCount(int count){
        _logindex_count = count;
    }
    public String GetLogFileName(int index)
    {
        // For example, log name "app" with index 2 gives "app_2.log".
        return _log_name + "_" + Integer.toString(index) + ".log";
    }

    public String GetLogPath(int index)

    {

        return _directory + GetLogFileName(index);
    }

    public String GetLogDirectory()
    {

        return _directory;
    }

    private long GetLogSize(String logPath)
    {
        long size = 0;

        try {
            File file = new File(logPath);
            // A missing file reports length 0, so an unused index is treated as empty.
            size = file.length();
        } catch (Exception e) {
            size = 0;
        }

        return size;
    }

    public void Write_d(Context context, String message)

    {
        if (_debug == true) Write(context, message);

    }

    public void Flush(Context context)
    {

        if (_buffer.length() > 0)
        {

            OutputFile(context, _buffer);

            // Cleared even when the write failed, because OutputFile catches its own errors.
            _buffer = "";
        }

    }

    public void Write(Context context, String message)

    {

        try {
            boolean isCacheMode = false;

            // The length is checked before appending, so the entry that arrives while the buffer
            // already holds 200 or more characters is written out together with everything before
            // it.
            if ((_cache == true) && (_buffer.length() < 200)) {

                isCacheMode = true;

            } else {

                isCacheMode = false;
            }

            Date currentTime = new Date();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ");

            String logDate = simpleDateFormat.format(currentTime);

            _buffer = _buffer + logDate + message + "\r\n";

            if (isCacheMode == true) {

                return;

            }

            OutputFile(context, _buffer);

            _buffer = "";

        } catch (Exception e) {

        }
    }

    private void OutputFile(Context context, String message)
    {

        FileWriter fileWriter = null;

        try {
            String logPath = GetLogPath(_logindex);

            long logSize = GetLogSize(logPath);
            long dataSize = message.length();
            long writeSize = logSize + dataSize + 1;
            boolean isAppend = true;

            // Rotate to the next log file once the current one would exceed the size limit
            if (writeSize > _logsize_max) {

                // For example, with 3 files, index 2 wraps to 0. The file at the new index is then
                // overwritten rather than appended to.
                _logindex = (_logindex + 1) % GetLogIndexCount();

                logPath = GetLogPath(_logindex);

                isAppend = false;

                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor preferenceEditor = sharedPreferences.edit();
                preferenceEditor.putInt(_logindex_name, _logindex);
                // The index is saved at once, so a restart resumes in the same file.
                preferenceEditor.commit();
            }

            File file = new File(logPath);

            fileWriter = new FileWriter(file, isAppend);

            fileWriter.write(message);

        } catch (Exception e) {

            Log_e("OutputFile: " + e.toString());

        } finally {

            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (Exception e) {
                    Log_e("OutputFile:finally: " + e.toString());
                }
            }
        }
    }

    void Log_i(String message) {

        // Diagnostics go to logcat only in debuggable builds.
        if (_debug == true) Log.i(_logcat_tag, message);

    }

    void Log_e(String message)

    {

        if (_debug == true) Log.e(_logcat_tag, message);

    }
}
