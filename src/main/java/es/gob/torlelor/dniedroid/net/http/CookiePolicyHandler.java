package es.gob.torlelor.dniedroid.net.http;

import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * <p>This class implements a CookiePolicy</p>
 */
public class CookiePolicyHandler implements CookiePolicy
{
	/**
	 * Cookies accepted while each site was being handled, keyed by that site, so that
	 * deleteCookies removes only the cookies gathered for one site.
	 */
	private HashMap<String,List<CookieEntry>> cookiesBySite = new HashMap<>();

	private String site = null;

	/**
	 * <p>Removes from the store all cookies gathered for the site configured in {@link #setSiteHandling(String)}</p>
	 * @param cookieStore {@linkplain CookieStore}
	 */
	public void deleteCookies(CookieStore cookieStore)
	{
		// If setSiteHandling was never called the key is null; shouldAccept never stores under
		// null, so nothing is removed.
		if ( this.cookiesBySite.containsKey( this.site ) )
		{
			final List<CookieEntry> entries= this.cookiesBySite.get( this.site );
			for ( final CookieEntry cEntry : entries )
				cookieStore.remove( cEntry.uri, cEntry.cookie );
			// The list is emptied but its key stays, so cookies accepted later for the same site
			// are appended to this same list.
			entries.clear();
		}
	}

	/**
	 * <p>Sets a site to start handling cookies.</p>
	 * @param site Site to handle cookies
	 */
	public void setSiteHandling(String site)
	{
		this.site = site;
	}

	@Override
	public boolean shouldAccept(URI uri, HttpCookie cookie)
	{
		// Our cookies are associated with the server domain
		if ( HttpCookie.domainMatches(cookie.getDomain(), uri.getHost()))
		{

			// With no site set, the cookie is still accepted but not tracked, so deleteCookies can
			// never remove it.
			if ( this.site != null )
			{
				final CookieEntry entry = new CookieEntry( uri , cookie );
				if ( this.cookiesBySite.containsKey( this.site ) )
					this.cookiesBySite.get( this.site ).add( entry );
				else
				{
					final List<CookieEntry> cookiesList = new ArrayList<>();
					cookiesList.add( entry );
					this.cookiesBySite.put( this.site , cookiesList );
				}
			}

			return true;
		}
		return false;
	}

	/**
	 * Keeps the cookie together with the URI it came from, because CookieStore.remove needs both.
	 */
	private static class CookieEntry
	{
		private URI uri;
		private HttpCookie cookie;

		CookieEntry( URI uri , HttpCookie cookie )
		{
			this.uri = uri;
			this.cookie = cookie;
		}
	}

}
