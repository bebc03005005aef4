/*
 * Holds an INI-style profile in memory as sections of entry-to-string maps, parses text into it
 * and writes it back out. toString escapes line breaks, tabs, ';', '=' and backslashes in keys and
 * values through normalize, and fromString decodes them with unnormalize after cutting comments at
 * ';' and splitting at the first '='. The typed getters and setters all go through getString and
 * putString and store numbers and booleans as text. The getters parse the stored text, or the
 * default's text when the entry is absent.
 */
package com.gmail.g30310.planet.core01;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

public class IniProfile
{
	/**
	 * Maps each section name to a map of entry name to value. Both levels are TreeMaps, so
	 * toString writes sections and entries in sorted key order.
	 */
	private TreeMap<String,TreeMap<String,String>> data=new TreeMap<String,TreeMap<String,String>>();


	public IniProfile()
	{

	}

	public IniProfile(String src)
	{
		// Null text gives an empty profile, because fromString calls split on its argument and
		// cannot take null.
		if(src!=null)
			fromString(src);
	}

	// src からデータを埋め込む(現在のデータをクリアしない)
	public boolean fromString(String src)
	{
		// Lines are split at CRLF or LF, so a lone CR stays inside its line. The method returns
		// true on every path, even for text with no usable lines.
		String lines[]=src.split("\\r\\n|\\n");

		// Entries before any header go to section "". Each header sets the section for all
		// following lines until the next header.
		String section="";

		for(int i=0;i<lines.length;i++)
		{
			String line=lines[i];

			// Comment のカット
			int start;
			// A ';' anywhere ends the line's content, even inside a value, which is why normalize
			// writes a literal ';' as \s.
			start=line.indexOf(";");
			if(start!=-1)
			{
				line=line.substring(0,start);
			}

			// 行長が短すぎるのも除外
			if(line.length()<2)
				continue;

			// Two chars are enough for "a=" or "=b", and "[]" is the header of section "", as
			// toString writes it. Nothing is trimmed, so spaces around brackets, keys or values
			// stay.
			if(line.startsWith("[") && line.endsWith("]"))
			{
				// Section
				section=line.substring(1,line.length()-1);
			}
			else
			{
				// Value
				start=line.indexOf("=");
				// Lines with neither header brackets nor '=' are skipped. The split is at the
				// first '=', so "a=b=c" gives key "a" and value "b=c".
				if(start!=-1)
				{
					String key;
					String value;
					key=unnormalize(line.substring(0,start));
					value=unnormalize(line.substring(start+1));
					// A repeated key in the same section overwrites the earlier value, and parsing
					// adds to the existing data rather than replacing it.
					this.putString(section,key,value);
				}
			}
		}
		return true;
	}

	public String toString()
	{
		String ret="";

		// section
		Iterator ite_section=data.keySet().iterator();
		while(ite_section.hasNext())
		{
			String section=ite_section.next().toString();
			// Section names are written as they are, without normalize. For example, section "x"
			// with entry "k" holding "a;b" becomes the text [x], then a line k=a\sb.
			String sec_body="["+section+"]\n";
			TreeMap<String,String> data_section=data.get(section);

			// Entry
			Iterator ite_entry=data_section.keySet().iterator();
			while(ite_entry.hasNext())
			{
				String entry=ite_entry.next().toString();
				String value=data_section.get(entry);
				sec_body+=normalize(entry)+"="+normalize(value)+"\n";
			} // Entry Loop
			ret+=sec_body;
		} // Section Loop

		return ret;
	}

	public void clear()
	{
		data.clear();
	}

	public boolean empty()
	{
		// A section stays after its last entry is erased, so this reports false for a profile that
		// holds only empty sections.
		return data.size()==0?true:false;
	}

	public void erase(String section,String entry)
	{
		// A null section clears everything and a null entry removes the whole section. Erasing a
		// section or entry that is not there does nothing.
		if(section==null)
		{
			// 全Section削除
			this.clear();
			return;
		}

		if(entry==null)
		{
			// セクション単位で削除
			data.remove(section);
			return;
		}

		// セクション内削除
		TreeMap<String,String> data_section=data.get(section);
		if(data_section!=null)
			data_section.remove(entry);
	}

	/**
	 * Entries from src overwrite same-named entries here, and entries found only here are kept.
	 */
	public void putAll(IniProfile src)
	{
		Iterator ite_section=src.data.keySet().iterator();
		while(ite_section.hasNext())
		{
			String section=ite_section.next().toString();
			TreeMap<String,String> data_section=src.data.get(section);
			Iterator ite_entry=data_section.keySet().iterator();
			while(ite_entry.hasNext())
			{
				String entry=ite_entry.next().toString();
				String value=data_section.get(entry);

				this.putString(section,entry,value);
			}
		}
	}

