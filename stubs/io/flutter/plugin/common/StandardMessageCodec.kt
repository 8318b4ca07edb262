// Stand-in for the Flutter embedding's StandardMessageCodec (the host program, not served here):
// creation arguments are handed over as objects, so it encodes nothing.
package io.flutter.plugin.common

class StandardMessageCodec private constructor() {
    companion object {
        @JvmField val INSTANCE = StandardMessageCodec()
    }
}
