/*
 * Stores each client's persistent cookie strings as one record in a dbase table keyed by the
 * client id bytes, through a DbaseLib handle that is built for DB_COOKIES_ID with each instance
 * and connected by init. serialize packs the strings with writeUTF into one byte array and then
 * puts, updates or removes the record; deserialize reads the record back and unpacks strings until
 * the data ends. Both methods are synchronized on the instance, share the one connection, and on a
 * dbase error reconnect and try once more.
 */
package alcatel.tess.hometop.gateways.proxylets.cookies;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.utils.Config;
import alcatel.tess.hometop.gateways.utils.ConfigException;
import alcatel.tess.hometop.gateways.utils.Constants;
import alcatel.tess.hometop.gateways.utils.Serializer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.dbase.api.DbaseException;
import com.caltarex.dbase.api.DbaseLib;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;

public class CookiesDbaseSerializer implements Serializer, Constants {

	public static final int DB_COOKIES_ID = 19;

	public CookiesDbaseSerializer () {
	}

	// Serializer implementation
	public void init (Config config) throws ConfigException {
		try {
			setupSocket ();
		}
		catch (DbaseException e) {
			throw new ConfigException (config.getName(), e);
		}
		catch (IOException e) {
			throw new ConfigException (config.getName(), e);
		}
	}

	public void setupSocket() throws DbaseException, IOException {
		Traces.pxlet.logDebug("CookiesDbaseSerializer: Connecting to database on persaddr= " 
				+ GWUtils.getDbaseAddress() + ", port=" + GWUtils.getDbasePort() );
		dbase.connect(GWUtils.getDbaseAddress(), GWUtils.getDbasePort());
	}

	/**
	 * An empty list removes the record, and status -13 on remove counts as success; on put, status
	 * -14 leads to an update instead. A DbaseException on the second attempt becomes an
	 * IOException.
	 */
	public synchronized void serialize (String clid, ArrayList cookies) throws IOException {
		ByteArrayOutputStream baos = null;
		DataOutputStream dos = null;
		try {
			baos = new ByteArrayOutputStream();
			dos = new DataOutputStream(baos);
			for (int i = 0; i < cookies.size(); i++)
				dos.writeUTF(cookies.get(i).toString());

			// The key uses the platform default charset, the same as in deserialize.
			byte[] key = clid.getBytes();
			final byte[] data = ((cookies.size() == 0) ? null : baos.toByteArray());
			for (int j = 0; j < 2; j++) {
				try {
				if (data == null) {
					try {
						dbase.remove(key);
						return;
					}
					catch (DbaseException e) {
						if (e.getStatus() == -13) {
							// it is not an error to remove an inexistant cookie
							return;
						}
						else throw e;
					}
				} else {
					try {
						dbase.put(key, data, Cookies.maxPersCookieLife);
						return;
					}
					catch (DbaseException  e) {
						if (e.getStatus() == -14) {
							// update any existing cookie
							dbase.update(key, data);
							return;
						}
						else throw e;
					}				
				}
				} // try
				catch (DbaseException e) {
					Traces.pxlet.logWarn("dbase exception, status=" + e.getStatus(), e);
					// Reconnects before the next attempt; an IOException from reconnecting ends
					// the call at once.
					setupSocket();
					if (j == 1) throw e;
				}
			}
		} catch (DbaseException e) {
			Traces.pxlet.logWarn("dbase exception, status=" + e.getStatus(), e);
			throw new IOException("failed to store cookies in database: " + e.toString());        
		} finally {
			if (baos != null)
				try { baos.close(); } catch (IOException e) { }
			if (dos != null)
				try { dos.close(); } catch (IOException e) { }
		}
	}

	// loads all the cookies for a user. The 'cookies' array is sorted
	// in no particular order. Each item in the list is the String representation
	// of a cookie	
	public synchronized int deserialize (String clid, ArrayList cookies) throws IOException {
		ByteArrayInputStream bis = null;
		DataInputStream dis = null;
		try {
			byte[] data = null;

			for (int i = 0; i < 2; i++) {
				try {
					data = dbase.get(clid.getBytes());
					break;
				} catch (DbaseException e) {
					if (e.getStatus() == -13)
						return 0;
					else
						setupSocket();
					if (i == 1) throw e;
				}
			}	
			if (data == null)
				return 0;
			else {
				bis = new ByteArrayInputStream(data);
				dis = new DataInputStream(bis);
				String cookie = null;
				try {
					// readUTF does not return null here; the loop ends with the EOFException at
					// the end of the data.
					while ((cookie = dis.readUTF()) != null)
						cookies.add(cookie);
				} catch (EOFException e) {
				}
			}
			return cookies.size();
		}
		catch (Exception e) {
			String msg =  e.getMessage();
			Traces.pxlet.logDebug ("failed to read cookies from database: " + msg);
			throw new IOException ("failed to read cookies from database: " + msg);				
		}	finally {
			// The streams are null when no data was read; the catch blocks absorb that case.
			try {
				bis.close();
			} catch (Exception e) {
			}
			try {
				dis.close();
			} catch (Exception e) {
			}
		}
	}	

	/**
	 * Disconnects and ignores any error, so calling close again is harmless.
	 */
	public void close() {
		Traces.pxlet.logInfo("Dbase serializer closed");
		try {
			if (dbase != null)
				dbase.disconnect();
		} catch (Throwable e) { }
	}

	@Override
	public void finalize() throws Throwable {
		close();
	}
	
	/**
	 * command-line debug tool
	 * @param args
	 * @throws Exception
	 */
	public static void main (String[] args) throws Exception {
		Config cfg = new Config (args[0]);
		GWUtils.initLogger(cfg, "cdbser");
		GWUtils.setDbaseAddress(args[1]);
		GWUtils.setDbasePort(Integer.parseInt(args[2]));

		CookiesDbaseSerializer sr = new CookiesDbaseSerializer ();
		sr.init(cfg);
		ArrayList al = new ArrayList ();
		al.add ("cookies1");
		al.add ("cookies2");
		sr.serialize ("user1", al);
		al.clear ();
		sr.deserialize ("user1", al);
		for (int i=0; i<al.size(); i++) 
			System.out.println (al.get(i));
	}

	private com.caltarex.dbase.api.DbaseLib dbase;

	{
		// Runs before the constructor body, so the handle exists before init connects it.
		dbase = new com.caltarex.dbase.api.DbaseLib(DB_COOKIES_ID);
	}
}
