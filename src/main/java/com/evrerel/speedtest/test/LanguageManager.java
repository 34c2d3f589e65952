/*
 * Loads one localized properties file from the class path and serves its strings, optionally
 * filled in through MessageFormat. A single shared instance holds the table; init must run before
 * getString, and release drops both instance and table.
 */
package com.evrerel.speedtest.test;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.Properties;

public class LanguageManager {
	private static LanguageManager instance=null;
	private Properties pro=null;
	private LanguageManager(){
		
	}
	
	public static LanguageManager getInstance(){
		if(instance==null){
			instance=new LanguageManager();
		}
		return instance;
	}
	
	/**
	 * 
	 * 
	 * @param clazz
	 * @param language
	 *            目前支持中文 (zh)和英文 (en);
	 * 
	 */
	public void init(Class<?> clazz, String language) {
		String file_language = "";
		// Any language other than en or zh leaves the suffix empty, so
		// /assets/otsLanguage.properties is loaded instead.
		if (language.equals("en")) {
			file_language = "_en_US";
		} else if (language.equals("zh")) {
			file_language = "_zh_CN";
		}
		pro = new Properties();
		try (InputStream in = clazz.getResourceAsStream("/assets/otsLanguage"
				+ file_language + ".properties")) {
			pro.load(in);

		} catch (IOException e) {
		}

	}

	public String getString(String key) {
		String temp = pro.getProperty(key);
		String res = "";
		try {
			// Properties.load(InputStream) reads bytes as ISO-8859-1, so turning them back into
			// those bytes and decoding as UTF-8 recovers text stored in UTF-8.
			res = new String(temp.getBytes("ISO-8859-1"), "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return res;
	}

	public String getString(String key, Object... param) {
		String res = getString(key);
		return MessageFormat.format(res, param);
	}
	
	public void release(){
		instance=null;
		pro=null;
	}

}
