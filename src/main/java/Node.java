/**
 * A fired shot.
 */
final class Node {
    int x;
    int y;
    int vx;
    int vy;
    int ay;
}
