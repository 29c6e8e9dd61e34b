package com.velnovel.android.da.common.util;

import android.text.TextUtils;

public final class StringUtils 
{
	/**
     * <p>Checks if a String is not empty ("") and not null.</p>
     *
     * <pre>
     * StringUtils.isNotEmpty(null)      = false
     * StringUtils.isNotEmpty("")        = false
     * StringUtils.isNotEmpty(" ")       = true
     * StringUtils.isNotEmpty("bob")     = true
     * StringUtils.isNotEmpty("  bob  ") = true
     * </pre>
     *
     * @param str  the String to check, may be null
     * @return <code>true</code> if the String is not empty and not null
     */	
	public static boolean isNotEmpty(final CharSequence str) 
	{
		return !TextUtils.isEmpty(str);
	}
	
    /**
     * Null stays null and a negative maxLength gives "". For example, truncate("abcdef", 4) gives
     * "abcd".
     */
    public static String truncate(final String str, final int maxLength)
    {
    	String returnValue = null;
    	if (str == null)
    	{
    		returnValue = null;
    	}
    	else if (maxLength < 0)
    	{
    		returnValue = "";
    	}
        else if (str.length () > maxLength)
        {
            returnValue = str.substring(0, maxLength);
        }
        else
        {
        	returnValue = str;
        }
        
        return returnValue;
    }
    
	/**
     * <p>Compares two Strings, returning <code>true</code> if they are equal.</p>
     *
     * <p><code>null</code>s are handled without exceptions. Two <code>null</code>
     * references are considered to be equal.</p>
     *
     * <pre>
     * StringUtils.equals(null, null)   = true
     * StringUtils.equals(null, "abc")  = false
     * StringUtils.equals("abc", null)  = false
     * StringUtils.equals("abc", "abc") = true
     * StringUtils.equals("abc", "ABC") = false
     * </pre>
     *
     * @param str1  the first String, may be null
     * @param str2  the second String, may be null
     * @return <code>true</code> if the Strings are equal, case sensitive, or
     *  both <code>null</code>
     */	
	public static boolean equals(final String str1, final String str2) 
	{
		return str1 == null ? str2 == null : str1.equals(str2);
	}
	
	/**
	 * This is the case-insensitive counterpart of equals, and two nulls are equal.
	 */
	public static boolean equalsIgnoreCase(final String str1, final String str2) 
	{
		return str1 == null ? str2 == null : str1.equalsIgnoreCase(str2);
	}	
	
	/**
	* Repeats the given string str for the given number of times. If the
	* string is empty or <i>count</i> is < 1, an empty string will be
	* returned.
	*/
	public static String padRepeat(final String str, final int count) 
	{
		// This check runs before str is read, so null str is only allowed when count <= 0.
		if (count <= 0) 
		{
			return "";
		}
		
		int cLen = str.length();
		int outputLength = count * cLen;
		
		if (cLen == 0 || count == 1) 
		{
			return str;
		}
		else if (cLen == 1 && count <= 8192) 
		{
			char c = str.charAt(0);
			if (count < 0) 
			{
				throw new IndexOutOfBoundsException("Cannot pad a negative amount: " + count);
			}
			char[] output1 = new char[count];
			
			for (int i = 0; i < output1.length; i++) 
			{
				output1[i] = c;
			}
			return new String(output1);
		} 
		else 
		{
			switch (cLen) 
			{
				case 1:
					char c = str.charAt(0);
					char[] output2 = new char[outputLength];
					for (int i = count - 1; i >= 0; i--) 
					{
						output2[i] = c;
					}
					return new String(output2);
				case 2:
					char c0 = str.charAt(0);
					char c1 = str.charAt(1);
					char[] output3 = new char[outputLength];
					// i walks the even indexes from the last pair down. For "ab" with count 3, i
					// is 4, 2, 0, which fills [4,5], [2,3] and [0,1] to give "ababab".
					for (int i = count * 2 - 2; i >= 0; i--, i--) 
					{
						output3[i] = c0;
						output3[i + 1] = c1;
					}
					return new String(output3);
				default:
					// Longer strings use a builder presized to the full output length, so it never
					// grows.
					StringBuilder sb = new StringBuilder(outputLength);
					for (int i = 0; i < count; i++) 
					{
						sb.append(str);
					}
					return sb.toString();
			}
		}
	}

	/**
	 * <p>Checks if the String contains only unicode digits.
	 * A decimal point is not a unicode digit and returns false.</p>
	 * 
	 * <p><code>null</code> will return <code>false</code>.
	 * An empty String ("") will return <code>true</code>.</p>
	 *
	 * <pre>
	 * StringUtils.isNumeric(null)   = false
	 * StringUtils.isNumeric("")     = true
	 * StringUtils.isNumeric("  ")   = false
	 * StringUtils.isNumeric("123")  = true
	 * StringUtils.isNumeric("ab2c") = false
	 * StringUtils.isNumeric("12-3") = false
	 * StringUtils.isNumeric("12.3") = false
	 * </pre>
	 *
	 * @param str  the String to check, may be null
	 * @return <code>true</code> if only contains digits, and is non-null
	 */
	public static boolean isNumeric(final String str) 
	{
		boolean returnValue = false;
		
		if (str != null) 
		{
			int sz = str.length();
			for (int i = 0; i < sz; i++) 
			{
				// Character.isDigit accepts any Unicode decimal digit, not only 0-9. An empty
				// string passes because the loop never runs.
				if (Character.isDigit(str.charAt(i)) == false) 
				{
					return returnValue;
				}
			}
			
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * <p>Checks if the String contains only unicode letters.</p>
	 *
	 * <p><code>null</code> will return <code>false</code>.
	 * An empty String ("") will return <code>true</code>.</p>
	 *
	 * <pre>
	 * StringUtils.isAlpha(null)   = false
	 * StringUtils.isAlpha("")     = true
	 * StringUtils.isAlpha("  ")   = false
	 * StringUtils.isAlpha("abc")  = true
	 * StringUtils.isAlpha("ab2c") = false
	 * StringUtils.isAlpha("ab-c") = false
	 * </pre>
	 *
	 * @param str  the String to check, may be null
	 * @return <code>true</code> if only contains letters, and is non-null
	 */	
	public static boolean isAlpha(final String str) 
	{
		boolean returnValue = false;
		
		if (str != null) 
		{
			int charCount = str.length();
			
			for (int i = 0; i < charCount; i++) 
			{
				// Character.isLetter accepts letters from any script. As with isNumeric, an empty
				// string returns true.
				if (Character.isLetter(str.charAt(i)) == false) 
				{
					return returnValue;
				}
			}
			
			returnValue = true;
		}
		
		return returnValue;
	}
	
	/**
	 * <p>Joins the elements of the provided <code>Iterable</code> into
	 * a single String containing the provided elements.</p>
	 *
	 * <p>No delimiter is added before or after the list.</p>
	 *
	 * <pre>
	 * StringUtils.join(null, *)               = null
	 * StringUtils.join([], *)                 = ""
	 * StringUtils.join(["a", "b", "c"], "--") = "a--b--c"
	 * StringUtils.join(["a", "b", "c"], "")   = "abc"
	 * </pre>
	 *
	 * @param iterable  the <code>Iterable</code> providing the values to join together, may be null
	 * @param separator  the separator to use
	 * @return the joined String, <code>null</code> if null iterable input
	 */
	public static String join(final Iterable iterable, final CharSequence separator) 
	{
		// Only a null iterable gives null; each element is turned into text by TextUtils.join.
		return iterable == null ? null : TextUtils.join(separator, iterable);
	}		
}
