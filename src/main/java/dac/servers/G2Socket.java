/*
 * Holds a host and port that can be compared, hashed and used as map keys, consistently on both
 * fields.
 */
package dac.servers;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Objects;

class G2Socket {

    final String hostname;
    private final int port;

    G2Socket(String addr, int port) {
        // Trimming makes " host " and "host" equal, and the copy constructor keeps the trimmed
        // name.
        this.hostname = addr.trim();
        this.port = port;
    }

    G2Socket(G2Socket ipa) {
        this(ipa.hostname, ipa.port);
    }

    /**
     * Builds a new address on every call, which resolves the hostname each time.
     */
    SocketAddress getSocketAddress() {
        return new InetSocketAddress(this.hostname, this.port);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof G2Socket) {
            G2Socket ipa = (G2Socket)obj;
            return this.port == ipa.port && this.hostname.equals(ipa.hostname);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.hostname, this.port);
    }

    @Override
    public String toString() {
        // A port of zero or less is omitted, giving "[host]".
        if (this.port > 0) {
            return String.format("[%s:%d]", this.hostname, this.port);
        }
        return String.format("[%s]", this.hostname);
    }
}
