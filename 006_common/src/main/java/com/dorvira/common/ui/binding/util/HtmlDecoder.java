/*
 * Turns HTML text back into plain text in one left-to-right pass. Named entities are looked up in
 * a fixed, case-sensitive table filled once when the class loads, and numeric references are
 * parsed as decimal or hexadecimal. Anything that cannot be decoded is copied through unchanged,
 * one character at a time, so decoding never fails on bad input.
 */
package com.dorvira.common.ui.binding.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Converts HTML text back to plain text: the character entities
 * (&amp;lt; &amp;gt; &amp;amp; &amp;quot; &amp;apos; &amp;nbsp; and the
 * other common named ones) and the numeric character references
 * (&amp;#NNN; and &amp;#xHHH;) are replaced by their characters.
 * An unknown or malformed entity is left as it is.
 * 
 * @see HtmlEncoder
 */
public class HtmlDecoder
{
    // the longest entity name we look for
    private static final int MAX_ENTITY_LENGTH = 10;

    // entity name -> Character
    private static Map entities = new HashMap();

    /**
     * Each value is a single char, so a named entity always decodes to one char; "Auml" and "auml"
     * are separate keys because lookup is case-sensitive.
     */
    static
    {
        entities.put("lt", Character.valueOf('<'));
        entities.put("gt", Character.valueOf('>'));
        entities.put("amp", Character.valueOf('&'));
        entities.put("quot", Character.valueOf('"'));
        entities.put("apos", Character.valueOf('\''));
        entities.put("nbsp", Character.valueOf('\u00a0'));
        entities.put("copy", Character.valueOf('\u00a9'));
        entities.put("reg", Character.valueOf('\u00ae'));
        entities.put("trade", Character.valueOf('\u2122'));
        entities.put("euro", Character.valueOf('\u20ac'));
        entities.put("pound", Character.valueOf('\u00a3'));
        entities.put("yen", Character.valueOf('\u00a5'));
        entities.put("cent", Character.valueOf('\u00a2'));
        entities.put("sect", Character.valueOf('\u00a7'));
        entities.put("deg", Character.valueOf('\u00b0'));
        entities.put("laquo", Character.valueOf('\u00ab'));
        entities.put("raquo", Character.valueOf('\u00bb'));
        entities.put("ndash", Character.valueOf('\u2013'));
        entities.put("mdash", Character.valueOf('\u2014'));
        entities.put("lsquo", Character.valueOf('\u2018'));
        entities.put("rsquo", Character.valueOf('\u2019'));
        entities.put("ldquo", Character.valueOf('\u201c'));
        entities.put("rdquo", Character.valueOf('\u201d'));
        entities.put("hellip", Character.valueOf('\u2026'));
        entities.put("auml", Character.valueOf('\u00e4'));
        entities.put("ouml", Character.valueOf('\u00f6'));
        entities.put("uuml", Character.valueOf('\u00fc'));
        entities.put("Auml", Character.valueOf('\u00c4'));
        entities.put("Ouml", Character.valueOf('\u00d6'));
        entities.put("Uuml", Character.valueOf('\u00dc'));
        entities.put("szlig", Character.valueOf('\u00df'));
        entities.put("eacute", Character.valueOf('\u00e9'));
        entities.put("egrave", Character.valueOf('\u00e8'));
        entities.put("agrave", Character.valueOf('\u00e0'));
        entities.put("ccedil", Character.valueOf('\u00e7'));
        entities.put("aring", Character.valueOf('\u00e5'));
        entities.put("Aring", Character.valueOf('\u00c5'));
        entities.put("oslash", Character.valueOf('\u00f8'));
        entities.put("Oslash", Character.valueOf('\u00d8'));
        entities.put("aelig", Character.valueOf('\u00e6'));
        entities.put("AElig", Character.valueOf('\u00c6'));
        entities.put("ntilde", Character.valueOf('\u00f1'));
    }

    /**
     * Decode the given HTML text.
     * 
     * @param text the HTML text
     * @return the plain text; null if text is null
     */
    public static String decode(String text)
    {
        // Null passes through, so callers can decode optional values without checking first.
        if (text == null)
            return null;

        // Text with no '&' is returned as the same instance, with no copy made.
        int amp = text.indexOf('&');
        if (amp < 0)
            return text;

        // Everything before the first '&' holds no entity, so it is copied in one step and the
        // loop starts at that '&'.
        StringBuffer buffer = new StringBuffer(text.length());
        buffer.append(text.substring(0, amp));
        int length = text.length();
        int i = amp;
        while (i < length)
        {
            char c = text.charAt(i);
            if (c != '&')
            {
                buffer.append(c);
                i++;
                continue;
            }

            int semicolon = text.indexOf(';', i + 1);
            // The name between '&' and ';' must hold 1 to MAX_ENTITY_LENGTH chars; with no ';', a
            // longer name, or "&;", the '&' is kept and scanning goes on at the next char.
            if (semicolon < 0 || semicolon - i - 1 > MAX_ENTITY_LENGTH
                    || semicolon == i + 1)
            {
                // not an entity
                buffer.append(c);
                i++;
                continue;
            }

            // The name excludes both '&' and ';'; it is never empty here because the empty case
            // was rejected above.
            String entity = text.substring(i + 1, semicolon);
            int codePoint = -1;
            if (entity.charAt(0) == '#')
            {
                try
                {
                    // "&#x..." or "&#X..." is parsed as hex and "&#..." as decimal; "&#;" and
                    // "&#x;" parse an empty string and land in the catch.
                    if (entity.length() > 1
                            && (entity.charAt(1) == 'x' || entity.charAt(1) == 'X'))
                        codePoint = Integer.parseInt(entity.substring(2), 16);
                    else
                        codePoint = Integer.parseInt(entity.substring(1));
                }
                catch (NumberFormatException e)
                {
                    codePoint = -1;
                }
                // parseInt accepts a sign, so "&#-5;" gives -5 and is rejected here, as is any
                // value above the Unicode maximum.
                if (codePoint < 0 || !Character.isValidCodePoint(codePoint))
                    codePoint = -1;
            }
            else
            {
                // Names missing from the table give null, leaving codePoint at -1.
                Character ch = (Character) entities.get(entity);
                if (ch != null)
                    codePoint = ch.charValue();
            }

            // Only the '&' is consumed, so text after it is scanned again; "&x&lt;" keeps "&x" and
            // still decodes the "&lt;" inside it.
            if (codePoint < 0)
            {
                // unknown entity, keep it
                buffer.append(c);
                i++;
            }
            else
            {
                // toChars gives two chars (a surrogate pair) for a code point above the BMP, then
                // scanning resumes just past the ';'.
                buffer.append(Character.toChars(codePoint));
                i = semicolon + 1;
            }
        }
        return buffer.toString();
    }
}
