package com.dorvira.common.ui.util;

import com.dorvira.common.ui.GVCommonUIConstant;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;

/**
 * Contains utility methods for UI presentation.
 *
 */
public class UIUtil
{
    /** The title separator */
    public static String TITLE_SEPARATOR = " - ";
    
    private static final SimpleDateFormat formatter = GVCommonUIConstant.DEFAULT_DATE_FORMATTER;
    
    public static boolean isValidDateFormat(String date)
    {
        boolean result = false;
        
        try
        {
            if (date != null && date.length() > 0)
                formatter.parse(date);
            result = true;
        }
        catch (Throwable ex) {}
        
        return result;
    }
    
    public static boolean isValidDouble(String data)
    {
        boolean result = true;
        
        try
        {
            if (data != null && data.length() > 0)
                Double.valueOf(data);
        }
        catch (Throwable ex)
        {
            result = false;
        }
        
        return result;
    }
    
    /**
     * Returns a List which is a shallow copy of the input <code>set</code>.  The resulting
     * list will be a copy of the <code>set</code> as a <code>List</code>.  This list is sorted
     * if <code>sort</code> is <code>true</code>.
     *   
     * 
     * @param set - The input set
     * @param sort - <code>true</code> if the output is sorted.
     * @return <code>List</code> - Copy of the input <code>Set</code> as a list.
     */
    public static List copySetToList(Set set, boolean sort)
    {
        if (set == null)
            return null;
        
        Iterator iter = set.iterator();
        List copy = new ArrayList();
        
        while (iter.hasNext())
        {
            copy.add(iter.next());
        }

        if (sort)
            Collections.sort(copy);
        
        return copy;
        
    }

    /**
     *  Returns a String array which is a shallow copy of the input <code>list</code>.
     * 
     * @param list
     * @return String[]
     */
    public static String[] copyListToArray(List list)
    {
        if (list == null)
            return null;
        
        String[] result = new String[list.size()];
        
        for (int i = 0; i < list.size(); i++)
        {
            result[i] = list.get(i).toString();
        }
        
        return result;
    }

    /**
     *  Returns a String array which is a shallow copy of the input <code>Set</code>.
     * 
     * @param set
     * @return String[]
     */
    public static String[] copySetToArray(Set set)
    {
        if (set == null)
            return null;
        
        String[] result = new String[set.size()];
        
        Iterator iter = set.iterator();
        int counter = 0;
        while (iter.hasNext())
        {
            result[counter] = iter.next().toString();
            counter++;
        }
        
        return result;
    }
    
    /**
	 * Copy the corresponding UI "object" to the system clipboard.
	 * 
	 */
	public static void copyContentToClipboard(Object content)
	{
		Clipboard cb = new Clipboard(Display.getCurrent());
		TextTransfer textTransfer = TextTransfer.getInstance();
		cb.setContents(new Object[] { content}, new Transfer[] { textTransfer});
	}

}
