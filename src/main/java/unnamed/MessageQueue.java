/*
 * Passes objects from producer threads to consumer threads in arrival order. put appends under the
 * queue's lock and wakes one waiting thread, and take removes from the front, waiting while the
 * queue is empty.
 */
package unnamed;

import java.util.Vector;

public final class MessageQueue {

    private volatile Vector items = new Vector();

    public final synchronized void put(Object obj) {
        items.addElement(obj);
        notify();
    }

    // Blocks until a non-null element is available; null elements are skipped.
    public final synchronized Object take() {
        Object obj = null;
        while (true) {
            if (items.isEmpty()) {
                try {
                    wait();
                    continue;
                } catch (InterruptedException e) {
                    // An interrupted wait ends take with null instead of an element.
                    return null;
                }
            }
            if (!items.isEmpty()) {
                obj = items.firstElement();
                items.removeElementAt(0);
            }
            if (obj != null) return obj;
        }
    }

    public final int size() {
        return items.size();
    }

}
