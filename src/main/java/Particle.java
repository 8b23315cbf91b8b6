/**
 * Background effect particle (snow, stars, meteor) of a stage.
 */
final class Particle {
    int x;
    int y;
    int frame;
    int rate;
    int rangeX;
    int rangeY;
    int velX;
    int velY;
}
