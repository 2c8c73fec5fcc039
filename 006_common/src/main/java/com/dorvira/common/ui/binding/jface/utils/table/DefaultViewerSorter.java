/*
 * Sorts JFace viewer elements by a bean property, reading it through a reflective getter and
 * comparing the two values with the inherited viewer comparison. With no property set, a null
 * element, or a failed getter lookup or call, it compares the elements themselves instead. The
 * direction field then flips the sign of whichever result was produced.
 */
package com.dorvira.common.ui.binding.jface.utils.table;

import com.dorvira.common.log.PluginLogManager;

import java.lang.reflect.Method;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class DefaultViewerSorter extends ViewerSorter {

    public final static int ASCENDING = 0;
    public final static int DESCENDING = 1;

    private String beanPropertyName = null;
    private int direction = ASCENDING;

    public DefaultViewerSorter() {
    }

    public DefaultViewerSorter(String propertyName) {
        setSortingBeanPropertyName(propertyName);
    }

    public DefaultViewerSorter(String propertyName, int direction) {
        setSortingBeanPropertyName(propertyName);
        this.direction = direction;
    }

    public void setSortingBeanPropertyName(String propertyName) {
        // Capitalizes the first letter so "name" becomes "Name" and compare calls getName; null or
        // empty input is stored unchanged, and null selects the default comparison.
        if (propertyName == null || propertyName.length() < 1) beanPropertyName = propertyName;
        else beanPropertyName = new StringBuffer(propertyName.substring(0, 1).toUpperCase())
                .append(propertyName.substring(1)).toString();
    }

    @Override
    public int compare(final Viewer viewer, final Object o1, final Object o2) {
        int result = 0;
        if (beanPropertyName == null || o1 == null || o2 == null) {
            result = super.compare(viewer, o1, o2);
        } else {
            try {
                // The getter is looked up on o1's class only and then invoked on o2 as well, so
                // both elements need the same method.
                final Method m = o1.getClass().getMethod(new StringBuffer("get").append(beanPropertyName).toString(), null);
                result = super.compare(viewer, m.invoke(o1, null), m.invoke(o2, null));
            } catch (final Throwable t) {
                PluginLogManager.getLogger(DefaultViewerSorter.class).error(t.getMessage(), t);
                result = super.compare(viewer, o1, o2);
            }
        }
        // Negation also applies to fallback results, so a result of 3 becomes -3.
        if (direction == DESCENDING)
            result = -result;
        return result;
    }
}
