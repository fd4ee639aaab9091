/*
 * Static helpers shared across the app: emptiness checks by reflection, copying between lists,
 * sets and arrays, DES encryption and decryption carried as Base64 text, connectivity and Wi-Fi
 * queries, URI encoding, date truncation, file writing and deletion, bitmap encoding and view
 * cleanup. Only getNetworkSSID and dpToPx read the static context, so init must run before either
 * of them; every other method takes what it needs as arguments. Most failures are logged and
 * turned into a fallback value, such as an empty string, an empty Properties or the File as it
 * stands, instead of being thrown.
 */
package com.ixnonia.android.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

@SuppressWarnings("UnusedDeclaration")
public class Utils {

    private final static String TAG = Utils.class.getSimpleName();
    private final static String KEY_CONSTANT = "YOUR_KEY_CONSTANT";
    /**
     * Set only by init and null until then, so getNetworkSSID and dpToPx throw
     * NullPointerException if called first; the reference is held for as long as the class is
     * loaded.
     */
    private static Context context;

    public static void init(Context con) {
        context = con;
    }

    public static <T> boolean isNotNullOrEmpty(T object) {
        return !isNullOrEmpty(object);
    }

    /**
     * True for null, for a zero-length array, or for any object whose public no-argument isEmpty()
     * returns true or whose size() returns 0; objects with neither method are never empty.
     * Example: new ArrayList() has isEmpty true, so the result is true; "abc" has isEmpty false
     * and no size method, so the result is false.
     */
    public static <T> boolean isNullOrEmpty(T object) {
        if (object == null) {
            return true;
        }

        Method isEmptyMethod = null;

        try {
            isEmptyMethod = object.getClass().getMethod("isEmpty",
                    (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            // Not every object has an isEmpty method
        }

        Method sizeMethod = null;

        try {
            sizeMethod = object.getClass().getMethod("size", (Class<?>[]) null);
        } catch (NoSuchMethodException e) {
            // Not every object has a size method
        }

        // Arrays expose no isEmpty or size method, so their length is read through reflection
        // instead.
        if (object.getClass().isArray() && Array.getLength(object) == 0) {
            return true;
        }

        if (isEmptyMethod != null) {

            try {
                // The cast assumes isEmpty returns a boolean; any other return type throws
                // ClassCastException, which the last catch logs, and size is still tried
                // afterwards.
                if ((Boolean) isEmptyMethod.invoke(object, (Object[]) null)) {
                    return true;
                }
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Illegal access exception", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Invocation Target Exception", e);
            } catch (Exception e) {
                Log.e(TAG, "Exception",e);
            }
        }
        if (sizeMethod != null) {

            try {

                // This check is reached even when isEmpty returned false, so an object whose
                // size() is 0 still counts as empty.
                if ((Integer) sizeMethod.invoke(object, (Object[]) null) == 0) {
                    return true;
                }
            } catch (Exception e) {

                Log.e(TAG, "",e);

            }

        }

        return false;
    }

    /**
     * Copies references only, so the elements themselves are shared with the original. clazz is
     * needed because a generic array cannot be created directly, and it must match the element
     * type or toArray throws ArrayStoreException.
     */
    public static <T> List<T> shallowClone(List<T> original, Class<T> clazz) {
        T[] originalArray = original.toArray((T[]) Array.newInstance(clazz,
                original.size()));

        List<T> clonedList = new ArrayList<>();

        clonedList.addAll(Arrays.asList(originalArray));

        return clonedList;
    }

    /**
     * Same as the list version, but the result is a HashSet, so any ordering the original set had
     * is not kept.
     */
    public static <T> Set<T> shallowClone(Set<T> original, Class<T> clazz) {
        T[] originalArray = original.toArray((T[])Array.newInstance(clazz,
                original.size()));

        Set<T> clonedSet = new HashSet<>();

        clonedSet.addAll(Arrays.asList(originalArray));

        return clonedSet;

    }

    /**
     * Reads the whole stream, Base64-decodes it, DES-decrypts it with the key and parses the
     * plaintext as properties text. The key and the plaintext use the platform default charset,
     * and a key shorter than 8 bytes makes DESKeySpec throw. Any failure is logged and returns the
     * Properties as loaded so far, which is empty unless parsing itself failed. The stream is not
     * closed here.
     */
    public static Properties decryptedProperties(InputStream in, String encryptionKey) {
        Properties properties = new Properties();
        try {

            DESKeySpec keySpec = new DESKeySpec(encryptionKey.getBytes());
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            SecretKey key = keyFactory.generateSecret(keySpec);
            // "DES" without a mode or padding takes the provider's default transformation; encrypt
            // and decrypt use the same string, so their outputs work with each other.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] encrypedPwdBytes = ByteStreams.toByteArray(in);
            byte[] decodeBase = Base64.decode(encrypedPwdBytes,Base64.DEFAULT);
            byte[] decrytedPwdBytes = cipher.doFinal(decodeBase);
            String decryptedPasswd = new String(decrytedPwdBytes);
            StringReader sr = new StringReader(decryptedPasswd);
            properties.load(sr);
        } catch (Exception e) {
            Log.e(TAG,"decryptedProperties: " + e.toString());
        }

        return properties;
    }

    /**
     * Checks only that an active network exists and reports itself connected.
     */
    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMgr.getActiveNetworkInfo();

        return ni != null && ni.isConnected();
    }

