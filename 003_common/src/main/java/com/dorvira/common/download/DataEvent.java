package com.dorvira.common.download;

import java.util.EventObject;

/**
 * This class extends the EventObject class and has an additional
 * data field
 *
 */
public class DataEvent extends EventObject {
    Object data = null;
        
    public DataEvent(Object source) {
        super(source);
    }

    public Object getData() {
	return data;
    }

    public void setData(Object data) {
	this.data = data;
    }

}
