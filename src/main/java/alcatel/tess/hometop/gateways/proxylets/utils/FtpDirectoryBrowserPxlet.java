/*
 * Turns a plain-text FTP directory listing in a buffered response body into an XHTML page of
 * links. doResponse reads the body as a string, and parse turns each recognized line into a
 * four-element row of type flag, date, size and file name. xhtmlWrite then renders those rows as a
 * table whose base and title come from the request URL. Each line is tried first as a UNIX-style
 * entry and then as a DOS-style one, and lines matching neither are dropped. The isUnixMonth,
 * isUnixYearOrTime, isDOSDate and isDOSTime helpers decide which form a line takes.
 */
package alcatel.tess.hometop.gateways.proxylets.utils;

import alcatel.tess.hometop.gateways.utils.Traces;

import com.caltarex.proxylet.ProxyletConfig;
import com.caltarex.proxylet.ProxyletContext;
import com.caltarex.proxylet.ProxyletException;
import com.caltarex.proxylet.http.BufferedHttpResponseProxylet;
import com.caltarex.proxylet.http.HttpHeaders;
import com.caltarex.proxylet.http.HttpResponse;
import com.caltarex.proxylet.http.HttpResponseProlog;
import com.caltarex.proxylet.http.HttpURL;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This proxylet reads an FTP directory listing response body and translates it into an HTML form.
 * It triggers if the "X-Hts_ftp" response header is "list" or "nlist".
 */
public class FtpDirectoryBrowserPxlet implements BufferedHttpResponseProxylet {

	private ProxyletContext ctx;
	private ProxyletConfig cnf;
	private String info;

	public String getProxyletInfo() {return  this.info;}

	public void init(ProxyletConfig config) throws ProxyletException {
		ctx = config.getProxyletContext();
		// The class name serves as the proxylet info string.
		info = this.getClass().getName();
	}

	public int accept(HttpResponseProlog prolog, HttpHeaders headers) {
		String val = headers.getHeader("X-Hts_ftp");
		// The match is exact and case-sensitive; any other value, or a missing header, returns 0
		// and leaves the response unchanged.
		if ("list".equals(val) || "nlist".equals(val))
			return 3;
		return 0;
	}

	/**
	 * This method parses the directory listing in the body content and replaces
	 * the body with an XHTML page listing the entries.
	 */
	public int doResponse(HttpResponse response) throws ProxyletException {
		HttpURL url = response.getRequest().getProlog().getURL();
		Vector vecHtml = new Vector();

		try {
			// Every row gathered here has exactly four elements, which xhtmlWrite relies on when
			// it reads element 3.
			parse(new StringReader(response.getBody().getContentAsString()), vecHtml);
		} catch(IOException ioe) {
			if (Traces.pxlet.isEnabled(7))
				Traces.pxlet.logInfo("Got exception while retrieving the body content as a String: " + ioe.toString());
			// On a read failure the original body is kept.
			return 10001;
		}

		StringWriter stringWriter = new StringWriter();

		try {
			// A write failure is only logged; the body below is still replaced with whatever
			// reached the writer.
			xhtmlWrite(stringWriter, vecHtml, url);
		} catch (IOException ioe) {
			if (Traces.pxlet.isEnabled(7))			
				Traces.pxlet.logInfo("Got exception while 'translating' the body content to html: " + ioe.toString());
		}
		response.getBody().setContent(stringWriter.toString());
		vecHtml.clear();
	
		return 10001;
	}

	public void destroy() {
		ctx = null;
		cnf = null;
	}

