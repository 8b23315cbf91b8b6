/**
 * Image id pair: an image id and the id drawn in its place.
 */
final class SpriteAlias {
    int id;
    int replacement;
}