    /**
     * Checks only the active network's type, not whether it is connected.
     */
    public static boolean isConnectedViaMobile(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = connMgr.getActiveNetworkInfo();

        return  ni != null && ni.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * URLEncoder produces form encoding, so spaces become + and ! ' ( ) ~ are escaped; the
     * replacements turn this into JavaScript encodeURIComponent style. Example: "a b(c)" becomes
     * "a+b%28c%29" and then "a%20b(c)". A literal + in the input is already %2B, so the first
     * replacement leaves it alone.
     */
    public static String encodeURIComponent(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8")
                    .replaceAll("\\+", "%20")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported, so in practice this fallback of returning the input
            // unencoded is not reached.
            return str;
        }
    }

    /*
    *  Changes the time on a Date object to 00:00:00.00
    * */

    public static Date getZeroTimeDate(Date date) {
        if (date == null) {
            return date;
        }

        // Uses the default time zone, so the result is local midnight; a new Date is returned and
        // the argument is not changed.
        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar.getTime();
    }

    /**
     * Wraps the fixed-size Arrays.asList view in a new ArrayList so the result can grow and
     * shrink.
     */
    public static <T> List<T> arrayToList(T[] array) {
        return new ArrayList<>(Arrays.asList(array));
    }

    public static <T> T[] listToArray(List<T> list, Class<T> clazz) {
        return list.toArray((T[]) Array.newInstance(clazz, list.size()));
    }

    public static boolean isKindleFire() {
        // The manufacturer and the "Kindle Fire" model compare without case, but the "KF" prefix
        // check is case-sensitive.
        return Build.MANUFACTURER.equalsIgnoreCase("Amazon") &&
                (Build.MODEL.equalsIgnoreCase("Kindle Fire") || Build.MODEL.startsWith("KF"));
    }

    /**
     * Deletes depth-first, because File.delete fails on a directory that still has entries.
     * listFiles returns null on an I/O error, which skips the children, so the directory delete
     * then fails quietly; delete results are never checked.
     */
    public static void deleteAll(File file) {
        try {
            if (file.isDirectory()) {
                File[] files = file.listFiles();

                if (files != null && files.length > 0) {
                    for (File each : files) {
                        deleteAll(each);
                    }
                }
            }
            file.delete();
        } catch (Exception e) {
            Log.e(TAG,"",e);
        }
    }

    public static String getNetworkSSID() {
        if (isConnectedToInternet(context)) {
            WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            // This is reached whenever any network is connected, including mobile data, so the
            // SSID is whatever WifiManager reports at that moment.
            return wifi.getConnectionInfo().getSSID();
        }

        return "";
    }

