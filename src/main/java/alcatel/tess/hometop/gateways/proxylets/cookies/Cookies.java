/*
 * Keeps a per-client cookie store that learns cookies from HTTP responses and adds the matching
 * ones to later requests as Cookie headers. Instances are shared through acquire and release with
 * a reference count kept in a static registry, keyed by client id or, for anonymous instances, by
 * the instance itself; registration happens only when the static serializer is set. A named
 * instance loads its stored cookies from that serializer when it is built, and writes back the
 * ones with a positive, finite max-age when release drops the last reference. Inside an instance,
 * cookies are grouped by lowercased domain, and path plus name identify one cookie.
 */
package alcatel.tess.hometop.gateways.proxylets.cookies;

import alcatel.tess.hometop.gateways.proxylet.http.CookieParser;
import alcatel.tess.hometop.gateways.utils.Hashtable;
import alcatel.tess.hometop.gateways.utils.Serializer;
import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.http.HttpCookie;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpURL;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

public class Cookies implements Externalizable {
	private String userId;

	public Cookies() {}

	/**
	 * Maps a lowercased domain, which may start with a dot, to an ArrayList of HttpCookie; reads
	 * and writes are made under this instance's lock.
	 */
	private Hashtable cookieJar = new Hashtable ();
	/**
	 * Set on the first save attempt, so savePersistentCookies does its work at most once per
	 * instance.
	 */
	private boolean saved = false;
	/**
	 * Makes a save happen even when the jar is empty, so that the stored set of a client whose
	 * cookies were all dropped still reaches the serializer.
	 */
	private boolean persistAtOpen = false; // persistent cookies were loaded at creation
	/**
	 * Number of acquire calls sharing this instance; acquire and release change it only under the
	 * Cookies.class lock.
	 */
	private int refCount = 0;
	public static Serializer serializer; // if null, persistent cookies will be ignored		
	public static int maxPersCookieLife;
	/**
	 * When true, secure cookies are saved along with the other persistent cookies.
	 */
	public static boolean ignoreSecure;
	/**
	 * Turns on the top-level-domain dot count in recordAnyCookies.
	 */
	public static boolean strongDomainChecking;		
	/**
	 * Registry of shared instances: client id to instance, or an anonymous instance to itself.
	 */
	private static Hashtable all = new Hashtable ();
	private static final String[] TOP_DOMAINS = {"com", "edu", "net", "org", "gov", "mil",	"int"};
	private static final int DOT = '.';
    private static final int QUESTION_MARK = '?';
    private static final int SLASH = '/';
	
	// stats
	private static final AtomicLong count_new = new AtomicLong(0);
	private static final AtomicLong count_release = new AtomicLong(0);

	/**
	 * Returns the registered instance for clid with its count raised, or a new instance with count
	 * 1. With no serializer nothing is registered, so two calls with the same clid get two
	 * separate instances.
	 */
	public static Cookies acquire (String clid) {
		count_new.incrementAndGet();
		Cookies res;
		synchronized (Cookies.class) {
			if (clid != null) {
				// look-up cookies instance by clid
				res = (Cookies) all.get (clid);
				if (res != null) {
					res.refCount++;
					if (Traces.pxlet.isEnabled(7))
						Traces.pxlet.logDebug ("Cookies: reusing cookies manager for clid = " + clid);
				} else {
					if (Traces.pxlet.isEnabled(7))
						Traces.pxlet.logDebug ("Cookies: creating cookies manager for clid = " + clid);
					res = new Cookies (clid);
					res.refCount = 1;
					if (serializer != null) all.put (clid, res);
				}				
			} else {
				// create an anonymous instance
				res = new Cookies (null);
				res.refCount = 1;
				if (serializer != null) all.put(res, res);
				if (Traces.pxlet.isEnabled(7))
					Traces.pxlet.logDebug ("Cookies: creating anonmymous cookies manager:" + res.toString());
			}
		}
		return res;
	}

