/*
 * Memberless type; IdleTimeoutTask's public constructor accepts one and ignores it.
 */
package unnamed;

public final class TrackItemToken
{
}
