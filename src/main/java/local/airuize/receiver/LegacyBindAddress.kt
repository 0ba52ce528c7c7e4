/*
 * Picks the wildcard address of a host's family, so a socket bound to it with an ephemeral port
 * can reach that host.
 */
package local.airuize.receiver

import java.net.Inet6Address
import java.net.InetAddress

internal object LegacyBindAddress {
    fun any(host: InetAddress): InetAddress =
        InetAddress.getByName(if (host is Inet6Address) "::" else "0.0.0.0")
}