	/**
	 * Counts down a registered instance and, when the count reaches zero, unregisters it and then
	 * saves its persistent cookies. An instance that is not the one registered under its clid is
	 * left unchanged.
	 */
	public static void release (Cookies cookies) {
		count_release.incrementAndGet();
		if (serializer == null) return;
		boolean gc = false;
		synchronized (Cookies.class) {
			if (cookies.userId != null) {
				Cookies reg = (Cookies) all.get (cookies.userId);
				// Identity check, so only the instance stored under this clid is counted down.
				if (reg == cookies) {
					reg.refCount--;
					if (reg.refCount <= 0) {
						if (Traces.pxlet.isEnabled(7))
							Traces.pxlet.logDebug ("Cookies: releasing cookies manager for " + cookies.userId);
						all.remove (cookies.userId);
						gc = true;
					}
				}
			} else {
				Cookies reg = (Cookies) all.get (cookies);
				if (reg != null) {
					reg.refCount--;
					if (reg.refCount <= 0) {
						Traces.pxlet.logDebug ("Cookies: releasing cookies manager: " + cookies.toString());
						all.remove (cookies);
						gc = true;
					}
				}
			}
		}
		// The save runs after the class lock is released, so storage I/O does not hold up acquire
		// or release for other clients.
		if (gc) {
			// last reference to the Cookies instance was removed=> save it
			cookies.savePersistentCookies ();
		}
	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Records the cookies found in the response in the cookies cache, so
	 * that they can be applied to the following requests.
	 * @param prolog
	 * @param headers
	 * @return true if cookies from the response were recorded
	 */
	public boolean recordAnyCookies(HttpResponseProlog prolog, HttpHeaders headers) {

		// Parse the HTTP response message and extract the cookies, set all the
		// missing fields in the cookies based on the URL of the request and then
		// add the cookies to the HTTP cookie table (with the domain as key).
		boolean fnd = false;
		// perform some pre-processing
		for (Enumeration e = headers.getCookies (); e.hasMoreElements();) {
			HttpCookie cookie = (HttpCookie) e.nextElement();

			if (Traces.pxlet.isEnabled(7))
				Traces.pxlet.logDebug("Storing cookie from http response in cache: " + CookieParser.toString(cookie));
			
			// if domain is null, set the value of the domain to the host that 
			// generated the response
			String domain = cookie.getDomain();
			// A cookie with no Domain gets the request host, which then passes the exact-host
			// check below.
			if (domain == null) {
				if (Traces.pxlet.isEnabled(7))
					Traces.pxlet.logDebug("httpCookies: domain is null (" + CookieParser.toString(cookie) + ")");
				domain = prolog.getURL().getHost();
				cookie.setDomain(domain);
				if (Traces.pxlet.isEnabled(7))
					Traces.pxlet.logDebug("httpCookies: domain is set with the hostname of the server:" + CookieParser.toString(cookie));				
			}
			if (cookie.getPath() == null) {
				if (Traces.pxlet.isEnabled(7))
					Traces.pxlet.logDebug("httpCookies: path is null (" + CookieParser.toString(cookie) + ")");
				String path = prolog.getURL().getPath();
				// Default path is the request path up to its last slash: "/a/b/c.html" gives
				// "/a/b", while "/index.html" (last slash equals first) gives "/".
				int i = path.lastIndexOf('/');
				if (i > path.indexOf('/'))
					cookie.setPath(path.substring (0, i));
				else
					cookie.setPath("/");
				if (Traces.pxlet.isEnabled(7))
					Traces.pxlet.logDebug("httpCookies: path is set with the url path:" + CookieParser.toString(cookie));
			}

			domain = domain.toLowerCase();
			String host = prolog.getURL().getHost().toLowerCase();
			// An exact host match is accepted at once; otherwise the domain must be a suffix of
			// the host.
			boolean doAdd = host.equals(domain);

			// check if the server is in the domain it is trying to set a cookie for:
			if (!doAdd && domain.length() > 0 && host.endsWith(domain)
					&& (domain.charAt(0) == DOT || host.charAt(host.length() - domain.length() - 1) == DOT)) {
				int k = 0;
				// compute the number of dots
				for (int len = domain.length(); --len >= 0;) {
					if (domain.charAt(len) == DOT)
						k++;
				}
				// Domains with no dot, or with only a leading dot such as ".com", are refused and
				// the cookie is dropped.
				if (k == 0 || (k == 1 && domain.charAt(0) == DOT)) {
					if (Traces.pxlet.isEnabled(7))
						Traces.pxlet.logDebug("refusing invalid cookie domain: " + domain);
				} else {
					if (strongDomainChecking) {
						if (Traces.pxlet.isEnabled(7))
							Traces.pxlet.logDebug("Checking top level domains for cookie " + domain);

						// k is how many dots must be found walking back from the end: 2 by
						// default, 1 when the domain ends with one of TOP_DOMAINS.
						k = 2;
						for (int i=0; i<TOP_DOMAINS.length; i++)
							if (domain.endsWith(TOP_DOMAINS[i])) {
								k = 1;									
							}

						int i;
						// Example: ".example.com" needs one dot, found at 8, so i is 8 and the
						// cookie is kept; ".co.uk" needs two, found at 3 and then 0, so i is 0 and
						// the cookie is dropped.
						for (i=domain.length(); i>0 && (k>0); k--) {
							i = domain.lastIndexOf(DOT, i-1);
						}

						if (i>0) {
							doAdd = true;
						}

						if (Traces.pxlet.isEnabled(7))
							Traces.pxlet.logDebug("httpCookies: k=" + i);
					} else
						doAdd = true;
				}
			}
			// A cookie that fails every check is skipped; fnd reports whether any cookie was
			// stored.
			if (doAdd) {
				recordCookie (cookie);
				fnd = true;
			}
		}
		return fnd;
	}
	
	/**
	 * Adds session and persistent cookies matching the URL of the HTTP request
	 * in the HTTP request. Cookies already present in the request are not added.
	 * @param prolog
	 * @param headers
	 * @return true if new cookies were added.
	 */
	public boolean applyRelevantCookies(HttpRequestProlog prolog, HttpHeaders headers) {
		// Applies cookies without removing anything from the jar.
		return applyRelevantCookies(prolog, headers, false, false);
	}
	
	/**
	 * undoSession and undoPers remove the matching session or persistent cookies from the jar
	 * instead of sending them. Each host level is looked up on its own, so one request can get one
	 * Cookie header per level that had matches.
	 */
	public boolean applyRelevantCookies (HttpRequestProlog prolog, HttpHeaders headers, boolean undoSession, boolean undoPers) {
		// first check cookies stored for current host
		HttpURL url = prolog.getURL();
		String host = url.getHost().toLowerCase();
		int i;
		boolean fnd = applyCookiesForHost(host, url, headers, undoSession, undoPers);
		
		// now get cookies stored for domain of current host. For example if the request
		// is for 'www.example.com', check also cookies for 'example.com'
		while ((i = host.indexOf(DOT, 1)) >= 0) {
			host = host.substring (i + 1);
			if (applyCookiesForHost(host, url, headers, undoSession, undoPers))
				fnd = true;
		}
		
		return fnd;
	}

	// build a new Cookies instance, loading its cookies from the persistent cookies DB
	Cookies (String clid) {
		userId = clid;
		// Anonymous instances start empty and are never loaded from storage.
		if (userId == null) {
			if (Traces.pxlet.isEnabled(7))
				Traces.pxlet.logDebug ("Persistent cookies not loaded because clid is unknown.");			
			return;
		}
		try {
			Serializer ser = serializer;
			if (ser == null) {
				if (Traces.pxlet.isEnabled(7))
					log (7, "Persistent cookies not loaded because the cookies storage is disabled.", null);
				return;
			}
			ArrayList cookies = new ArrayList (1);
			ser.deserialize (userId, cookies);
			if (Traces.pxlet.isEnabled(7) && cookies.size() > 0) {
				log (7, "Loading persistent cookies from database: " + cookies, null);
			}
			// Remembers that stored cookies existed, so a later save can overwrite them even if
			// the jar is empty by then.
			persistAtOpen = (cookies.size() > 0);
			// Each stored string goes through recordCookie, so entries with the same domain, path
			// and name collapse into the last one.
			for (int i=0; i<cookies.size(); i++)
				recordCookie(CookieParser.parse((String) cookies.get(i)));
		}
		catch (IOException e) {
			// A load failure is only logged; the instance stays usable with whatever was recorded.
			log (4, "Got exception while retrieving persistent cookies: " + e.toString(), null);
		}		
	}

	@Override
	public void finalize() throws Throwable {
		// Counts this instance down when the garbage collector finalizes it.
		release (this);
	}
	
	/**
	 * Keeps cookies with a max-age above zero and other than Integer.MAX_VALUE, the value this
	 * class treats as a session cookie, and leaves out secure ones unless ignoreSecure is set. The
	 * instance lock keeps the jar steady while it is walked.
	 */
	private synchronized void savePersistentCookies() {
		if (saved || userId == null) return;
		// Set before the serializer check, so a disabled store also counts as already saved.
		saved = true;
		try {
			Serializer ser = serializer;
			if (ser == null) {
				if (Traces.pxlet.isEnabled(7))
					log (7, "Persistent cookies not saved (cookies store not activated).", null);
				return;
			}
			ArrayList cookies = new ArrayList (1);
			Enumeration e = cookieJar.elements();
			while (e.hasMoreElements()) {
				for (Iterator e1 = ((ArrayList) e.nextElement()).iterator(); e1.hasNext();) {
					HttpCookie cookie = (HttpCookie) e1.next();
					int expiryTime = cookie.getMaxAge();
					if ((cookie.getSecure() && !ignoreSecure) || expiryTime <=0 || expiryTime == Integer.MAX_VALUE)
						continue;
					cookies.add(CookieParser.toString(cookie));
				}
			}
			// Writes when there is something to keep, or when cookies were loaded at creation, so
			// an emptied jar replaces the old stored set.
			if (cookies.size() > 0 || persistAtOpen) {
				if (Traces.pxlet.isEnabled(7))
					log (7, "Saving persistent cookies: " + cookies, null);
				ser.serialize (userId, cookies);
			}
		}
		catch (IOException e) {
			log (4, "Could not save persistent cookies.", e);
		}
	}
	
	private void recordCookie(HttpCookie storedCookie) {
		// The domain must not be null: recordAnyCookies fills it in, while loaded cookies depend
		// on their stored string.
		String host = storedCookie.getDomain().toLowerCase();
		synchronized (this) {
			ArrayList cookieList = (ArrayList) cookieJar.get(host);
			if (cookieList == null)
				cookieList = new ArrayList();

			addOrReplaceCookie (cookieList, storedCookie);
			// The put is needed for a newly created list; for an existing list it stores the same
			// object again.
			cookieJar.put(host, cookieList);
			if (Traces.pxlet.isEnabled(7))
				log (7, "Storing cookie from http response in cache:" + storedCookie, null);
		}
	}

	// lock is held
	private void addOrReplaceCookie (ArrayList cookieList, HttpCookie storedCookie) {
		int ln = cookieList.size();
		String path = storedCookie.getPath();
		String name = storedCookie.getName();
		for (int i=0; i<ln; i++) {
			HttpCookie cookie = (HttpCookie) cookieList.get(i);
			if (path.equals(cookie.getPath())) {
				String name1 = cookie.getName();
				if (name.equals(name1)) {
					if (Traces.pxlet.isEnabled(7)) 
						log (7, "replaced existing cookie: " + name1 + " with " + CookieParser.toString(storedCookie), null);
					cookieList.set(i, storedCookie);
					return;
				}
			}
		}
		cookieList.add(storedCookie);
	}
    
	/**
	 * Uses the list for the exact host and the one for "." plus host; when only the dotted list
	 * exists, it is used alone. A path matches by plain prefix on the file path without its query,
	 * so path "/a/b" also matches "/a/bc".
	 */
	private synchronized boolean applyCookiesForHost (String host, HttpURL url, HttpHeaders headers, boolean undoSession, boolean undoPers) {
		if (Traces.pxlet.isEnabled(7)) {
			synchronized (this) {
				log (7, "Applying cookies in request for url " + url + ". Current cookies stored in cache: " + cookieJar.toString(), null);
			}
		}
		ArrayList cookieList, dotList; 
		synchronized (this) {
			cookieList = (ArrayList) cookieJar.get(host);
			dotList = host.startsWith(".") ? null : (ArrayList) cookieJar.get("." + host);
		}
		if (cookieList == null) {
			cookieList = dotList;
			dotList = null;
		}
		if (cookieList == null)
			return(false);

		String filepath = url.getFile();
		int i = filepath.indexOf(QUESTION_MARK);
		// Removes the query string so that only the path part is compared.
		if (i > 0)
			filepath = filepath.substring(0, i);

		Iterator cookieNames = cookieList.iterator();
		ArrayList cookies = new ArrayList (10);

		// collect the cookies matching the request path, from the host's list, then from the
		// leading-dot one
		while (cookieNames.hasNext() || dotList != null) {
			// Once the host list is used up, the loop moves on to the dotted list a single time.
			if (!cookieNames.hasNext()) {
				cookieNames = dotList.iterator();
				dotList = null;
				continue;
			}
			HttpCookie cookie = (HttpCookie)cookieNames.next();
			if (filepath.startsWith(cookie.getPath())) {
				int cookieAge = cookie.getMaxAge();

				// A non-positive max-age other than Integer.MAX_VALUE counts as expired; such a
				// cookie is not sent but stays in the jar.
				if (cookieAge != Integer.MAX_VALUE && cookieAge <= 0) {
					if (Traces.pxlet.isEnabled(7))
						log (7, "Cookie expired and not added in http request: " + cookie, null);
					continue;
				}
				if (undoPers && cookieAge != Integer.MAX_VALUE) {
					// Removing through the iterator edits the list stored in the jar itself, under
					// the instance lock held by this synchronized method.
					cookieNames.remove();
					if (Traces.pxlet.isEnabled(7))
						log (7, "Persistent cookie discarded from cache and not inserted in http request: " + cookie, null);
					continue;
				}
				if (undoSession && cookieAge ==  Integer.MAX_VALUE) {
					cookieNames.remove();
					if (Traces.pxlet.isEnabled(7))
						log (7, "Session cookie discarded from cache and not inserted in http request: " + cookie, null);						
					continue;
				}
				cookies.add(cookie);	
			}
		}
		// The most specific path must be sent first in the cookie header
		if (cookies.size() > 1) {
	        // Orders paths by slash count after adding a trailing slash: "/a/b" becomes "/a/b/"
	        // with 3 slashes and comes before "/" with 1.
	        for (i = 0; i < cookies.size() - 1; i++) {
	            HttpCookie c1 = (HttpCookie) cookies.get(i);
	            String p1 = c1.getPath();
	            if (!p1.endsWith("/"))
	                p1 += "/";
	            for (int j = i + 1; j < cookies.size(); j++) {
	                HttpCookie c2 = (HttpCookie) cookies.get(j);
	                String p2 = c2.getPath();
	                if (!p2.endsWith("/"))
	                    p2 += "/";
	                int dirs1 = 0;
	                int dirs2 = 0;
	                int p;
	                // Count the dirs in p1, if separated by SLASH
	                for (p = -1; (p = p1.indexOf(SLASH, p + 1)) != -1; dirs1++);
	                // Count the dirs in p2
	                for (p = -1; (p = p2.indexOf(SLASH, p + 1)) != -1; dirs2++);
	                // Swap if the second path is deeper than first
	                if (dirs2 > dirs1) {
	                    cookies.set(i, c2);
	                    cookies.set(j, c1);
	                    c1 = c2;
	                    p1 = p2;
	                }
	            }
	        }
        }
        
        cookieNames = cookies.iterator();
        StringBuffer headerBuffer = new StringBuffer();		
		while (cookieNames.hasNext()) {
			HttpCookie cookie = (HttpCookie)cookieNames.next();
			// Cookies whose name is already in the request are not added, and the rest are joined
			// as "n1=v1; n2=v2".
			if (headers.getCookie(cookie.getName()) == null) {
				if (headerBuffer.length() == 0) {
					headerBuffer.append(cookie.getName());
					headerBuffer.append('=');
					headerBuffer.append(cookie.getValue());
				} else {
					headerBuffer.append("; ");                
					headerBuffer.append(cookie.getName());
					headerBuffer.append('=');
					headerBuffer.append(cookie.getValue());
				}
				if (Traces.pxlet.isEnabled(7))
					log (7, "Added cookie to http request: " + CookieParser.toString(cookie), null);					
			} else
				log (7, "Cookie not added in http request (already present in request): " + CookieParser.toString(cookie), null);
		}
		// The header is added only when at least one cookie was collected, and the result says
		// whether it was.
		if (headerBuffer.length() != 0) {
			headers.addHeader("Cookie", headerBuffer.toString());
			return (true);
		} else
			return(false);
	}

	/**
	 * Appends the client id when known; when t is given, the message is logged as a warning
	 * whatever the level.
	 */
	private void log (int level, String msg, Throwable t) {
		StringBuffer sb = new StringBuffer ();
		sb.append (msg);
		if (userId != null)	{
			sb.append (" (");
			sb.append ("clid");
			sb.append ("=");
			sb.append (userId);
			sb.append (").");
		}
		String s = sb.toString();
		if (t != null)
			Traces.pxlet.logWarn (s, t);
		else
			Traces.pxlet.log (level, s);
	}
	
	/**
	 * Field order must match readExternal.
	 */
	public void writeExternal (ObjectOutput out) throws IOException {
		out.writeObject (userId);
		out.writeObject (cookieJar);
		out.writeBoolean (saved);
		out.writeBoolean (persistAtOpen);
		out.writeInt (refCount);
	}

	/**
	 * Besides restoring the fields, puts the instance back into the static registry with its saved
	 * count, replacing any instance already held under the same client id.
	 */
	public void readExternal (ObjectInput in) throws IOException, ClassNotFoundException {
		userId = (String) in.readObject();
		cookieJar = (Hashtable) in.readObject();
		saved = in.readBoolean();
		persistAtOpen = in.readBoolean();
		refCount = in.readInt();
		// reload reference in 'all' hashtable
		synchronized (Cookies.class) {
			if (userId != null)
				all.put (userId, this);
			else
				all.put (this, this);
		}
	}
}
