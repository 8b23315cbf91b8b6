/**
 * Key binding of a UI element: a key group that triggers an action on the element with the given id.
 */
final class ButtonDef {
    int targetId;
    int keyMask;
    int action;
}
