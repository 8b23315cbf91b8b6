/**
 * Collectable item or obstacle in the 30-entry ring.
 */
final class Coin {
    int x;
    int y;
    int kind;
    int speed;
    int phaseA;
    int phaseB;
    int lastOffsetX;
    int lastOffsetY;
    int timer;
}
