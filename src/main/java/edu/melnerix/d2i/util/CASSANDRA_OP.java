package edu.melnerix.d2i.util;

/**
 * The Cassandra operations that TimingPackage names.
 */
public enum CASSANDRA_OP {
	GETPAGECONTENT, GETPAGECOUNT, GETPAGESIZE, NUM_OPS
}
