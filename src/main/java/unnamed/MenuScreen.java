package unnamed;

/**
 * The menu screen that is up: the kind-45 definition it shows and the objects that
 * GameEngine.queueEvent registered while it was loaded (the definition first, then its lists,
 * text boxes and level selector in load order). Those objects get the key actions.
 */
final class MenuScreen {
    // Null once the screen is stopped, so nothing of it is drawn any more.
    GameObject definition;
    GameObject[] objects = new GameObject[8];
    int count;

    void add(GameObject object) {
        // The array doubles when full (8, 16, 32...), so registering many objects stays cheap.
        if (count == objects.length) {
            GameObject[] grown = new GameObject[count << 1];
            System.arraycopy(objects, 0, grown, 0, count);
            objects = grown;
        }
        objects[count++] = object;
    }

    /**
     * One frame of the menu's animations: list slide-ins and animated widgets.
     */
    void update() {
        // Objects run in registration order, so the definition updates before its lists.
        for (int i = 0; i < count; i++) {
            GameObject object = objects[i];
            // The kind-45 updates all of its children, so a queued child is updated here only when
            // its owner doesn't hold it; otherwise a list would slide in at twice its speed.
            if (object.kind == 45 || !isChildOfOwner(object)) {
                object.update();
            }
        }
    }

    /**
     * True only when the owner lists this object among its children. An object with no owner, or
     * one its owner no longer lists, is updated by the screen.
     */
    private static boolean isChildOfOwner(GameObject object) {
        GameObject owner = object.owner;
        if (owner == null || owner.children == null) {
            return false;
        }
        for (int i = 0; i < owner.children.length; i++) {
            if (owner.children[i] == object) {
                return true;
            }
        }
        return false;
    }

    /**
     * Leaves the screen: its objects get no more keys or updates and it draws nothing.
     */
    void stop() {
        // The slots are cleared as well as the count, so the screen no longer holds its objects.
        // The grown array is kept, and add refills it from slot 0.
        for (int i = 0; i < count; i++) {
            objects[i] = null;
        }
        count = 0;
        definition = null;
    }
}
