/**
 * A fired shot.
 */
final class Shot {
    int x;
    int y;
    int vx;
    int vy;
    int ay;
}
