package com.dorvira.common.ui.binding.swt.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Composite;

public class ExtendedStyledText extends StyledText
{
    public ExtendedStyledText(Composite parent, int style)
    {
        super(parent, style);
    }
    
    /**
     * Sets the style range and notifies the style modification listeners.
     */
    @Override
    public void setStyleRange(StyleRange range)
    {
        super.setStyleRange(range);
        fireStyleChanged();
    }
    
    @Override
    public void setStyleRanges(org.eclipse.swt.custom.StyleRange[] ranges)
    {
        super.setStyleRanges(ranges);
        fireStyleChanged();
    }
    
    @Override
    public void replaceStyleRanges(int start, int length, org.eclipse.swt.custom.StyleRange[] ranges)
    {
        super.replaceStyleRanges(start, length, ranges);
        fireStyleChanged();
    }
    
    private List _listeners = new ArrayList();
    /**
     * Adds the specified style modification listener to the receiver.
     *
     * @param listener the listener
     * @exception IllegalArgumentException <ul>
     *    <li>ERROR_NULL_ARGUMENT when listener is null</li>
     * </ul>
     * @exception SWTException <ul>
     *    <li>ERROR_WIDGET_DISPOSED when the widget has been disposed</li>
     *    <li>ERROR_THREAD_INVALID_ACCESS when called from the wrong thread</li>
     * </ul>
     *
     * @see StyleModifyListener
     * @see #removeStyleModificationListener
     */
    public void addStyleModificationListener(StyleModifyListener listener) {
        checkWidget(); 
        if (listener == null) SWT.error(SWT.ERROR_NULL_ARGUMENT);
        if(!_listeners.contains(listener))
        {
            _listeners.add(listener);
        }
    }
    
    /**
     * removes a styleModifyListener
     * @param listener
     * @return <code>true if the listener has been removed</code>, <code>false</code> otherwise
     */
    public boolean removeStyleModificationListener(StyleModifyListener listener) 
    {
        return _listeners.remove(listener);
    }
    
    public void removeAllStyleModificationListener()
    {
        _listeners.clear();
    }
    
    public void fireStyleChanged()
    {
        Iterator iter = _listeners.iterator();
        while (iter.hasNext()) 
        {
            StyleModifyListener element = (StyleModifyListener) iter.next();
            element.modifiedStyle();
        }
    }
}
