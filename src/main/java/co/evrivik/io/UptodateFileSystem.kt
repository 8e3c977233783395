/*
 * Delegates all FileSystem calls to a DateCompareFileSystem over a device-cached, indexed network
 * source and the bundled assets.
 */
package co.evrivik.io

class UptodateFileSystem(serverUrl: String, context: ApplicationContext)
    : FileSystem by
        DateCompareFileSystem(
            CachingFileSystem(
                NetworkFileSystem(serverUrl).indexed(),
                DeviceFileSystem(cacheDir(context))
            ),
            ResourceFileSystem(context)) {

}
