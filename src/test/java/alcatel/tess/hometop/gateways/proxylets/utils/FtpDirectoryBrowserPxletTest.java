/*
 * Sends FTP listings as response bodies through a chain holding only FtpDirectoryBrowserPxlet and
 * inspects the HTML it returns. listing builds a script with a chosen X-Hts_ftp header, and rows
 * cuts the page down to its table rows. A Unix listing, a DOS listing and a body marked get
 * instead of list run in turn on one engine.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import alcatel.tess.hometop.gateways.proxylet.engine.EngineRunner;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FtpDirectoryBrowserPxlet turns a listing response marked X-Hts_ftp: list into an HTML
 * page, from Unix and DOS listing lines.
 */
class FtpDirectoryBrowserPxletTest
{
	/**
	 * The response has no Content-Length. Each listing line ends in a newline and the . line ends
	 * the body.
	 */
	static String listing(String url, String mark, String lines)
	{
		return "http 10.0.0.1\nGET " + url + " HTTP/1.1\n\n--\nHTTP/1.1 200 OK\nContent-Type: text/plain\n" + mark + "\n"
				+ lines + ".\n";
	}

	static String rows(String out)
	{
		// Takes everything from the first <tr> up to </table>, so the header part of the page is
		// not compared.
		return out.substring(out.indexOf("<tr>"), out.indexOf("</table>"));
	}

	@Test
	void unixAndDosListingsBecomePages(@TempDir File dir) throws Exception
	{
		EngineRunner engine = new EngineRunner("http.response.chain=ftp\n"
				+ "ftp.class=alcatel.tess.hometop.gateways.proxylets.utils.FtpDirectoryBrowserPxlet\n", dir);
		// The total line yields no row. One file name holds & and <, one entry is a symbolic link,
		// and the last line lacks a group column.
		String out = engine.run(listing("ftp://ftp.example.org/pub/", "X-Hts_ftp: list\n", "total 2064\n"
				+ "drwxr-xr-x   2 ftp      ftp          4096 Mar 14  2023 docs\n"
				+ "-rw-r--r--   1 ftp      ftp       1048576 Jan  5 09:41 notes & <draft>.txt\n"
				+ "lrwxrwxrwx   1 ftp      ftp            11 Feb 28 17:02 latest -> v2.1/\n"
				+ "drwxr-xr-x   2 owner      4096 Jan 15  2007 old\n"));
		// The title and base href are both the listing's URL, so relative links point into that
		// directory.
		assertTrue(out.contains("<title>\nFTP Directory: ftp://ftp.example.org/pub/\n</title>\n"
				+ "<base href=\"ftp://ftp.example.org/pub/\"></base>\n"), out);
		// Content-Length must equal the page's length from <?xml to the end, leaving out the
		// output's last character, a newline.
		assertTrue(out.contains("\nContent-Length: " + out.substring(out.indexOf("<?xml"), out.length() - 1).length() + "\n"), out);
		// Each row holds d for a directory or a blank, the date, the size right-aligned and a
		// link. The link's href is the target v2.1/ while its text is latest -> v2.1/. &, < and >
		// are escaped in href and text, and the line with a missing column still parses.
		assertEquals("<tr>\n<td>d</td><td>Mar 14 2023</td><td align=right>4096</td><td><a href=\"docs\">docs</a></td></tr>\n"
				+ "<tr>\n<td> </td><td>Jan 5 09:41</td><td align=right>1048576</td>"
				+ "<td><a href=\"notes &amp; &lt;draft&gt;.txt\">notes &amp; &lt;draft&gt;.txt</a></td></tr>\n"
				+ "<tr>\n<td> </td><td>Feb 28 17:02</td><td align=right>11</td><td><a href=\"v2.1/\">latest -&gt; v2.1/</a></td></tr>\n"
				+ "<tr>\n<td>d</td><td>Jan 15 2007</td><td align=right>4096</td><td><a href=\"old\">old</a></td></tr>\n",
				rows(out));
		out = engine.run(listing("ftp://ftp.example.org/win/", "X-Hts_ftp: list\n",
				"03-14-23  10:30AM       <DIR>          drivers\n01-05-24  09:41PM              2048000 setup v2.exe\n"));
		// DOS dates keep their form, and <DIR> gives d with a blank size.
		assertEquals("<tr>\n<td>d</td><td>03-14-23 10:30AM</td><td align=right> </td><td><a href=\"drivers\">drivers</a></td></tr>\n"
				+ "<tr>\n<td> </td><td>01-05-24 09:41PM</td><td align=right>2048000</td>"
				+ "<td><a href=\"setup v2.exe\">setup v2.exe</a></td></tr>\n", rows(out));
		String plain = "03-14-23  10:30AM       <DIR>          drivers";
		out = engine.run(listing("ftp://ftp.example.org/win/", "X-Hts_ftp: get\n", plain + "\n"));
		// Marked get rather than list, the body passes through unchanged after the headers.
		assertTrue(out.endsWith("\n\n" + plain + "\n"), out);
		engine.destroy();
	}
}
