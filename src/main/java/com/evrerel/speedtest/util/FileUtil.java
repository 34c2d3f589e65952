/*
 * Reads a whole text file into one string, returning null when the file is missing or reading
 * throws, and an empty string for an empty file.
 */
package com.evrerel.speedtest.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class FileUtil {

	public static String ReadFile(String strFilePath) {
		BufferedReader reader = null;
		String content = "";
		try {
			File file = new File(strFilePath);
			if (!file.exists()) {
				return null;
			}
			reader = new BufferedReader(new FileReader(file));
			String tempString = null;
			while ((tempString = reader.readLine()) != null) {
				// The separator goes only between lines, so lines "a" and "b" give "a\n\rb" with
				// nothing after the last line.
				String desc = (content.equals("")) ? "" : "\n\r";
				content = content + desc + tempString;
			}
		} catch (Exception e) {
			content = null;
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return content;
	}

}
