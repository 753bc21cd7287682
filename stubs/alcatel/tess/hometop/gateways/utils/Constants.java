// Stand-in for the platform's Constants: the platform cannot be had.
package alcatel.tess.hometop.gateways.utils;

/**
 * Marker interface of the platform's shared constants; no member is used here.
 */
public interface Constants
{
}
