/**
 * Element type of GameCanvas's bullets, explosions and effects arrays. The shots and blasts that
 * play use the EffectSpawner pool, so this type holds nothing.
 */
public final class Projectile {
}
