/*
 * Parses the whole INI text into a map of section name to key-value map, once, in the constructor;
 * getValue only reads those maps afterwards. Either constructor swallows an open or read error and
 * keeps whatever was parsed before it.
 */
package org.fenverex.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * Reads "key=value" lines under "[Section]" headers, from a file path or from an asset path.
 * getValue gives "" when the file, the section or the key is absent.
 */
public class IniReaderHasSection
{
	private HashMap<String, HashMap<String, String>> mSections = new HashMap<String, HashMap<String, String>>();

	public IniReaderHasSection(String strFilePath)
	{
		try
		{
			Read(new FileInputStream(strFilePath));
		}
		catch(Exception e)
		{
		}
	}

	public IniReaderHasSection(Context context, String strAssetPath)
	{
		try
		{
			Read(context.getAssets().open(strAssetPath));
		}
		catch(Exception e)
		{
		}
	}

	private void Read(InputStream in) throws Exception
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
		HashMap<String, String> section = null;
		String strLine;
		while((strLine = reader.readLine()) != null)
		{
			strLine = strLine.trim();
			// A header starts a new map; a repeated section name replaces the earlier section's
			// map.
			if(strLine.startsWith("[") && strLine.endsWith("]"))
			{
				section = new HashMap<String, String>();
				mSections.put(strLine.substring(1, strLine.length() - 1).trim(), section);
			}
			else if(section != null && strLine.indexOf('=') > 0)
			{
				// Lines before the first header, lines with no '=', and lines starting with '='
				// are skipped. The split is at the first '=', so "a=b=c" stores key "a" with value
				// "b=c".
				int iPos = strLine.indexOf('=');
				section.put(strLine.substring(0, iPos).trim(), strLine.substring(iPos + 1).trim());
			}
		}
		reader.close();
	}

	public String getValue(String strSection, String strKey)
	{
		HashMap<String, String> section = mSections.get(strSection);
		if(section == null || section.get(strKey) == null)
			return "";
		return section.get(strKey);
	}
}
