// Stand-in for the engine's RADIUS attribute: the engine cannot be had.
package com.caltarex.proxylet.radius;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

/**
 * A RADIUS attribute: its type and raw value, with the decodings that the RFCs give.
 */
public class RadiusAttribute implements Cloneable
{
	private final int type;
	private byte[] value;

	public RadiusAttribute(int type, byte[] value)
	{
		this.type = type;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public byte[] getValue()
	{
		return value;
	}

	/**
	 * @param changed true when the array was changed in place
	 */
	public void setValue(byte[] value, boolean changed)
	{
		this.value = value;
	}

	public int getValueAsInt()
	{
		return convertValueToInt(value);
	}

	public String getValueAsAddress()
	{
		try {
			return InetAddress.getByAddress(value).getHostAddress();
		} catch (UnknownHostException e) {
			return null;
		}
	}

	public String getValueAsText()
	{
		return convertValueToText(value);
	}

	/**
	 * Framed-IPv6-Prefix (RFC 3162): reserved byte, prefix length, prefix bits.
	 */
	public String getValueAsIpv6prefix() throws UnknownHostException
	{
		byte[] address = new byte[16];
		System.arraycopy(value, 2, address, 0, Math.min(16, value.length - 2));
		return InetAddress.getByAddress(address).getHostAddress() + "/" + (value[1] & 0xff);
	}

	/**
	 * Framed-Interface-Id (RFC 3162): 8 bytes, written as four hex groups.
	 */
	public String getValueAsInterfaceId()
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < value.length; i += 2)
			sb.append(i == 0 ? "" : ":").append(Integer.toHexString(convertValueToInt(value, i, 2)));
		return sb.toString();
	}

	public Object clone()
	{
		try {
			RadiusAttribute copy = (RadiusAttribute) super.clone();
			copy.value = value.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder().append(type).append("=0x");
		for (byte b : value)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	public static String convertValueToText(byte[] value)
	{
		return new String(value, StandardCharsets.UTF_8);
	}

	public static int convertValueToInt(byte[] value)
	{
		return convertValueToInt(value, 0, value.length);
	}

	static int convertValueToInt(byte[] value, int off, int len)
	{
		int n = 0;
		for (int i = off; i < off + len; i++)
			n = (n << 8) | (value[i] & 0xff);
		return n;
	}

	/**
	 * The IPv6 address made of the prefix's first 64 bits and the interface id, or "" when
	 * either is missing.
	 */
	public static String convertValueToIpv6prefix(byte[] prefix, byte[] interfaceId) throws UnknownHostException
	{
		if (prefix == null || interfaceId == null || prefix.length < 2 || interfaceId.length != 8)
			return "";
		byte[] address = new byte[16];
		System.arraycopy(prefix, 2, address, 0, Math.min(8, prefix.length - 2));
		System.arraycopy(interfaceId, 0, address, 8, 8);
		return InetAddress.getByAddress(address).getHostAddress();
	}
}
