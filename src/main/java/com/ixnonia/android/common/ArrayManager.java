/*
 * Keeps a list of records in memory and mirrors it to an app-private file through Java
 * serialization. The constructor loads the file at once, subclasses choose the file name and
 * whether a save replaces or extends the list, and every save or delete rewrites the whole file
 * with the current list.
 */
package com.ixnonia.android.common;

import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ArrayManager<T> {
    private static final String TAG = ArrayManager.class.getSimpleName();

    private List<T> records;

    private Context context;

    private String fileName;

    /**
     * Calls the abstract getFileName before any subclass constructor has run, so implementations
     * must not rely on subclass fields; it also needs the application context, so instances cannot
     * be built before CommonUtilsApplication.onCreate.
     */
    protected ArrayManager() {
        context = CommonUtilsApplication.getContext();
        fileName = getFileName();
        retrieveRecords();
    }

    protected abstract String getFileName();

    protected abstract boolean shouldClearBeforeSaved();

    public boolean isFound(T t) {
        return records.contains(t);
    }

    public void deleteRecords(T... ts) {
        List<T> recordList = new ArrayList<T>(Arrays.asList(ts));
        deleteRecords(recordList);
    }

    /**
     * List.remove drops only the first equal element per call, so with records [a, a, b] deleting
     * a once leaves [a, b].
     */
    public void deleteRecords(List<T> ts) {
        if (records == null) {
            return;
        }
        for (T t : ts) {
            records.remove(t);
        }

        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(records);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            // Catching Exception also covers out or fileOut still being null when opening the file
            // failed.
            try {
                out.close();
            } catch (Exception e1) {
            }
            try {
                fileOut.close();
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Returns the live list, so changes a caller makes alter memory only and reach the file on the
     * next save or delete.
     */
    public List<T> getRecords() {
        return records;
    }

    public void saveRecords(T... ts) {
        List<T> recordList = new ArrayList<T>(Arrays.asList(ts));
        saveRecords(recordList);
    }

    /**
     * An empty list returns without touching memory or the file. No duplicate check is made, so
     * saving an existing value stores it again.
     */
    public void saveRecords(List<T> ts) {
        if (ts.size() == 0) {
            return;
        }

        if (shouldClearBeforeSaved()) {
            records.clear();
        }

        records.addAll(ts);

        ObjectOutputStream out = null;
        FileOutputStream fileOut = null;
        try {
            fileOut = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            out = new ObjectOutputStream(fileOut);
            out.writeObject(records);
        } catch (IOException e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                out.close();
            } catch (Exception e1) {
            }
            try {
                fileOut.close();
            } catch (Exception e1) {
            }
        }
    }

    public List<T> retrieveRecords() {
        ObjectInputStream in = null;
        FileInputStream fileIn = null;
        try {
            fileIn = context.openFileInput(fileName);
            in = new ObjectInputStream(fileIn);
            @SuppressWarnings("unchecked")
            List<T> list = (List<T>) in.readObject();
            records = list;
        } catch (FileNotFoundException e) {
            Log.d(TAG, "No records were found");
        } catch (Exception e) {
            Log.e(TAG, "", e);
        } finally {
            try {
                in.close();
            } catch (Exception e1) {
            }
            try {
                fileIn.close();
            } catch (Exception e1) {
            }
        }

        if (records == null) {
            records = new ArrayList<T>();
        }
        return records;
    }
}
