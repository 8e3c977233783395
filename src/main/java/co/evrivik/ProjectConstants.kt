package co.evrivik

internal val BUNDLE_IDENTIFIER = "alter.Mocap4Face"
internal val SDK_NAME = "Mocap4Face"
/**
 * SDK_VERSION and EVRIVIK_SDK_VERSION hold the same value here.
 */
internal val SDK_VERSION = "0.2.0"
internal val EVRIVIK_SDK_VERSION = "0.2.0"
internal val SDK_IS_ENTERPRISE = true
