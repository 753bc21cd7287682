// Stand-in for the engine's RADIUS message: the engine cannot be had.
package com.caltarex.proxylet.radius;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A RADIUS message: its code and its attributes in order.
 */
public class RadiusMessage
{
	private int code;
	private final List<RadiusAttribute> attributes = new ArrayList<RadiusAttribute>();

	public RadiusMessage(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public List<RadiusAttribute> getRadiusAttributes()
	{
		return attributes;
	}

	public RadiusAttribute getRadiusAttribute(int type)
	{
		for (RadiusAttribute a : attributes)
			if (a.getType() == type)
				return a;
		return null;
	}

	/**
	 * The sub-attributes of every Vendor-Specific attribute of this vendor, or null.
	 */
	public VendorSpecificAttribute getVendorSpecificAttribute(int vendorId)
	{
		ByteArrayOutputStream subs = null;
		for (RadiusAttribute a : attributes) {
			byte[] v = a.getValue();
			if (a.getType() == 26 && v.length >= 4 && RadiusAttribute.convertValueToInt(v, 0, 4) == vendorId) {
				if (subs == null) {
					subs = new ByteArrayOutputStream();
					subs.write(v, 0, 4);
				}
				subs.write(v, 4, v.length - 4);
			}
		}
		return subs == null ? null : new VendorSpecificAttribute(subs.toByteArray());
	}

	public void addRadiusAttribute(RadiusAttribute a)
	{
		attributes.add(a);
	}
}
