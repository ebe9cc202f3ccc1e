// Stand-in for the Baidu location SDK's GeofenceClient (no registry serves it); the app only declares a field of it.
package com.baidu.location;

public class GeofenceClient {
}
