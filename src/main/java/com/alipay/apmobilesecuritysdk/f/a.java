/*
 * Reads and writes string values encrypted with CryptoUtil under CryptoUtil.getKey(), in two
 * stores: a named preference set through PrefsStore, and a JSON object per name that
 * SystemConfigStore reads back. The overloads that take a Context use PrefsStore, and the
 * Context-free ones use the JSON store. The two Context-free overloads are both synchronized on
 * the class, so a JSON read and a read-modify-write never run at the same time in this class.
 * Every method swallows failures: readers return null and writers do nothing.
 */
package com.alipay.apmobilesecuritysdk.f;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import app.crypto.CryptoUtil;
import app.common.StorageUtil;
import app.storage.PrefsStore;
import app.storage.SystemConfigStore;
import app.common.StringUtil;

import org.json.JSONObject;

public class a
{
  /**
   * Returns null when the context is null, either name is empty, the stored string is empty (the
   * default when absent) or decryption throws; otherwise returns the decrypted text.
   */
  public static String a(Context context, String prefName, String key)
  {
    String result = null;
    if ((context != null) && (!StringUtil.isEmpty(prefName)) && (!StringUtil.isEmpty(key)))
    {
      try
      {
        String str = PrefsStore.getString(context, prefName, key, "");
        if (StringUtil.isEmpty(str))
          return null;
        str = CryptoUtil.decrypt(CryptoUtil.getKey(), str);
        result = str;
      }
      catch (Throwable ignored)
      {
      }
    }
    return result;
  }

  /**
   * Looks up the JSON text for prefName, takes the member named key and decrypts it; a missing key
   * makes getString throw, and the catch turns that into null like every other failure.
   */
  public static synchronized String a(String prefName, String key)
  {
	try 
    {
      if ((!StringUtil.isEmpty(prefName)) && (!StringUtil.isEmpty(key)))
      {
	      String str = SystemConfigStore.read(prefName);
	      if (StringUtil.isEmpty(str))
	        return null;
	      String value = new JSONObject(str).getString(key);
	      if (StringUtil.isEmpty(value))
	        return null;
	      return CryptoUtil.decrypt(CryptoUtil.getKey(), value);
      }
      else
        return null;
    }catch(Throwable e){
    	return null;
    }
  }

  /**
   * Encrypts value and hands it to PrefsStore.putAll as a one-entry map; a null context or empty
   * name skips the write, and any exception is dropped, so the caller cannot tell whether the
   * value was saved.
   */
  public static void a(Context context, String prefName, String key, String value)
  {
    if ((!StringUtil.isEmpty(prefName)) && (!StringUtil.isEmpty(key)) && (context != null))
    {
      try
      {
	      String str = CryptoUtil.encrypt(CryptoUtil.getKey(), value);
	      Map<String,String> values = new HashMap<String,String>();
	      values.put(key, str);
	      PrefsStore.putAll(context, prefName, values);
      }
      catch (Throwable ignored)
      {
      }
    }
  }

  /**
   * Merges one encrypted entry into the JSON kept for prefName, keeping any other keys already
   * stored there.
   */
  public static synchronized void a(String prefName, String key, String value)
  {
	try 
    {
      if ((StringUtil.isEmpty(prefName)) || (StringUtil.isEmpty(key)))
    	  return;
      
      String str = SystemConfigStore.read(prefName);
      JSONObject json;
      
      if (StringUtil.isNotEmpty(str))
      {
        try
        {
          json = new JSONObject(str);
        }
        catch (Exception parseError)
        {
          // Unparseable stored text is replaced by an empty object, so a write after corruption
          // drops the old entries instead of failing.
          json = new JSONObject();
        }
      }else
        json = new JSONObject();
           
      // The JSON is written back where SystemConfigStore reads it: the system property, then the file.
      json.put(key, CryptoUtil.encrypt(CryptoUtil.getKey(), value));
      String content = json.toString();
      
      try
      {
    	  // A failure to set the property does not stop the file write below.
    	  System.setProperty(prefName, content);
      }
      catch (Throwable setError)
      {
      }
      
      if (StorageUtil.isExternalStorageMounted())
      {
        // For prefName "x" the file is .SystemConfig/x under the external storage root.
        str = ".SystemConfig" + File.separator + prefName;
        
        try
        {
          if (StorageUtil.isExternalStorageMounted())
          {
            File file = new File(Environment.getExternalStorageDirectory(), str);
            // A directory at that path is left alone: writing to it fails and is ignored.
            file.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            // The content is written as UTF-8 and replaces any earlier contents of the file.
            out.write(content.getBytes("UTF-8"));
            out.close();
          }
        }
        catch (Exception writeError)
        {
        }
      }
    }
    catch (Throwable ignored)
    {
    }
  }
}
