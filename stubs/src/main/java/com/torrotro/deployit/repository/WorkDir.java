// Stand-in for the platform's working folder of a read: only the members this project calls.
package com.torrotro.deployit.repository;

/** A folder a read may unpack files into; CIs of this repository carry no files, so reads ignore it. */
public class WorkDir {
}
