// Stand-in for the engine's RADIUS vendor-specific attribute: the engine cannot be had.
package com.caltarex.proxylet.radius;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Vendor-Specific attribute (type 26): the vendor id, then sub-attributes of type, length
 * and value.
 */
public class VendorSpecificAttribute extends RadiusAttribute
{
	private final List<byte[]> subs = new ArrayList<byte[]>();

	public VendorSpecificAttribute(byte[] value)
	{
		super(26, value);
		for (int i = 4; i + 2 <= value.length && (value[i + 1] & 0xff) >= 2; i += value[i + 1] & 0xff)
			subs.add(Arrays.copyOfRange(value, i, Math.min(value.length, i + (value[i + 1] & 0xff))));
	}

	public int getValueSize()
	{
		return subs.size();
	}

	public byte[] getValue(int i)
	{
		return subs.get(i);
	}

	public static int getVendorType(byte[] sub)
	{
		return sub[0] & 0xff;
	}

	public static byte[] getVendorValue(byte[] sub)
	{
		return Arrays.copyOfRange(sub, 2, sub.length);
	}
}
