/*
 * Represents a group member's address, identified either by host, port, network id and SSL flag,
 * or by a member id with a position, user-defined id and tag. toBytes writes the host fields and
 * member id in a fixed order, and parse reads them back in that same order. Equality is host-based
 * when a hostname is set and member-id based otherwise. An address can also be matched against a
 * ServerSocket. Static helpers resolve the local host's address and names through InetAddress.
 */
package oracle.ias.cache.groupv2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.UnknownHostException;

import oracle.ias.cache.commx.GroupException;
import oracle.ias.cache.commx.NetworkAddress;

public class Address
extends GcommSerializable
implements Comparable, Cloneable, NetworkAddress {

	static final int LOOPBACK = 0;
	static final int PRIMARY = 1;
	static final int ALLNETWORK = -1;
	
	private String hostname_;
	private int port_;
	private MemberID id_;
	private boolean useSSL_;
	/**
	 * Defaults to 1, the PRIMARY value, so id-based addresses, whose constructor does not set it,
	 * report network 1.
	 */
	private int networkId_ = 1;
	private Serializable tag_;

	/**
	 * Transient and absent from toBytes, so position and user-defined id do not survive a round
	 * trip through bytes.
	 */
	private transient int position_;
	private transient String userDefinedId_;

	public Address(String ip, int port, boolean useSSL, int networkId) {
		hostname_ = ip;
		port_ = port;
		useSSL_ = useSSL;
		networkId_ = networkId;
	}

	/**
	 * Builds an address identified by a member id (raw bytes or MemberID)
	 * rather than by host and port.
	 */
	Address(Serializable id, int position,
			String userDefinedId, Serializable tag)
	throws GroupException {
		if (id == null)
			throw new GroupException("Invalid Member ID");

		// Any other id type leaves id_ null without an error, so such an address neither has a
		// hostname nor compares equal to anything by id.
		if (id instanceof byte[])
			id_ = MemberID.parse((byte[]) id);
		else if (id instanceof MemberID)
			id_ = (MemberID) id;

		position_ = position;
    userDefinedId_ = userDefinedId;
    tag_ = tag;
	}

	public static Address parse(byte[] bytes)
	throws GroupException {
		Address address = null;
		String hostname = null;
		int port = 0;
    int networkId = 0;
    boolean useSSL = false;
		ByteArrayInputStream stream = new ByteArrayInputStream(bytes);
		try {
			hostname = readStringFrom(stream);
			port = readIntFrom(stream);
			// the member id is read to advance the stream but not used
			readMemberIDFrom(stream);
			// Reads must follow the write order in toBytes (hostname, port, member id, network id,
			// SSL flag), or later fields are read from the wrong bytes.
			networkId = readIntFrom(stream);
			useSSL = readBooleanFrom(stream);
		} catch (Exception e) {
			throw new GcommException(GcommException.PARSEADDRESS, e);
		} finally {
			if (null != stream)
				try {
				stream.close();
			} catch (Exception e) {}
		}
		
		// The result carries no member id, position, user-defined id or tag, so it is always a
		// host-based address.
		address = new Address(hostname, port, useSSL, networkId);
		return address;
	}

	// -------------------
	// Getter
	// -------------------

	public String getHostName() {
		return hostname_;
	}

	public int getPort() {
		return port_;
	}

	public void setPort(int port) {
		this.port_ = port;
	}

	public Object getMemberID() {
		return id_;
	}

	public boolean isUsingSSL() {
		return useSSL_;
	}

	public int getNetworkId() {
		return networkId_;
	}

	public void setNetworkId(int netId) {
		networkId_ = netId;
	}

	public String toString() {
		return toString(false);
	}

	public String toString(boolean useQuote) {
		StringBuffer buf = new StringBuffer();
		if (hostname_ != null) {
      buf.append("[");
      buf.append(hostname_);
      buf.append(":");
      buf.append(port_);
      buf.append("] n=");
      buf.append(networkId_);
			// For example, host "a", port 7000, network 1 with SSL gives "[a:7000] n=1, SSL ".
			if (useSSL_) buf.append(", SSL ");
		} else if (id_ != null) {
			buf.append(id_);
			// The position is appended directly after the id text with no separator.
			buf.append(position_);
		}
		return buf.toString();
	}

	public int compareTo(Object o) {
		int t = 0;
		// Equal addresses give 0. Otherwise hostnames are compared first and ports break ties, so
		// host "a" with port 7001 against "a" with port 7000 yields 1.
		if (!equals(o)) {
			Address a = (Address) o;
			String hostname = a.getHostName();
			int port = a.getPort();
			t = getHostName().compareTo(hostname);
			if (t == 0) {
				t = getPort() - port;
			}
		}
		return t;
	}

	public byte[] toBytes() throws GroupException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// hostname is always written first
		writeTo(baos, hostname_);
		writeTo(baos, port_);
		writeTo(baos, id_);
		writeTo(baos, networkId_);
		writeTo(baos, useSSL_);
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException ie) {}
		return bytes;
	}

	public int hashCode() {
		return 0; // constant hash; equality is decided by equals()
	}

	public boolean equals(Object object) {
		boolean equal = false;
		try {
			if (object instanceof Address) {
				Address address = (Address) object;
				// Host-based addresses must match in network id, port, SSL flag and hostname.
				// Id-based addresses compare only member ids, and a pair where either id is null
				// is unequal. Any exception thrown during the comparison leaves the result false.
				if (hostname_ != null) {
					equal = (networkId_ == address.getNetworkId()
							&& port_ == address.getPort())
							&& (useSSL_ == address.isUsingSSL())
							&& hostname_.equals(address.getHostName());
				} else if (id_ != null && address.getMemberID() != null) {
					equal = id_.equals(address.getMemberID());
				}
			} else if (object instanceof ServerSocket) {
				equal = this.isListenedBy((ServerSocket) object);
			} else {
				equal = super.equals(object);
			}
		} catch (Exception e) {}
		return equal;
	}

  public boolean isListenedBy(ServerSocket socket) {
  	boolean isListenedBy = false;
  	if (socket == null) {
  		isListenedBy = false;
  	} else {
  		if (socket.getLocalPort() != port_)
  			isListenedBy = false;
  		else {
  			try {
					// True when the socket is bound to the wildcard address, so it accepts
					// connections on every local interface.
					boolean isAnyLocal = socket.getInetAddress()
							.isAnyLocalAddress();
  				String localHostname = InetAddress.getLocalHost().getHostName();
  				InetAddress[] localips =
  					InetAddress.getAllByName(localHostname);
  				InetAddress inetAddr = InetAddress.getByName(hostname_);
  				// A loopback hostname matches on any socket that has the right port. Otherwise one
  				// of the local host's addresses must equal the resolved hostname, and the socket
  				// must listen on the wildcard address or on exactly that address.
  				for (int i = 0; i < localips.length; i++) {
  					if (inetAddr.isLoopbackAddress()
								|| (localips[i].equals(inetAddr)
										&& (isAnyLocal || socket
												.getInetAddress().equals(
														inetAddr)))) {
  						isListenedBy = true;
  						break;
  					}
  				}
  			} catch (UnknownHostException ue) {}
  		}
  	}
  	return isListenedBy;
  }

	public Object clone() throws CloneNotSupportedException {
		return (Address) super.clone();
	}

	static String getLocalPrimaryHostname() {
		String hostname = getLocalPrimaryHostIP();
		return getFullyQualifiedHostname(hostname);
	}

	static String getLocalPrimaryHostIP() {
		// Falls back to the loopback literal when the local host cannot be resolved.
		String hostIP = "127.0.0.1";
		try {
			hostIP = InetAddress.getLocalHost().getHostAddress();
		} catch (UnknownHostException e) {}
		return hostIP;
	}

	static String getFullyQualifiedHostname(String hostname) {
		try {
			// Performs a lookup that may return a resolved name. On failure the input string is
			// returned unchanged.
			hostname = InetAddress.getByName(hostname).getHostName();
		} catch (UnknownHostException e) {}
		return hostname;
	}

	static Address[] parseMultiplAddresses(byte[] bytes)
	throws IOException, GroupException {
		Address[] addresses = null;
		ByteArrayInputStream baos = new ByteArrayInputStream(bytes);
		// The stream is closed only on success. An exception from the read propagates before close
		// runs.
		addresses = readAddressesFrom(baos);
		baos.close();
		return addresses;
	}

	static byte[] toBytes(Address[] addresses) throws GroupException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		writeTo(baos, addresses);
		byte[] bytes = baos.toByteArray();
		try {
			baos.close();
		} catch (IOException ie) {}
		return bytes;
	}

	public int getPriorityOrder() {
		return 0;
	}

	public String getUserDefinedId() {
	  return userDefinedId_;
	}

	public String getIPString() {
		return null;
	}

	public String getString() {
		return new StringBuffer().append(getHostName()).append(":").append(
				getPort()).toString();
	}

	public String getFullyQualifiedHostName() {
		return Address.getFullyQualifiedHostname(getHostName());
	}

	public String getCacheName() {
		return userDefinedId_;
	}

	public int getPosition() {
		return position_;
	}

	public long getUid() {
		return -1;
	}

	public Serializable getTag() {
		return tag_;
	}
	
	public boolean isOriginal() {
		return false;
	}
	

}
