// Stand-in for the platform's remote-connection library: only the members this project calls.
package com.torrotro.overthere;

/**
 * Options of a connection; a local connection needs none.
 */
public class ConnectionOptions {
}
