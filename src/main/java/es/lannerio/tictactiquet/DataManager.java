package es.lannerio.tictactiquet;

import es.lannerio.tictactiquet.models.Event;

/**
 * Holds the event opened on the entry screen for the scanner screens.
 */
public class DataManager {

    private static final DataManager instance = new DataManager();

    private Event currentEvent = null;

    private DataManager() {
    }

    public static DataManager getInstance() {
        return instance;
    }

    public Event getCurrentEvent() {
        return currentEvent;
    }

    public void setCurrentEvent(Event currentEvent) {
        this.currentEvent = currentEvent;
    }
}
