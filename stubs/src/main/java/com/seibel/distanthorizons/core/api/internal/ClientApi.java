// Stand-in of another mod's API (Distant Horizons): its client API class, whose presence means DH is installed.
package com.seibel.distanthorizons.core.api.internal;

public class ClientApi {
}
