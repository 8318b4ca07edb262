// Stand-in for the DJI Mobile SDK v5 SDKManagerCallback (not served here).
package dji.v5.manager.interfaces

interface SDKManagerCallback {
    fun onProductConnect(productId: Int)
    fun onProductDisconnect(productId: Int)
}
