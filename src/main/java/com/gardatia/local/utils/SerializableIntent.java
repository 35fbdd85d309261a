/*
 * Serializable holder of intent parts: component, action, data URI and string extras, with Uri and
 * ComponentName kept as their text forms. getComponentName rebuilds a ComponentName from the
 * stored package and class.
 */
package com.gardatia.local.utils;

import android.content.ComponentName;
import android.content.Context;
import android.net.Uri;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class SerializableIntent implements Serializable {
    private static final long serialVersionUID = 1L;
    private String mPackage;
    private String mClassName;
    private String mAction;
    private String mData;
    /**
     * Extras hold only string values. getExtras returns this same map, so changes callers make to
     * it are kept.
     */
    private Map<String, String> mStringExtras = new HashMap<>();
    
    public SerializableIntent(ComponentName cn){
        mClassName = cn.getClassName();
        mPackage = cn.getPackageName();
    }
    
    
    public SerializableIntent(Context packageContext, Class<?> cls) {
        ComponentName cn = new ComponentName(packageContext, cls);
        mClassName = cn.getClassName();
        mPackage = cn.getPackageName();
    }

    public SerializableIntent(String action) {
        mAction = action;
    }

    public SerializableIntent(String action, Uri dataUri) {
        mAction = action;
        // dataUri must not be null, since toString is called on it.
        mData =  dataUri.toString();
    }

    public String getAction() {
        return mAction;
    }

    public void setAction(String action) {
        mAction = action;
    }

    public String getData() {
        return mData;
    }

    public void setData(Uri dataUri) {
        mData = dataUri.toString();
    }

    public void putExtra(String name, String extra) {
        mStringExtras.put(name, extra);
    }

    public Map<String, String> getExtras() {
        return mStringExtras;
    }

    public void setComponentName(ComponentName cn) {
        mClassName = cn.getClassName();
        mPackage = cn.getPackageName();
    }

    /**
     * Returns null when ComponentName construction throws, e.g. for an instance built from an
     * action only, where package and class are still null.
     */
    public ComponentName getComponentName() {
        ComponentName name = null;
        try {
            name = new ComponentName(mPackage, mClassName);
        } catch (Exception e) {
            // return null on failure
        }
        return name;
    }

}