    public static int dpToPx(float dpValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds positive results to the nearest pixel: 3 dp at
        // density 1.5 gives 4.5 + 0.5 = 5.0, so 5. Negative values truncate toward zero instead.
        return (int) (dpValue * metrics.density + 0.5f);
    }

    /**
     * Creates or overwrites the file at path, copies in 1 KB chunks and closes both streams,
     * including the caller's input stream. On an I/O error, such as a missing parent directory, it
     * logs and still returns the File, which may be partly written or not exist.
     */
    public static File fileFromInputStream(String path, InputStream inputStream) {
        File file = new File(path);

        OutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);

            byte[] buffer = new byte[1024];

            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.e(TAG,"",e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG,"",e);
                }
            }

            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG,"",e);
                }
            }
        }

        return file;
    }

    public static byte[] bitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        try {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

            return byteArrayOutputStream.toByteArray();
        } finally {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                Log.e(TAG,"",e);
            }
        }
    }

    /**
     * Walks the view tree, clearing background callbacks and ImageView bitmaps so drawables stop
     * referring to their views; the children are cleaned before being detached from their parent.
     */
    public static void unbindDrawables(View view)
    {
        if (view == null)
            return;

        if (view.getBackground() != null)
        {
            view.getBackground().setCallback(null);
        }

        if (view instanceof ImageView)
        {
            ((ImageView) view).setImageBitmap(null);
        }
        else if (view instanceof ViewGroup)
        {
            ViewGroup viewGroup = (ViewGroup) view;

            for (int i = 0; i < viewGroup.getChildCount(); i++)
            {
                unbindDrawables(viewGroup.getChildAt(i));
            }

            // AdapterView throws UnsupportedOperationException from removeAllViews, so its
            // children are cleaned but stay attached.
            if (!(view instanceof AdapterView))
                viewGroup.removeAllViews();
        }
    }

    /**
     * Encrypts the UTF-8 bytes of data with a DES key built from the first 8 bytes of the key's
     * UTF-8 form and returns Base64 in DEFAULT mode, which inserts line breaks. Any listed
     * failure, for example a key shorter than 8 bytes, is logged and gives "".
     */
    public static String encrypt(String key, String data) {
        try {
            DESKeySpec deKeySpec = new DESKeySpec(key.getBytes("UTF8"));
            SecretKey deSecretKey = SecretKeyFactory.getInstance("DES").generateSecret(deKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, deSecretKey);
            byte[] dataBytes = cipher.doFinal(data.getBytes("UTF-8"));
            return Base64.encodeToString(dataBytes, Base64.DEFAULT);
        } catch (InvalidKeyException | NoSuchAlgorithmException
                | NoSuchPaddingException | IllegalBlockSizeException
                | BadPaddingException | UnsupportedEncodingException
                | InvalidKeySpecException e) {
            Log.e(TAG,"",e);
        }
        return "";
    }

    public static String decrypt(String key, String encrypted) {
        try{
            DESKeySpec deKeySpec = new DESKeySpec(key.getBytes("UTF-8"));
            SecretKey deSecretKey = SecretKeyFactory.getInstance("DES").generateSecret(deKeySpec);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, deSecretKey);
            // Base64.decode throws IllegalArgumentException on malformed input, which is why that
            // type is caught below as well.
            byte[]  encryptedData = Base64.decode(encrypted, Base64.DEFAULT);
            byte[] decryptedText = cipher.doFinal(encryptedData);
            // Uses the platform default charset, which is UTF-8 on Android, so this matches the
            // UTF-8 bytes that encrypt produced.
            return new String(decryptedText);
        } catch (InvalidKeyException|NoSuchAlgorithmException|NoSuchPaddingException|IllegalBlockSizeException|
                BadPaddingException|UnsupportedEncodingException|InvalidKeySpecException|IllegalArgumentException e) {
            Log.e(TAG,"",e);
        }
        return "";
    }
}
