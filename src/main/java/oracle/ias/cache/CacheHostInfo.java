/*
 * Exposes the host name, port and cache name held by a NetworkAddress for one cache member.
 * toString joins the three values into a single line.
 */
package oracle.ias.cache;

import oracle.ias.cache.commx.NetworkAddress;

public class CacheHostInfo
{
    NetworkAddress address;

    CacheHostInfo(NetworkAddress addr)
    {
        address = addr;
    }

    public String
    getHostName() {
        return address.getHostName();
    }

    public int
    getPort() {
        return address.getPort();
    }

    public String
    getCacheName() {
        return address.getCacheName();
    }

    /**
     * Each value comes straight from the wrapped address at the moment toString is called.
     */
    public String
    toString() {
	StringBuffer buf = new StringBuffer();

	buf.append("Host Name = ");
	buf.append(getHostName());
	buf.append(" Port = ");
	buf.append(getPort());
	buf.append(" Cache Name = ");
	buf.append(getCacheName());

	return(buf.toString());
    }
}
