/*
 * Adds identity headers to each outgoing request from values stored on its HTTP session: the
 * remote id becomes the clid header, the session's apn attribute becomes the apn header, and the
 * client address can become the clip header. The mask property turns the clid and clip parts on or
 * off. Optional trusted and ordinary partner lists of URL patterns decide which destinations
 * receive the headers and in what form. The settings are loaded in init and reloaded through
 * configEvent, both via reloadProperties, and doRequestHeaders reads the resulting flags and
 * pattern pool on every request.
 */
package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;
import alcatel.tess.hometop.gateways.proxylet.http.HttpSessionFacade;
import alcatel.tess.hometop.gateways.utils.Utils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.event.ProxyletConfigEvent;
import com.caltarex.proxylet.event.ProxyletConfigListener;
import com.caltarex.proxylet.http.HttpBody;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpRequestProlog;
import com.caltarex.proxylet.http.StreamedHttpRequestProxylet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;


/**
 * pour chaque requete en entree, ajoute les headers clid/apn a partir
 * des attributs rattaches a la session http, et eventuellement le header clip,
 * selon le masque et les partenaires configures.
 */
public class HeaderDecoratorProxylet implements StreamedHttpRequestProxylet,
		ProxyletConfigListener {
	/**
	 * The mask is searched for the substrings clid and clip; each partner property holds one URL
	 * pattern per line.
	 */
	static final String PROP_MASK = "headerDecorator.mask";
	static final String PROP_TRUSTED = "headerDecorator.trustedPartners";
	static final String PROP_ORDINARY = "headerDecorator.ordinaryPartners";

	static final String CLID = "clid";
	static final String CLIP = "clip";

	private boolean setClid;

	private boolean setClip;

	private String info;

	private ProxyletContext ctx;
	private ProxyletConfig cnf;

	private static final int TRUSTED = 1;

	private static final int ORDINARY = 2;

	/**
	 * Maps each lowercased URL pattern to TRUSTED or ORDINARY; when it is null, no filtering
	 * happens and every URL receives the headers.
	 */
	private RegexpPool partners;

	public void init(ProxyletConfig cnf) throws ProxyletException {
		// ctx must be set before reloadProperties, because that method logs through it.
		ctx = cnf.getProxyletContext();
		
		String[] names = new String[] {
			PROP_MASK,
			PROP_TRUSTED,
			PROP_ORDINARY
		};
		reloadProperties(cnf, names);
		cnf.registerProxyletConfigListener(this);
		// cnf is set only after loading and registration succeed, so destroy deregisters only an
		// instance whose init finished.
		this.cnf = cnf;
	}

	public void configEvent(ProxyletConfigEvent event) throws ProxyletException {
		String[] changed = event.getChangedParameters();
		// Only the changed names are reloaded; the other settings keep their current values.
		reloadProperties(event.getProxyletConfig(), changed);
	}

	public String getProxyletInfo() {
		return info;
	}

	public int accept(HttpRequestProlog request, HttpHeaders headers) {
		return 3;
	}

	public int doRequestHeaders(HttpRequestProlog request, HttpHeaders headers)
			throws ProxyletException {
		try {
			HttpSessionFacade httpSession = (HttpSessionFacade) request.getSession();
			// This is a local copy, so turning clip off for one URL does not change the configured
			// flag.
			boolean addclip = setClip;
			String clid = null;
			String apn = null;

			clid = httpSession.getRemoteId();
			apn = (String) httpSession.getAttribute(GWUtils.getApnHeaderName(), false);
			// Without a clid in the session, a clid header the client sent itself is not forwarded.
			if (setClid && clid == null) {
				headers.removeHeader(GWUtils.getClidHeaderName());
			}
			if (setClid && (clid != null || apn != null)) {
				boolean ordinary = false;
				if (partners != null) {
					// The URL is lowercased because initPartnersFilters lowercases every stored
					// pattern.
					String url = request.getURL().toString().toLowerCase();
					Integer res = (Integer) partners.match(url);
					boolean addit = true;
					if (res == null) {
						addit = false;
						if (ctx.isDebugEnabled()) {
							ctx.debug("HeaderDecoratorProxylet: clid/apn/clip not inserted in request because url is neither trusted nor ordinary partner: "+url);
						}
					} else if (res == TRUSTED) {
						ctx.debug("HeaderDecoratorProxylet: url trusted: "+url);
					} else if (res == ORDINARY) {
						ordinary = true;
						ctx.debug("HeaderDecoratorProxylet: ordinary url: "+url);
					}									
					if (!addit) {
						// Clearing these skips the setHeader calls below, and addclip false skips
						// the clip step.
						clid = null;
						apn = null;
						addclip = false;
						// drop such headers already present in the request
						headers.removeHeader(GWUtils.getClidHeaderName());
						headers.removeHeader(GWUtils.getClipHeaderName());
					}
					if (ordinary) {
						// Ordinary partners receive encoded values, for example a session clid
						// passed through Utils.encode rather than sent as is.
						clid = Utils.encode(clid);
						apn = Utils.encode(apn);
						addclip = false;
						// ordinary partners never get the clip header
						headers.removeHeader(GWUtils.getClipHeaderName());
					}
				}
				// Either value may still be null here, for example when the session has an apn but
				// no remote id, so each one is set separately.
				if (clid != null) {
					headers.setHeader(GWUtils.getClidHeaderName(), clid);
				}
				if (apn != null) {
					headers.setHeader(GWUtils.getApnHeaderName(), apn);
				}
			}
			// ajout du header clip si le proxylet est
			// parametre pour le faire
			if (addclip) {
				String ip = httpSession.getRemoteAddr();
				if (ip != null) {
					headers.setHeader(GWUtils.getClipHeaderName(), ip);
				}
			}
		} catch (Throwable t) {
			// Any failure is only logged, so the request goes on with whatever headers were
			// already changed.
			ctx.warn("HeaderDecoratorProxylet: failed to add clid/ip to url "
					+ request.getURL(), t);
		}
		return 10000;
	}

	public void destroy() {
		if (cnf != null)
			cnf.deregisterProxyletConfigListener(this);
	}

	/**
	 * recharge les proprietes lors de l'initialisation de l'instance ou d'un
	 * changement de proprietes
	 */
	private void reloadProperties(ProxyletConfig cnf, String[] changed)
			throws ProxyletException {
		// A change to either partner list triggers a single rebuild after the loop, and the
		// rebuild re-reads both lists because one pool holds both.
		boolean reloadFilters = false;
		for (int i = 0; i < changed.length; i++) {
			if (changed[i].equalsIgnoreCase(PROP_MASK)) {
				if (ctx.isDebugEnabled()) {
					ctx.debug("loading " + getClass() + " properties: "
							+ changed[i] + "="
							+ cnf.getStringParameter(changed[i], null));
				}
				String mask = cnf.getStringParameter(PROP_MASK);
				// For example, a mask of clid,clip sets both flags, while a mask of clid sets only
				// setClid.
				setClid = mask.indexOf(CLID) != -1;
				setClip = mask.indexOf(CLIP) != -1;
				// With a mask of clid, info becomes the class name followed by /clid-.
				info = getClass().getName() + '/'
						+ (setClid ? CLID : "") + '-'
						+ (setClip ? CLIP : "");
				continue;				
			} else if (changed[i].equalsIgnoreCase(PROP_TRUSTED)) {
				reloadFilters = true;
			} else if (changed[i].equalsIgnoreCase(PROP_ORDINARY)) {
				reloadFilters = true;			
			}
		}
		if (reloadFilters) {
			initPartnersFilters(
					cnf.getStringParameter(PROP_TRUSTED, "").trim(),
					cnf.getStringParameter(PROP_ORDINARY, "").trim());
		}
	}

	private void initPartnersFilters(String trustedPartners,
			String ordinaryPartners) throws ProxyletException {
		// The new pool replaces partners only at the end, so an exception leaves the previous
		// filters in place.
		RegexpPool rp = new RegexpPool();
		String line = null;
		int nb = 0;
		if (trustedPartners.length() > 0) {
			int i = 0;
			DataInputStream rd = null;
			try {
				rd = new DataInputStream(new ByteArrayInputStream(
						trustedPartners.getBytes("ascii")));
				i = 0;
				while ((line = rd.readLine()) != null) {
					line =line.trim();
					// Lines starting with # and blank lines are skipped.
					if (!line.startsWith("#") && !line.equals("")) {
						if (ctx.isDebugEnabled()) {
							ctx.debug("HeaderDecoratorProxylet: Adding trusted partner "+line);
						}
						line = line.toLowerCase();
						// A pattern is rejected if an earlier pattern already matches its text,
						// which includes an exact repeat.
						if (rp.match(line)!=null) {
							throw new ProxyletException("HeaderDecoratorProxylet: trusted partner already defined (line="+i+"): "+line);							
						}
						rp.add(line, new Integer(TRUSTED));
						++nb;
					}
					// i counts every line, comments and blanks included, starting from zero, and
					// the error messages use this count.
					++i;
				}
			} catch (IOException e) {
				String msg = "Bad content found in trusted partners property";
				// The line position is added only when i is above zero, so a failure on the first
				// line reports no position.
				if (i > 0) {
					msg += "(line " + i + ")";
				}
				throw new ProxyletException(msg, e);
			} catch (REException e) {
				String msg = "Bad content found in trusted partners property";
				if (i > 0) {
					msg += "(line " + i + ")";
				}
				throw new ProxyletException(msg, e);
			}
		}
		if (ordinaryPartners.length() > 0) {
			int i = 0;
			DataInputStream rd = null;
			try {
				rd = new DataInputStream(new ByteArrayInputStream(
						ordinaryPartners.getBytes("ascii")));
				i = 0;
				while ((line = rd.readLine()) != null) {
					line = line.trim();
					if (!line.startsWith("#") && !line.equals("")) {
						line = line.toLowerCase();
						if (ctx.isDebugEnabled()) {
							ctx.debug("HeaderDecoratorProxylet: Adding ordinary partner "+line);
						}
						// The pool already holds the trusted patterns, so an ordinary entry that a
						// trusted pattern matches is rejected too.
						if (rp.match(line)!=null) {
							throw new ProxyletException("HeaderDecoratorProxylet: ordinary partner already defined (line="+i+"): "+line);							
						}
						rp.add(line, new Integer(ORDINARY));
						++nb;
					}
					++i;
				}
			} catch (IOException e) {
				String msg = "Bad content found in ordinary partners property";
				if (i > 0) {
					msg += "(line " + i + ")";
				}
				throw new ProxyletException(msg, e);
			} catch (REException e) {
				String msg = "Bad content found in ordinary partners property";
				if (i > 0) {
					msg += "(line " + i + ")";
				}
				throw new ProxyletException(msg, e);
			}
		}
		// If both lists are empty or contain only comments, the pool becomes null, which turns URL
		// filtering off.
		if (nb == 0) {
			rp = null;
		}
		partners = rp;
	}

	/**
	 * The body passes through unchanged; only the headers are modified.
	 */
	public void doRequestBody(HttpBody body, boolean last)
			throws ProxyletException {
	}
}
