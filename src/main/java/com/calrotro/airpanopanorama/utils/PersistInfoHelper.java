/*
 * Keeps purchase and ticket state in static fields shared across the app, and copies them to and
 * from a JSON file named config in a .airpano folder under the app's internal files directory.
 * loadPersistInfo overwrites the fields from the file, and updatePersistInfo writes all four back.
 * Both go through getConfigFile, which returns a file only while external storage reports mounted,
 * so otherwise loading and saving are skipped. Errors are printed and then swallowed.
 */
package com.calrotro.airpanopanorama.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PersistInfoHelper {
    /**
     * These defaults stay in effect until loadPersistInfo reads a valid file. ActionbarHolder sets
     * ticketsInfinity to 1 for unlimited tickets.
     */
    public static ArrayList<Long> boughtIds = new ArrayList<>();
    public static Long ticketsCount= 0L;
    public static Long ticketsInfinity = 0L;
    public static boolean firstLaunch = true;



    /**
     * Keys are read in order, and a missing or mistyped key throws JSONException at that point.
     * Fields read earlier keep their new values, and the rest keep their old ones. A freshly
     * created, empty config file does not parse, so all the defaults remain.
     */
    static  public void loadPersistInfo(Context context){
        String json;
        File file = getConfigFile(context);

        if (file != null) {
            json = loadJSONFromFile(file);

            try {
                JSONObject obj = new JSONObject(json);
                ticketsCount = obj.getLong("ticketsCount");
                firstLaunch = obj.getBoolean("firstLaunch");

                ticketsInfinity = obj.getLong("ticketsInfinity");

                // The list is replaced before the array is read. If the boughtIds key is missing,
                // the list ends up empty rather than keeping the old ids.
                boughtIds = new ArrayList<Long>();
                JSONArray boughtIdsJSONArray = obj.getJSONArray("boughtIds");

                if (boughtIdsJSONArray != null) {
                    for (int i=0;i<boughtIdsJSONArray.length();i++){
                        boughtIds.add(boughtIdsJSONArray.getLong(i));
                    }
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Reads the file in a single read sized by available(), then decodes the bytes as UTF-8. On an
     * I/O error it returns null.
     */
    static String loadJSONFromFile(File file) {
        String json = null;
        try {
            FileInputStream is = new FileInputStream(file);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;

    }

    /**
     * Each put has its own try, so a failure on one key does not stop the others from being
     * written. The file is then truncated and rewritten with the whole object.
     */
    static public void updatePersistInfo(Context context) {
        JSONObject obj = new JSONObject();
        try {
            JSONArray boughtIdsJSONArray = new JSONArray();
            for (Long boughtId:boughtIds){
                boughtIdsJSONArray.put(boughtId);
            }
            obj.put("boughtIds", boughtIdsJSONArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            obj.put("ticketsCount", ticketsCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            obj.put("firstLaunch", firstLaunch);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        try {
            obj.put("ticketsInfinity", ticketsInfinity);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        String objStr = obj.toString();
        File file = getConfigFile(context);

        if (file != null) {
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(file);
                try {
                    fos.write(objStr.getBytes());
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the .airpano directory and an empty config file on first use. Returns null when file
     * creation fails or when external storage is not mounted, even though the file itself lives
     * under getFilesDir.
     */
    private static File getConfigFile(Context context) {
        File filesDir;
        File file = null;

        if (isExternalStorageWritable()) {
            File dir = context.getFilesDir();
            filesDir = new File(dir, ".airpano");
            if (!filesDir.exists()){
                filesDir.mkdir();
            }
            file = new File(filesDir, "config");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }

        return file;
    }

    /* Checks if external storage is available for read and write */
    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }
}
