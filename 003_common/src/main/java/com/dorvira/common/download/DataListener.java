package com.dorvira.common.download;

import java.util.EventListener;

/**
 * This class defines listener for data events. DataEvents can have
 * an object attached
 * @see DataEvent
 *
 */

public interface DataListener extends EventListener {
    public void dataAvailable(DataEvent e);
    public void end(DataEvent e);
}
