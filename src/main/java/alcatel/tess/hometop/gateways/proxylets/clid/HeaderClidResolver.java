package alcatel.tess.hometop.gateways.proxylets.clid;

import alcatel.tess.hometop.gateways.GWUtils;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.utils.PhoneNumberFormat;

import java.io.IOException;

/**
 * A Header Resolver: takes the clid and apn from the request headers whose names
 * are given by GWUtils, along with the ggsn and bearer type headers.
 */
public class HeaderClidResolver implements ClidResolver{

  public void init(ProxyletConfig cnx) throws ProxyletException {
  }

  public String resolve(HttpHeaders headers) throws IOException {
    String clidh = GWUtils.getClidHeaderName();
    String clid = headers.getHeader(clidh);
    if ((clid != null) && (clid.trim().length() > 0)) {
      // 11 digit numbers get the +86 country code
      if (clid.length() == 11)
        clid = "+86" + clid;
      clid = PhoneNumberFormat.toInternational(clid);
    }
    return ClidResolverProxylet.getResolved(clid, headers.getHeader(GWUtils.getApnHeaderName()), null, 
		headers.getHeader(ClidResolverProxylet.ggsn_header),headers.getHeader(ClidResolverProxylet.x_up_bear_type), null);
  }

  public boolean mayBlock(){
    return false;
  }

  public void destroy(){
  }

}
