/**
 * Platform block in the 120-entry ring.
 */
final class Block {
    /**
     * The harness skips blocks whose flags reach 0x4000000.
     */
    int x;
    int y;
    int flags;
    int timer;
    int velocity;
    int offset;
}
