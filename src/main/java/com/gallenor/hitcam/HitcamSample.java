package com.gallenor.hitcam;

/**
 * One sampled point of a projectile's flight: its position and its unit forward vector
 * ({@code ox, oy, oz}).
 */
public record HitcamSample(double x, double y, double z,
                           float ox, float oy, float oz) {}
