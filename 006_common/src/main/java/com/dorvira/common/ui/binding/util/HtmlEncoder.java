package com.dorvira.common.ui.binding.util;

/**
 * Converts plain text to its safe HTML representation: the markup characters
 * (&lt;, &gt;, &amp;, &quot;, ') become entities, and so do the characters
 * beyond US-ASCII (as numeric character references), so that the text can be
 * put into HTML/XML in any encoding and be read back by <code>HtmlDecoder</code>.
 * Line ends and tabs are kept as they are.
 * 
 * @see HtmlDecoder
 */
public class HtmlEncoder
{
    /**
     * Encode the given text.
     * 
     * @param text the plain text
     * @return the text with markup and non-ASCII characters as entities;
     *         null if text is null
     */
    public static String encodeText(String text)
    {
        if (text == null)
            return null;

        StringBuffer buffer = new StringBuffer(text.length() + 16);
        int length = text.length();
        for (int i = 0; i < length; i++)
        {
            char c = text.charAt(i);
            switch (c)
            {
                case '<':
                    buffer.append("&lt;");
                    break;
                case '>':
                    buffer.append("&gt;");
                    break;
                case '&':
                    buffer.append("&amp;");
                    break;
                case '"':
                    buffer.append("&quot;");
                    break;
                case '\'':
                    buffer.append("&#39;");
                    break;
                default:
                    if (c > 127)
                    {
                        int codePoint = c;
                        // keep a surrogate pair as one character
                        if (Character.isHighSurrogate(c) && i + 1 < length
                                && Character.isLowSurrogate(text.charAt(i + 1)))
                        {
                            codePoint = Character.toCodePoint(c, text.charAt(i + 1));
                            i++;
                        }
                        buffer.append("&#").append(codePoint).append(';');
                    }
                    else
                    {
                        buffer.append(c);
                    }
            }
        }
        return buffer.toString();
    }
}