	private void parse(Reader r, Vector vecHtml) throws IOException {
		BufferedReader reader = new BufferedReader(r);
		String line = reader.readLine();
		while (line != null) {
			// Tokens are split on whitespace, so runs of spaces between columns collapse.
			StringTokenizer stringTokenizer = new StringTokenizer(line);
			Vector vecTokens = new Vector();

			while (stringTokenizer.hasMoreTokens()) {
				String str = stringTokenizer.nextToken();
				vecTokens.addElement(str);
			}

			boolean parsedIntoFields = false;
			if (vecTokens.size() != 0) {

				// Check for UNIX-like format
				for (int i = 3; i < vecTokens.size() - 2 && !parsedIntoFields; i++) {
					if (isUnixMonth((String)vecTokens.elementAt(i))) {
						try {
							String day = (String)vecTokens.elementAt(i - 1);
							// The token before the month must be numeric and is taken as the size;
							// a NumberFormatException moves the scan to the next index.
							Integer.parseInt(day);
							day = (String)vecTokens.elementAt(i + 1);
							int dayOfMonth = Integer.parseInt(day);
							// likely that this is file size rather than day of month
							if (dayOfMonth < 1 || dayOfMonth > 31)
								continue;
							// A year or time after a valid day confirms the match; in the example,
							// "5" and "12:34" pass, producing the row " ", "Jan 5 12:34", "1234",
							// "my file.txt".
							if (isUnixYearOrTime((String)vecTokens.elementAt(i + 2))) {
								Vector vecData = new Vector();
								// A leading 'd' in the permission string marks a directory.
								if (((String)vecTokens.elementAt(0)).charAt(0) == 'd')
									vecData.add("d");
								else
									vecData.add(" ");
								vecData.add((String)vecTokens.elementAt(i) + " " +
									(String)vecTokens.elementAt(i + 1) + " " +
									(String)vecTokens.elementAt(i + 2));

								vecData.add(vecTokens.elementAt(i - 1));

								// the filename may contain spaces, so join the remaining tokens
								StringBuffer sb = new StringBuffer();
								for (int j = i + 3; j < vecTokens.size(); j++)
									sb.append((String)vecTokens.elementAt(j) + " ");
								String sFileName = sb.toString();
								// Drops the trailing space added after the last name token.
								sFileName = sFileName.substring(0, sFileName.length() - 1);
								vecData.add(sFileName);
								parsedIntoFields = true;
								vecHtml.add(vecData);
							}
						} catch (NumberFormatException nfe) {
							continue;
						}
					}
				}
			}

			// The DOS form needs at least a date, a time, a size or <DIR>, and a name.
			if (vecTokens.size() > 3 && !parsedIntoFields) {
				// try DOS-like format
				if (isDOSDate((String)vecTokens.elementAt(0)) && isDOSTime((String)vecTokens.elementAt(1))) {
					Vector vecData = new Vector();
					boolean isDir = false;
					if ( ((String)vecTokens.elementAt(2)).equals("<DIR>")) {
						isDir = true;
					}
					if (isDir)
						vecData.add("d");
					else
						vecData.add(" ");

					vecData.add((String)vecTokens.elementAt(0) + " " +
						(String)vecTokens.elementAt(1));

					// Directories have no size, so a blank takes its place.
					if (!isDir)
						vecData.add(vecTokens.elementAt(2));
					else
						vecData.add(" ");

					StringBuffer sb = new StringBuffer();
					for (int j = 3; j < vecTokens.size(); j++)
						sb.append((String)vecTokens.elementAt(j) + " ");
					String sFileName = sb.toString();
					sFileName = sFileName.substring(0, sFileName.length() - 1);
					vecData.add(sFileName);

					vecHtml.add(vecData);
				}
			}

			line = reader.readLine();
		}
		reader.close();
	}

