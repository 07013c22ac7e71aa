/*
 * One-method listener interface for change events that carry a source, an int event code and a
 * payload object.
 */
package com.brabevo.events;

public interface ProgressCallbacks {

    interface ChangeListener {
        void onChange(Object source, int event, Object payload);
    }
}