	public void putString(String section,String entry,String value)
	{
		TreeMap<String,String> data_section=data.get(section);
		// The first put to a section creates its map, so a section exists only after a put or a
		// parse has reached it.
		if(data_section==null)
		{
			TreeMap<String,String> data_entry=new TreeMap<String,String>();
			data_entry.put(entry,value);
			data.put(section,data_entry);
		}
		else
			data_section.put(entry,value);
	}

	public String getString(String section,String entry,String default_value)
	{
		TreeMap<String,String> data_section=data.get(section);
		if(data_section==null)
			return default_value;

		String value=data_section.get(entry);
		if(value==null)
			return default_value;

		return value;
	}

	public void putInt(String section,String entry,int value)
	{
		putString(section,entry,Integer.toString(value));
	}

	public void putInt(String section,String entry,boolean value)
	{
		// This overload stores "1" or "0", while putBoolean stores "true" or "false".
		putString(section,entry,value==true?"1":"0");
	}

	public int getInt(String section,String entry,int default_value)
	{
		// When the entry is missing, the default is turned into text and parsed back. Commas are
		// removed first, so "1,234" reads as 1234. Any other non-numeric text throws
		// NumberFormatException.
		return Integer.valueOf(
			getString(section,entry,Integer.toString(default_value)).replaceAll(",",""));
	}

	public void putLong(String section,String entry,long value)
	{
		putString(section,entry,Long.toString(value));
	}

	public long getLong(String section,String entry,long default_value)
	{
		return Long.valueOf(
			getString(section,entry,Long.toString(default_value)).replaceAll(",",""));
	}

	public void putBoolean(String section,String entry,boolean value)
	{
		putString(section,entry,Boolean.toString(value));
	}

	public boolean getBoolean(String section,String entry,boolean default_value)
	{
		// Boolean.valueOf gives true only for "true" in any letter case, so any other stored text
		// reads as false.
		return Boolean.valueOf(
			getString(section,entry,Boolean.toString(default_value)));
	}

	public void putFloat(String section,String entry,float value)
	{
		putString(section,entry,Float.toString(value));
	}

	public float getFloat(String section,String entry,float default_value)
	{
		return Float.valueOf(
			getString(section,entry,Float.toString(default_value)).replaceAll(",",""));
	}


	Set<String> getSections()
	{
		// Copies the names into a new, unordered HashSet, so changing the result leaves the
		// profile untouched.
		Set<String> set=new HashSet<String>();
		set.addAll(data.keySet());
		return set;
	}

	Set<String> getEntries(String section)
	{
		Set<String> set=new HashSet<String>();
		// An unknown section gives an empty set, not null.
		TreeMap<String,String> data_section=data.get(section);
		if(data_section!=null)
		{
			set.addAll(data_section.keySet());
		}
		return set;
	}

	private String normalize(String src)
	{
		// null はそのまま返す
		if(src==null) return src;

		// Builds the escaped form one character at a time. For example, "a=b" followed by a tab
		// becomes the text a\eb\t.
		int len=src.length();
		int pos=0;
		char c;
		String ret="";
		while(pos<len)
		{
			c=src.charAt(pos++);
			switch(c)
			{
			case '\r':
				ret+="\\r";
				break;

			case '\n':
				ret+="\\n";
				break;

			case '\t':
				ret+="\\t";
				break;

			case ';':
				ret+="\\s";
				break;

			case '=':
				ret+="\\e";
				break;

			case '\\':
				ret+="\\\\";
				break;

			default:
				ret+=c;
			}
		}

		return ret;
	}

	private String unnormalize(String src)
	{
		if(src==null) return src;

		int len=src.length();
		int pos=0;
		int pos2;
		char c;
		char c2;
		String ret="";
		while(pos<len)
		{
			c=src.charAt(pos);
			// A backslash and the character after it are decoded as one escape. pos moves to the
			// second character here, and the shared pos++ below steps past it. A backslash that is
			// the last character is kept as it is.
			if(c=='\\')
			{
				pos2=pos+1;
				if(pos2<len)
				{
					c2=src.charAt(pos2);
					switch(c2)
					{
					case 'r':
						ret+="\r";
						pos=pos2;
						break;

					case 'n':
						ret+="\n";
						pos=pos2;
						break;

					case 't':
						ret+="\t";
						pos=pos2;
						break;

					case 's':
						ret+=";";
						pos=pos2;
						break;

					case 'e':
						ret+="=";
						pos=pos2;
						break;

					case '\\':
						ret+="\\";
						pos=pos2;
						break;

					default:
						// 未知のエスケープは2文字とも捨てる
						pos=pos2;
						break;
					}
				}
				else
				{
					ret+=c;
				}
			}
			else
			{
				ret+=c;
			}
			pos++;
		}

		return ret;
	}
}
