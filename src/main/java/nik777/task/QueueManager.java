package nik777.task;

import java.util.ArrayList;

/**
 * A source of render queues, registered with the host as a plug-in.
 */
public interface QueueManager {

    /**
     * The queues this manager serves.
     */
    public ArrayList getQueues();
}
