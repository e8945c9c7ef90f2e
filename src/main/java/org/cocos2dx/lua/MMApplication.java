/*
 * Application class for the game process, built on the SDK's application base, whose onCreate adds
 * nothing of its own. Helpers read text files from the APK assets, one joining the lines into a
 * string and one keeping them as a list. A tag is taken from a PLATFORM line of src/platform.txt,
 * and a crash identifier is computed once and cached in the default SharedPreferences.
 */
package org.cocos2dx.lua;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.sijiu7.common.SijiuApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.xy.util.WifiUtils;

public class MMApplication extends SijiuApplication {
    private static final String UPLOAD_URL = "http://crashupload.example/index.php?/app/crash_dump";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    private String initUUIDForCrash() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String uuid = sharedPreferences.getString("USER_UUID_FOR_CRASH", "");
        // An empty stored value counts as missing, so it is recomputed and saved again. Otherwise
        // the cached value is returned without calling WifiUtils.
        if (TextUtils.isEmpty(uuid)) {
            uuid = WifiUtils.getMD5Mac(getApplicationContext(), 2);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("USER_UUID_FOR_CRASH", uuid);
            editor.commit();
        }
        return uuid;
    }

    /**
     * Lines are joined with their line breaks dropped, so "ab" and "cd" give "abcd". On an error,
     * the text read so far is returned, which is "" if the asset cannot be opened. Bytes are
     * decoded with the platform default charset.
     */
    public String getFromAssets(String fileName) {
        String Result = "";
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(
                    getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                Result += line;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufReader);
        }
        return Result;
    }

    private ArrayList<String> getPlatformFromAssets(String fileName) {
        ArrayList<String> Result = new ArrayList<String>();
        BufferedReader bufReader = null;
        try {
            InputStreamReader inputReader = new InputStreamReader(
                    getResources().getAssets().open(fileName));
            bufReader = new BufferedReader(inputReader);
            String line = "";
            while ((line = bufReader.readLine()) != null)
                Result.add(line);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(bufReader);
        }
        return Result;
    }

    /**
     * Closing the BufferedReader also closes the wrapped reader and asset stream. A null reader,
     * left when opening failed, is skipped.
     */
    private static void closeQuietly(BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 获取渠道标记
     */
    private String getCanalTag() {
        ArrayList<String> platformData = getPlatformFromAssets("src/platform.txt");
        String canal = "";

        // Only the first line containing "PLATFORM = " is used, and the loop stops there. The tag
        // is the text between that line's first and last single quote, so PLATFORM = 'abc' gives
        // "abc". With no such line the result is "".
        for (String line : platformData) {
            int index = line.lastIndexOf("PLATFORM = ");
            if (index == -1) {
                continue;
            }
            int start = line.indexOf("'") + 1;
            int end = line.lastIndexOf("'");
            if (start != -1 && end != -1) {
                canal = line.substring(start, end);
            }
            break;
        }
        return canal;
    }
}
