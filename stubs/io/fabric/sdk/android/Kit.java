package io.fabric.sdk.android;

/**
 * Stand-in for a Fabric kit, which no registry serves.
 */
public abstract class Kit
{
}
