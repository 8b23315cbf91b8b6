/**
 * A menu or dialog element: button, list (carousel) or slider.
 */
final class UiElement {
    int kind;
    /**
     * The test harness looks elements up by this value through focusedId, which reads
     * widgets[focusedIndex].id.
     */
    int id;
    int index;
    int flags;
    int anchor;
    int x;
    int y;
    int width;
    /**
     * focusedInView adds this to the element's y to test that it lies wholly inside viewY to viewY
     * plus viewHeight.
     */
    int height;
    String label;
    int type;
    boolean dragX;
    boolean dragY;
    int[] params;
    int anchorX;
    int anchorY;
    int[] history;
    int lastEvent;
    boolean enabled;
    boolean focusable;
    boolean visible;
    int eventTime;
    boolean selected;
    boolean fixedOnScreen;
    boolean dragging;
    int dragStartX;
    int dragStartY;
    int velocityX;
    int velocityY;
}
