package com.ralrorel.mobile.networks.discovery

/**
 * Network service discovery (NSD) could not start, stop or resolve a service; [errorCode] is the
 * NsdManager failure code its listener reported.
 */
class NetworkServiceDiscoveryException(val errorCode: Int) :
    Exception("Network service discovery failed with error code $errorCode")
