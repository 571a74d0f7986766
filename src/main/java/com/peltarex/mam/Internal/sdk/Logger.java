/*
 * Static logging front-end. Each call reaches logcat only while DEBUG is set, and always goes on
 * to write. write appends a timestamped line to a file on external storage only while
 * WRITE_SDCARD_LOG is set. Both flags are public statics read on every call.
 */
package com.peltarex.mam.Internal.sdk;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：DEBUG 打开时输出到 logcat，WRITE_SDCARD_LOG 打开时追加到外部存储的日志文件
 */
public class Logger
{
    public static final String LOG_FILE_NAME = "ydmh_sdk_log.txt";

    public static boolean DEBUG = false;

    public static boolean WRITE_SDCARD_LOG = false;

    private Logger()
    {
    }

    public static void i(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.i(tag, msg);
        }
        write("I", tag, msg);
    }

    public static void e(String tag, String msg)
    {
        if (DEBUG)
        {
            Log.e(tag, msg);
        }
        write("E", tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr)
    {
        if (DEBUG)
        {
            Log.e(tag, msg, tr);
        }
        // The file line carries the stack trace as text; logcat gets the Throwable itself.
        write("E", tag, msg + " " + Log.getStackTraceString(tr));
    }

    public static void e(String tag, Throwable tr)
    {
        e(tag, "", tr);
    }

    /**
     * Synchronized so lines from several threads don't interleave; the file is reopened in append
     * mode for each line, and a failed write is dropped, reported to logcat only under DEBUG.
     */
    private static synchronized void write(String level, String tag, String msg)
    {
        if (!WRITE_SDCARD_LOG)
        {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        File file = new File(Environment.getExternalStorageDirectory(), LOG_FILE_NAME);
        try (FileWriter writer = new FileWriter(file, true))
        {
            writer.write(time + " " + level + "/" + tag + ": " + msg + "\n");
        }
        catch (IOException e)
        {
            if (DEBUG)
            {
                Log.e("Logger", "写入日志文件失败", e);
            }
        }
    }
}