	private void xhtmlWrite(Writer writer, Vector vecHtml, HttpURL url) throws IOException {

		BufferedWriter bufWriter = new BufferedWriter(writer);
		Vector vecData;
		Iterator iter = vecHtml.iterator();

		String filename;
		String href = null;
		int index;

		// The title is rebuilt from the protocol, authority and path of the request URL.
		String title = url.getProtocol() + "://" + url.getAuthority() + url.getPath();

		String sBaseHref = url.toString();

		StringBuffer sb = new StringBuffer();

		// XML prolog and XHTML doctype
		sb.append("<?xml version=\"1.0\"?>\n");
		sb.append("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n");
		sb.append("<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" ><head><title>\n");

		sb.append("FTP Directory: " + escapeHtml(title) + "\n");
		sb.append("</title>\n");

		sb.append("<base href=\"");
		if (sBaseHref.endsWith("/"))
			sBaseHref = sBaseHref.substring(0, sBaseHref.length() - 1); // remove / at the end
		sb.append(escapeHtml(sBaseHref) + "/\">" + "</base>" +"\n");	


		sb.append("</head><body><h2>\n");
		sb.append("FTP Directory: " + escapeHtml(title) + "</h2><pre>" + "\n");

		// drive into parent dir
		sb.append("<a href=\"../\">Parent Directory</a>\n\n");
		sb.append("<table border=0>\n");
		// now loop through the files & directories in the current dir

		while (iter.hasNext()) {

			sb.append("<tr>\n");
			vecData = (Vector)iter.next();

			String info = (String)vecData.elementAt(3);

			// For a link entry such as "lib -> usr/lib", the text after the arrow becomes the
			// href, while the full text stays as the visible label.
			index = info.indexOf("->"); // check if is link
			if (index == -1)
				filename = info;
			else {
				filename = info;
				// need to get the href (it is part of the filename)
				href = filename.substring(index + 3);
			}

			// Each cell is escaped because the names and dates come from the remote listing.
			sb.append("<td>" + escapeHtml((String)vecData.elementAt(0)) + "</td>"); // type
			sb.append("<td>" + escapeHtml((String)vecData.elementAt(1)) + "</td>"); // date
			sb.append("<td align=right>" + escapeHtml((String)vecData.elementAt(2)) + "</td>"); // size


			if (index == -1)
				sb.append("<td><a href=\"" + escapeHtml(filename) + "\">" + escapeHtml(filename) + "</a>" + "</td>");
			else
				sb.append("<td><a href=\"" + escapeHtml(href) + "\">" + escapeHtml(filename) + "</a>" + "</td>");

			sb.append("</tr>\n");
		}
		sb.append("</table></pre><hr/></body></html>\n");
		bufWriter.write(sb.toString());
		bufWriter.close();
	}

	// Escapes the characters that have a meaning in XHTML markup
	private static String escapeHtml(String s) {
		// The input length is only a starting capacity; each escape grows the buffer.
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	private boolean isUnixMonth(String s) {
		String monthNames[] = new String[] {
			"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug",
			"Sep", "Oct", "Nov", "Dec"};

		// The comparison is exact and case-sensitive, so "jan" or "JAN" is not accepted as a
		// month.
		for (int i = 0; i < 12; i++)
			if (s.equals(monthNames[i]))
				return true;
		return false;
	}

	/**
	 * @param s The time or year string to check
	 * @return True if string is a time or year:
	 *          o If time, is valid parts of hours and minutes
	 *          o If year, is a four-character number.
	 */
	private boolean isUnixYearOrTime(String s) {
		int i;
		i = s.indexOf(':');
		if (i == -1) {
			// If there is no colon, it's probably a year
			if (s.length() != 4)
				return false;
			// Example: "2021" passes, "21" fails the length check and "20x1" fails parsing.
			try {
				Integer.parseInt(s);
				return true;
			} catch (NumberFormatException nfe) { return false; }
		}
		// If there is a colon, it's probably a time
		String hours = s.substring(0, i);
		// Hours must be 0 to 23 and minutes 0 to 59; "12:34" passes, while "24:00" fails.
		try {
			int hh = Integer.parseInt(hours);
			if (hh < 0 || hh > 23)
				return false;
		} catch (NumberFormatException nfe) {
			return false;
		}

		String minutes = s.substring(i + 1);
		try {
			int mm = Integer.parseInt(minutes);
			if (mm < 0 || mm > 59)
				return false;
			else
				return true;
		} catch (NumberFormatException nfe) {
			return false;
		}
	}

	private boolean isDOSDate(String s) {
		int i;
		i = s.indexOf('-');
		if (i == -1)
			return false;
		// The month comes before the first hyphen and must be 1 to 12, the day between the hyphens
		// must be 1 to 31, and the year only has to be numeric; "03-15-21" passes.
		String month = s.substring(0, i);
		try {
			int mm = Integer.parseInt(month);
			if (mm < 1 || mm > 12)
				return false;
		} catch(NumberFormatException nfe) {
			return false;
		}
		int j = s.indexOf('-', i + 1);
		if (j == -1)
			return false;
		String day = s.substring(i + 1, j);
		try {
			int dd = Integer.parseInt(day);
			if (dd < 1 || dd > 31)
				return false;
		} catch(NumberFormatException nfe) {
			return false;
		}
		String year = s.substring(j + 1);
		try {
			int yyyy = Integer.parseInt(year);
		} catch (NumberFormatException nfe) {
			return false;
		}
		return true;
	}

	private boolean isDOSTime(String s) {
		int i;
		i = s.indexOf(':');
		if (i == -1)
			return false;
		String hours = s.substring(0, i);
		try {
			int hh = Integer.parseInt(hours);
			if (hh < 0 || hh > 23)
				return false;
		} catch (NumberFormatException nfe) {
			return false;
		}
		// The minutes are exactly the two characters after the colon.
		String minutes = s.substring(i + 1, i + 3);
		try {
			int mm = Integer.parseInt(minutes);
			if (mm < 0 || mm > 59)
				return false;
		} catch (NumberFormatException nfe) {
			return false;
		}
		// this should be the end of the string
		String amORpm = s.substring(i + 3);
		// The remainder must be am or pm in any case, so "10:30AM" passes while "10:30" fails,
		// because its empty remainder is neither.
		if (amORpm != null)
			if (!amORpm.equalsIgnoreCase("am") && !amORpm.equalsIgnoreCase("pm"))
				return false;
		return true;
	}
}
