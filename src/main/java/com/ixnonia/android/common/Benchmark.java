package com.ixnonia.android.common;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Static helpers that write device details and timing information to the debug log.
 */
public class Benchmark {

    private static final String TAG = Benchmark.class.getSimpleName();

    public static void logDeviceStats() {
        String message = "Brand: " + Build.BRAND + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Display: " + Build.DISPLAY + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT + "\n" +
                "Time: " + Build.TIME + "\n" +
                "User: " + Build.USER;
        Log.d(TAG, message);
    }

    @SuppressLint("NewApi")
    public static void logDeviceStats(Context context) {
        String message = "Brand: " + Build.BRAND + "\n" +
                "Device: " + Build.DEVICE + "\n" +
                "Display: " + Build.DISPLAY + "\n" +
                "Manufacturer: " + Build.MANUFACTURER + "\n" +
                "Model: " + Build.MODEL + "\n" +
                "Product: " + Build.PRODUCT + "\n" +
                "Time: " + Build.TIME + "\n" +
                "User: " + Build.USER;


        ActivityManager actManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        // totalMem exists only from JELLY_BEAN on. Older devices read /proc/meminfo instead, which
        // yields -1 if the file cannot be read.
        long totalMemory = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? memInfo.totalMem : getTotalMemory();
        // Dividing by 1048576 (1024 × 1024) turns bytes into whole megabytes; for example,
        // 3221225472 bytes gives 3072 MB.
        message += "\nRAM: " + totalMemory / 1048576L + " MB\n" +
                "Available memory: " + memInfo.availMem / 1048576L + " MB\n" +
                "Low memory threshold: " + memInfo.threshold / 1048576L + " MB";
        Log.d(TAG, message);
    }

    /**
     * Reads only the first line of /proc/meminfo, expected in the form "MemTotal: <n> kB", and
     * returns that value in bytes.
     */
    private static long getTotalMemory() {
        String memInfoPath = "/proc/meminfo";
        String firstLine;
        String[] tokens;
        long initialMemory = 0;
        try {
            FileReader fileReader = new FileReader(memInfoPath);
            BufferedReader bufferedReader = new BufferedReader(fileReader, 8192);
            firstLine = bufferedReader.readLine();//meminfo
            tokens = firstLine.split("\\s+");
            for (String num : tokens) {
                Log.i(firstLine, num + "\t");
            }
            // Token 1 is the kB figure. For example, 1000000 kB becomes 1024000000 bytes, which
            // shows as 976 MB once divided.
            initialMemory = Integer.valueOf(tokens[1]).intValue() * 1024;
            bufferedReader.close();
        } catch (IOException e) {
            // -1 marks an unreadable file; after the MB division it is logged as 0.
            return -1;
        }
        return initialMemory;
    }


    private static String getThreadInfo() {
        int tid = android.os.Process.myTid();
        return ("; Running on thread " + tid + ", with priority " + android.os.Process.getThreadPriority(tid));
    }

    /**
     * This logs a message indicating that the task was started and returns the time in milleseconds of when the task started.
     *
     * @param labelInformation label information about the task in order to know what was started.
     * @return This will return the time the start method was called.
     */
    public static long start(String labelInformation) {
        long startTime = System.currentTimeMillis();
        Log.d(TAG, labelInformation + " started at " + startTime + getThreadInfo());
        return startTime;
    }

    /**
     * This logs a message indicating that the task ended and returns the time in milleseconds of when the task ended.
     *
     * @param labelInformation label information about the task in order to know what ended.
     * @return This will return the time the end method was called.
     */
    public static long end(String labelInformation) {
        long endTime = System.currentTimeMillis();
        Log.d(TAG, labelInformation + " ended at " + endTime + getThreadInfo());
        return endTime;
    }

    /**
     * This logs a message which indicates how long a piece of work took to complete.
     *
     * @param labelInformation label information about the task in order to know what was completed.
     * @param startTime        the time in milleseconds indicating when the task started.
     * @param endTime          the time in milleseconds indicating when the task ended.
     */
    public static void logElapsedTime(String labelInformation, long startTime, long endTime) {
        // Both arguments are wall-clock milliseconds, as returned by start and end. The difference
        // is not clamped, so a clock change between the two calls shows up directly in the result.
        long elapseTime = endTime - startTime;
        Log.d(TAG, labelInformation + " took " + elapseTime + "ms to complete");
    }
}
