/*
 * Wraps one private SharedPreferences file of the application context for string values. Each save
 * or delete commits synchronously through the single editor created in the constructor, and
 * getSaveString returns null for a missing key.
 */
package com.lorvimex.androidplugin.pedometer;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;

public class SharedPref extends ContextWrapper {
    SharedPreferences pref = null;
    SharedPreferences.Editor editor = null;
    public SharedPref(Context base) {
        super(base);
        pref = getApplicationContext().getSharedPreferences("AUP_Andriod_Sensor_Pref", Context.MODE_PRIVATE);
        editor = pref.edit();
    }
    public void saveString(String key, String value){
        editor.putString(key, value);
        editor.commit();
    }
    public String getSaveString(String key){
        return pref.getString(key,null);
    }
    public void deleteSaveString(String key){
        editor.remove(key);
        editor.commit();
    }
    /**
     * Clears every key in this file, not only the strings.
     */
    public void deleteAll(){
        editor.clear();
        editor.commit();
    }
}
